/*
 * Stops the server, choosing the target the same way the start step does: the service named by the
 * step parameter, otherwise the first configured service, otherwise the shutdown script in the
 * server's bin folder. The command is launched, a five-second wait follows, and any failure is
 * only logged.
 */
package fr.pelvatix.fuss.client.etapes;

import fr.pelvatix.fuss.client.Contexte;
import fr.pelvatix.fuss.client.EtapeMaj;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Arret de Tomcat.
 **/
public class EtapeStopTomcat extends EtapeMaj {
    @Override
    public void execute(List<String> versionMaj, Map<String, String> chemins, String urlServeur, String nom, String branche) {
        String commande = null;
        String cheminScript = null;
        Map<String, String> services = Contexte.getInstance().getServeurService();
        String service = null;
        // A parameter that names no known service leaves service null, so the first configured one
        // is used instead.
        if (getParam() != null && !"".equals(getParam())) {
            service = services.get(getParam());
        }
        if (service == null && services.size() > 0) {
            service = services.values().toArray(new String[0])[0];
        }
        boolean osWin = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
        // Unlike the start step, no service is recorded in the context here.
        if (service != null) {
            if (osWin) {
                commande = "cmd /c net stop " + service;
            } else {
                commande = "/usr/sbin/service " + service + " stop";
            }
        } else {
            cheminScript = Contexte.getInstance().getServeurHome() + File.separator + "bin" + File.separator;
            if (osWin) {
                commande = "cmd /c shutdown.bat";
            } else {
                commande = "./shutdown.sh";
            }
        }
        if (commande != null) {
            try {
                log.info("commande :" + commande);
                if (cheminScript != null) {
                    // The script runs with the bin folder as its working directory, so the
                    // relative "./shutdown.sh" resolves there.
                    Runtime.getRuntime().exec(commande, null, new File(cheminScript.replaceAll(" ", "\\ ")));
                } else {
                    Runtime.getRuntime().exec(commande);
                }
                // exec does not wait for the command, so this fixed pause is all the time the stop
                // gets; its exit status is not checked.
                Thread.sleep(5000);
                log.info("commande terminée");
            } catch (Exception e) {
                log.error("Erreur pendant l'arrêt de Tomcat", e);
            }
        }
    }

    /**
     * Stopping needs no preparation.
     */
    @Override
    public void prepare(List<String> versionMaj, Map<String, String> chemins, String urlServeur, String nom, String branche) {
    }
}
