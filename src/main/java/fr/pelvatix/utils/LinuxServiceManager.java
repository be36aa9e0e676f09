/*
 * Starts and stops a Linux service with the service command, then waits five seconds because the
 * launch does not block.
 */
package fr.pelvatix.utils;

/**
 * Utilitaire de manipulation de services Linux (start / stop).
 */
public class LinuxServiceManager extends ServiceManager {

    @Override
    public void start(String service) {
        String commande = "/usr/sbin/service " + service + " start";
        try {
            Runtime.getRuntime().exec(commande);
            // The exit status is not read, so only a failed launch or an interruption raises.
            Thread.sleep(5000);
        } catch (Exception e) {
            // Launch or interruption errors reach the caller as an unchecked exception.
            throw new RuntimeException("Service " + service + " non demarre", e);
        }
    }

    @Override
    public void stop(String service) {
        String commande = "/usr/sbin/service " + service + " stop";
        try {
            Runtime.getRuntime().exec(commande);
            Thread.sleep(5000);
        } catch (Exception e) {
            throw new RuntimeException("Service " + service + " non arrete", e);
        }
    }
}
