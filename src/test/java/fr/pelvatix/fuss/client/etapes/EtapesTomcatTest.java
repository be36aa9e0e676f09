/*
 * Calls the Arret Tomcat and Demarrage Tomcat steps obtained from EtapeMaj.createInstance, with
 * every argument null and stubs/tomcat as the server home. With an empty service map, the tests
 * expect the home's shutdown.sh to run before its startup.sh, as read from the log those scripts
 * write. With a service named, they expect no script to run and the service to be queued in
 * getServicesADemarrer instead.
 */
package fr.pelvatix.fuss.client.etapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.pelvatix.fuss.client.Contexte;
import fr.pelvatix.fuss.client.EtapeMaj;

/** Les etapes Tomcat avec le stand-in stubs/tomcat, dont les scripts notent qu'ils ont tourne. */
class EtapesTomcatTest {
	/**
	 * The path is relative to the working directory; the file is deleted before each test so its
	 * content, or absence, reflects only that test's steps.
	 */
	private final File journal = new File("stubs/tomcat/logs/tomcat-stub.log");

	@BeforeEach
	void prepare() {
		Contexte.getInstance().setServeurHome(new File("stubs/tomcat").getAbsolutePath());
		journal.delete();
	}

	@AfterEach
	void videLesServicesADemarrer() {
		// sinon un client lance ensuite attendrait 20 minutes pour les redemarrer
		Contexte.getInstance().getServicesADemarrer().clear();
	}

	@Test
	void sansServiceLesScriptsDuServeurTournent() throws Exception {
		Contexte.getInstance().setServeurService(new TreeMap<String, String>());
		EtapeMaj.createInstance("Arret Tomcat").execute(null, null, null, null, null);
		EtapeMaj.createInstance("Demarrage Tomcat").execute(null, null, null, null, null);
		String lignes = FileUtils.readFileToString(journal, "UTF-8");
		assertTrue(lignes.indexOf("shutdown.sh") >= 0 && lignes.indexOf("shutdown.sh") < lignes.indexOf("startup.sh"));
		assertTrue(Contexte.getInstance().getServicesADemarrer().isEmpty());
	}

	@Test
	void unServiceDemarreEstMisEnAttenteDeRedemarrage() {
		// Key 0 maps to a service name that does not exist; the test expects stopping to queue
		// nothing and starting to add the name to the set of services to start.
		Contexte.getInstance().setServeurService(new TreeMap<String, String>(Map.of("0", "fuss-test-inexistant")));
		EtapeMaj.createInstance("Arret Tomcat").execute(null, null, null, null, null);
		assertTrue(Contexte.getInstance().getServicesADemarrer().isEmpty());
		EtapeMaj.createInstance("Demarrage Tomcat").execute(null, null, null, null, null);
		assertEquals(Set.of("fuss-test-inexistant"), Contexte.getInstance().getServicesADemarrer());
		assertFalse(journal.exists());
	}
}
