/*
 * Provides one shared service manager, created on first use as the Windows or Linux implementation
 * according to os.name, and leaves start and stop to that implementation.
 */
package fr.pelvatix.utils;

/**
 * Utilitaire de manipulation de services (start / stop).
 */
public abstract class ServiceManager {

    /**
     * Kept after the first call, so later changes to os.name have no effect.
     */
    private static ServiceManager sm;

    /**
     * Protected so that only subclasses and this package can create instances.
     */
    protected ServiceManager() {
    }

    public static ServiceManager getInstance() {
        if (sm == null) {
            if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
                sm = new WindowsServiceManager();
            } else {
                sm = new LinuxServiceManager();
            }
        }
        return sm;
    }

    public abstract void start(String service);

    public abstract void stop(String service);
}
