/*
 * A timer task that runs fuss-client.bat through cmd in the folder Contexte returns for an empty
 * resource path, adding --noexec when built with true. It waits for the script to finish and
 * reports its exit code to the event log. Exceptions are logged and not rethrown, so a failure
 * does not end the Timer thread.
 */
package fr.pelvatix.fuss.client;

import java.io.File;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.boris.winrun4j.EventLog;

class RunClient extends TimerTask {
    private static Log log = LogFactory.getLog(FussClient.class);
    /**
     * Shared across all tasks; once true, FussService's wait loop stops.
     */
    public static boolean restartFuss = false;
    boolean noExec = false;
    public RunClient() {
    }
    public RunClient(boolean noExec) {
        this.noExec = noExec;
    }
    @Override
    public void run() {
        EventLog.report("FussClient exécution de la mise à jour", EventLog.INFORMATION, "");
        try {
            File cheminScript = Contexte.getInstance().getRessourceFile("");
            String commande = "cmd /C fuss-client.bat "; //$NON-NLS-1$
            if (noExec) {
                commande += "--noexec";
            }
            Process exec = Runtime
                    .getRuntime()
                    .exec(commande, null, cheminScript);
            // on consomme la sortie standard qui encombre le buffer sinon
            IOUtils.copy(exec.getInputStream(), new NullOutputStream());
            // Blocks this timer thread until the script exits.
            int retour = exec.waitFor();
            EventLog.report("FussClient fin de la mise à jour, code " + retour,
                    EventLog.INFORMATION, "");// $NON-NLS-1$
        } catch (Exception e) {
            log.error("FussClient.start() a déclenché une exception : ", e);
        }        
    }
}
