/*
 * Starts the server. The target is the service named by the step parameter, or else the first
 * service the context knows, started through the system's service command. When no service is
 * configured, the startup script in the server's bin folder is run instead. The chosen service is
 * also recorded in the context, a fixed five-second pause follows the launch, and failures are
 * only logged.
 */
package fr.pelvatix.fuss.client.etapes;

import fr.pelvatix.fuss.client.Contexte;
import fr.pelvatix.fuss.client.EtapeMaj;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Démarrage de Tomcat.
 **/
public class EtapeStartTomcat extends EtapeMaj {

    @Override
    public void execute(List<String> versionMaj, Map<String, String> chemins, String urlServeur, String nom, String branche) {
        String commande = null;
        String cheminScript = null;
        Map<String, String> services = Contexte.getInstance().getServeurService();
        String service = null;
        // A parameter that names no known service leaves service null, so the fallback below
        // applies.
        if (getParam() != null && !"".equals(getParam())) {
            service = services.get(getParam());
        }
        if (service == null && services.size() > 0) {
            // The first value in the map's own iteration order is used.
            service = services.values().toArray(new String[0])[0];
        }
        // Any os.name containing "win", such as "Windows 10", selects the cmd commands.
        boolean osWin = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
        if (service != null) {
            // Only the service path adds to the context's services-to-start; the script path
            // records nothing there.
            Contexte.getInstance().getServicesADemarrer().add(service);
            if (osWin) {
                commande = "cmd /c net start " + service;
            } else {
                commande = "/usr/sbin/service " + service + " start";
            }
        } else {
            cheminScript = Contexte.getInstance().getServeurHome() + File.separator + "bin" + File.separator;
            if (osWin) {
                commande = "cmd /c startup.bat";
            } else {
                commande = "./startup.sh";
            }
        }
        if (commande != null) {
            try {
                log.info("commande :" + commande);
                if (cheminScript != null) {
                    // The relative script runs with bin as its working directory.
                    Runtime.getRuntime().exec(commande, null, new File(cheminScript.replaceAll(" ", "\\ ")));
                } else {
                    Runtime.getRuntime().exec(commande);
                }
                // exec returns without waiting for the command, so this pause is the only delay
                // given to the server; the exit status is never read.
                Thread.sleep(5000);
                log.info("commande terminée");
            } catch (Exception e) {
                log.error("Erreur pendant le démarrage de Tomcat", e);
            }
        }
    }

    /**
     * Starting needs nothing fetched beforehand.
     */
    @Override
    public void prepare(List<String> versionMaj, Map<String, String> chemins, String urlServeur, String nom, String branche) {
    }
}
