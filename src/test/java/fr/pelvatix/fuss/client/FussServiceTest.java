/*
 * Checks the exit codes of serviceMain: 1 for no time, an out-of-range time or a malformed second
 * time, and 0 once a running service is asked to stop through demandeArret.
 */
package fr.pelvatix.fuss.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FussServiceTest {

	@Test
	void uneHeureAbsenteOuInvalideDonneLeCode1() throws Exception {
		assertEquals(1, new FussService().serviceMain(new String[0]));
		assertEquals(1, new FussService().serviceMain(new String[] {"24:00"}));
		assertEquals(1, new FussService().serviceMain(new String[] {"03:00", "3h"}));
	}

	@Test
	void uneHeureValideTourneJusquALaDemandeDArret() throws Exception {
		FussService service = new FussService();
		ExecutorService executeur = Executors.newSingleThreadExecutor();
		Future<Integer> code = executeur.submit(() -> service.serviceMain(new String[] {"03:00", "01:30"}));
		// Half a second without a return shows serviceMain is still looping; demandeArret then
		// sets the volatile shutdown flag, and the loop is expected to return 0 within ten
		// seconds.
		Thread.sleep(500);
		assertFalse(code.isDone());
		service.demandeArret();
		assertEquals(0, code.get(10, TimeUnit.SECONDS));
		executeur.shutdown();
	}
}
