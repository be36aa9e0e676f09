/*
 * Stand-in for the WinRun4J host's part: starts the real FussService with the times given
 * ("HH:MM", then optionally a second "HH:MM" for the --noexec download), and asks it to stop on
 * exit (Ctrl-C), waiting for serviceMain to return.
 * Usage : java -cp "target/classes:target/lib/*" fuss.hote.ExempleHote 03:00 [01:00]
 */
package fuss.hote;

import fr.pelvatix.fuss.client.FussService;

public class ExempleHote {
	public static void main(String[] args) throws Exception {
		FussService service = new FussService();
		Thread principal = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			service.demandeArret();
			try {
				principal.join();
			} catch (InterruptedException e) {
				// arret de la JVM de toute facon
			}
		}));
		System.out.println("FussService termine, code " + service.serviceMain(args));
	}
}
