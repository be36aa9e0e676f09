/*
 * Base type for one step of an update procedure. createInstance maps a step label from the server
 * to a concrete step, and setParam stores the element's text. The caller runs prepare on every
 * step and then execute on each, reading getErrors and getNewVersion after each call.
 */
package fr.pelvatix.fuss.client;

import fr.pelvatix.fuss.client.etapes.EtapeMajFichiers;
import fr.pelvatix.fuss.client.etapes.EtapeStartTomcat;
import fr.pelvatix.fuss.client.etapes.EtapeStopTomcat;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class EtapeMaj {
    protected static Log log = LogFactory.getLog(EtapeMaj.class);

    private String type;
    private String param;

    protected EtapeMaj() {
    }

    public static EtapeMaj createInstance(String type) {
        EtapeMaj retour = null;
        // Matching is exact and case-sensitive on three labels; any other label gives null.
        if ("Arret Tomcat".equals(type)) {
            retour = new EtapeStopTomcat();
        } else if ("Demarrage Tomcat".equals(type)) {
            retour = new EtapeStartTomcat();
        } else if ("Deploie les fichiers".equals(type)) {
            retour = new EtapeMajFichiers();
        }
        if (retour != null) {
            retour.type = type;
        }
        return retour;
    }

    public String getType() {
        return type;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    /**
     * The default null means the step reports no new version, so lanceMaj keeps its previous
     * value.
     */
    public String getNewVersion() {
        return null;
    }

    public String getErrors() {
        return null;
    }

    public abstract void prepare(List<String> versions, Map<String, String> chemins, String urlServeur, String nom,
                                 String branche);

    public abstract void execute(List<String> versions, Map<String, String> chemins, String urlServeur, String nom,
                                 String branche);
}
