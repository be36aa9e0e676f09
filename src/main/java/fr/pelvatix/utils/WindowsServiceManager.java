/*
 * Starts and stops a Windows service through net start and net stop, pausing five seconds after
 * each launch; "FussClient" is always followed by the same command for "FussClient2".
 */
package fr.pelvatix.utils;

/**
 * Utilitaire de manipulation de services Windows (start / stop).
 */
public class WindowsServiceManager extends ServiceManager {

	@Override
	public void start(String service) {
		String commande = "cmd /c net start " + service;
		try {
			Runtime.getRuntime().exec(commande);
			Thread.sleep(5000);
		} catch (Exception e) {
			throw new RuntimeException("Service " + service + " non demarre", e);
		}
		// "FussClient" therefore takes about ten seconds in all, and a failure on the second
		// service still reports the first name.
		if ("FussClient".equals(service)) {
			commande = "cmd /c net start FussClient2";
			try {
				Runtime.getRuntime().exec(commande);
				Thread.sleep(5000);
			} catch (Exception e) {
				throw new RuntimeException("Service " + service + " non demarre", e);
			}
		}
	}

	@Override
	public void stop(String service) {
		String commande = "cmd /c net stop " + service;
		try {
			Runtime.getRuntime().exec(commande);
			Thread.sleep(5000);
		} catch (Exception e) {
			throw new RuntimeException("Service " + service + " non arrete", e);
		}
		// Stopping follows the same order, with the companion service handled second.
		if ("FussClient".equals(service)) {
			commande = "cmd /c net stop FussClient2";
			try {
				Runtime.getRuntime().exec(commande);
				Thread.sleep(5000);
			} catch (Exception e) {
				throw new RuntimeException("Service " + service + " non arrete", e);
			}
		}
	}

}
