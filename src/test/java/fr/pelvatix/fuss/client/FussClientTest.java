/*
 * Runs FussClient.main end to end against a ServeurFuss started on a free port. The server's data
 * folder, under the JUnit temp directory, holds one logiciel with versions 1.1 and 1.2 on branch
 * b. Before each test the server is restarted and fuss.xml is rewritten to point at it with
 * version 1.0. The assertions then read the files deployed in chemin, the version the client wrote
 * back into fuss.xml, and the report lines the server appended to fin.log.
 */
package fr.pelvatix.fuss.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import fuss.serveur.ServeurFuss;

/** Le client reel contre le serveur stand-in de stubs/, avec le fuss.xml de target/classes (restaure a la fin). */
class FussClientTest {
	private static final String LOGICIEL = "appli-test";
	/**
	 * Shared by all tests, since configure overwrites it and the client writes its new version
	 * into it; fussXmlOrigine holds the bytes from before the first test so restaureFussXml can
	 * put them back.
	 */
	private static File fussXml;
	private static byte[] fussXmlOrigine;

	@TempDir
	Path tmp;
	private File donnees;
	private File chemin;
	private HttpServer serveur;

	@BeforeAll
	static void sauveFussXml() throws IOException {
		fussXml = Contexte.getInstance().getRessourceFile("fuss.xml");
		fussXmlOrigine = Files.readAllBytes(fussXml.toPath());
	}

	@AfterAll
	static void restaureFussXml() throws IOException {
		Files.write(fussXml.toPath(), fussXmlOrigine);
	}

	@BeforeEach
	void demarreServeur() throws IOException {
		donnees = tmp.resolve("serveur").toFile();
		// Version 1.2 carries a __supprimes list naming vieux.txt, so a full update replaces a.txt
		// and removes the vieux.txt that 1.1 brought.
		ecrit(donnees, LOGICIEL + "/procedure.xml", "<procedure><etape type=\"Deploie les fichiers\"></etape></procedure>");
		ecrit(donnees, LOGICIEL + "/b/1.1/a.txt", "a 1.1");
		ecrit(donnees, LOGICIEL + "/b/1.1/vieux.txt", "vieux");
		ecrit(donnees, LOGICIEL + "/b/1.2/a.txt", "a 1.2");
		ecrit(donnees, LOGICIEL + "/b/1.2/__supprimes", "vieux.txt");
		// Port 0 lets the system choose a free port; configure reads the chosen one back from the
		// server, so it must run after this line.
		serveur = ServeurFuss.demarre(0, donnees);
		chemin = tmp.resolve("appli").toFile();
		// These bytes are not a certificate this server issued, so its ddeMaj reports certifAJour
		// false until the client obtains a new pair.
		ecrit(chemin, "fuss.cer", "certificat d'un autre serveur");
		ecrit(chemin, "fuss.der", "cle");
		Contexte.getInstance().setProxyUrl(null);
		configure("");
	}

	@AfterEach
	void arreteServeur() throws IOException {
		serveur.stop(0);
		FileUtils.deleteDirectory(Contexte.getInstance().getRessourceFile(LOGICIEL));
		Contexte.getInstance().setProxyUrl(null);
	}

	@Test
	void unArgumentInconnuAfficheLUsageSansMiseAJour() throws IOException {
		// fuss.xml must stay byte for byte unchanged and fin.log must be absent, which shows the
		// bad argument stopped the run before any update or fin request.
		byte[] avant = Files.readAllBytes(fussXml.toPath());
		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		PrintStream origine = System.out;
		System.setOut(new PrintStream(sortie, true, "UTF-8"));
		try {
			FussClient.main(new String[] {"--inconnu"});
		} finally {
			System.setOut(origine);
		}
		assertTrue(sortie.toString("UTF-8").contains("--forceversion:[logiciel]=[version]"));
		assertArrayEquals(avant, Files.readAllBytes(fussXml.toPath()));
		assertFalse(new File(donnees, "fin.log").exists());
	}

	@Test
	void miseAJourComplete() throws Exception {
		FussClient.main(new String[0]);
		assertEquals("a 1.2", lit(new File(chemin, "a.txt")));
		assertFalse(new File(chemin, "vieux.txt").exists());
		assertFalse(new File(chemin, "__supprimes").exists());
		assertEquals("1.2", version());
		// The server writes statut;newVersion;erreurs, so ok;1.2; means the client sent an empty
		// error field.
		assertEquals("ok;1.2;\n", fin());
	}

	@Test
	void noExecTelechargeSansDeployer() throws Exception {
		FussClient.main(new String[] {"--noexec"});
		assertTrue(Contexte.getInstance().getRessourceFile(LOGICIEL + "/b/1.1.delta").exists());
		assertTrue(Contexte.getInstance().getRessourceFile(LOGICIEL + "/b/1.2.delta").exists());
		assertFalse(new File(chemin, "a.txt").exists());
		assertEquals("1.0", version());
	}

	@Test
	void forceVersionArreteLaMiseAJourACetteVersion() throws Exception {
		// With forceVersion set, the server lists only versions up to 1.1, so the __supprimes of
		// 1.2 never applies and vieux.txt stays.
		FussClient.main(new String[] {"--forceversion:" + LOGICIEL + "=1.1"});
		assertEquals("a 1.1", lit(new File(chemin, "a.txt")));
		assertTrue(new File(chemin, "vieux.txt").exists());
		assertEquals("1.1", version());
	}

	@Test
	void leCertificatEstRenouveleUneSeuleFois() throws Exception {
		FussClient.main(new String[0]);
		byte[] certificat = Files.readAllBytes(new File(chemin, "fuss.cer").toPath());
		assertNotEquals("certificat d'un autre serveur", new String(certificat, "UTF-8"));
		assertNotEquals("cle", lit(new File(chemin, "fuss.der")));
		// On the second run the server finds the key under the new certificate's SHA-256 hash and
		// reports it up to date, so the file is expected to be left as it is.
		FussClient.main(new String[0]);
		assertArrayEquals(certificat, Files.readAllBytes(new File(chemin, "fuss.cer").toPath()));
	}

	@Test
	void unProxyInjoignableEstIgnore() throws Exception {
		int portFerme;
		// Binding port 0 and then closing the socket yields a port with nothing listening, so the
		// proxy cannot be reached.
		try (ServerSocket socket = new ServerSocket(0)) {
			portFerme = socket.getLocalPort();
		}
		configure("<proxy serveur=\"localhost\" port=\"" + portFerme + "\"/>");
		FussClient.main(new String[0]);
		assertEquals("1.2", version());
	}

	@Test
	void uneSuppressionHorsDuDossierEstRefuseeEtSignalee() throws Exception {
		// Version 1.3 only lists a path leading out of chemin; the file must survive, and the
		// error is reported with 1.3 as newVersion.
		ecrit(donnees, LOGICIEL + "/b/1.3/__supprimes", "../dehors.txt");
		ecrit(tmp.toFile(), "dehors.txt", "a garder");
		FussClient.main(new String[0]);
		assertTrue(tmp.resolve("dehors.txt").toFile().exists());
		assertEquals("erreur;1.3;Fichier hors du dossier de l'application, non supprimé : ../dehors.txt\n", fin());
	}

	@Test
	void uneReponseIncompleteOuIlisibleEstSignaleeDansFin() throws Exception {
		ecrit(donnees, LOGICIEL + "/procedure.xml", "<sansProcedure/>");
		FussClient.main(new String[0]);
		// An unclosed <procedure> makes the ddeMaj reply malformed XML. Each run appends its own
		// fin line: first the NullPointerException from the reply without a procedure element,
		// then this one.
		ecrit(donnees, LOGICIEL + "/procedure.xml", "<procedure>");
		FussClient.main(new String[0]);
		String[] lignes = fin().split("\n");
		assertTrue(lignes[0].startsWith("erreur;;java.lang.NullPointerException"));
		assertTrue(lignes[1].startsWith("erreur;;FussQuery : ddeMaj : reponse illisible"));
		assertEquals("1.0", version());
	}

	@Test
	void uneArchiveEndommageeEstTelechargeeDeNouveau() throws Exception {
		// A cached archive that is not a zip must not block the update: the client is expected to
		// fetch 1.1 again and still reach 1.2.
		FileUtils.writeStringToFile(Contexte.getInstance().getRessourceFile(LOGICIEL + "/b/1.1.delta"), "pas un zip", "UTF-8");
		FussClient.main(new String[0]);
		assertEquals("1.2", version());
		assertEquals("ok;1.2;\n", fin());
	}

	@Test
	void unCertificatIntrouvableEstSignaleDansFin() throws Exception {
		new File(chemin, "fuss.cer").delete();
		FussClient.main(new String[0]);
		assertTrue(fin().startsWith("erreur;;Certificat introuvable"));
		assertEquals("1.0", version());
	}

	private void configure(String proxy) throws IOException {
		ecrit(fussXml.getParentFile(), "fuss.xml", "<fuss><serveur>http://localhost:" + serveur.getAddress().getPort() + "/</serveur>"
				+ proxy + "<application description=\"test\"><nom>" + LOGICIEL + "</nom><branche>b</branche><version>1.0</version>"
				+ "<chemin>" + chemin.getAbsolutePath() + "</chemin></application></fuss>");
	}

	private String version() throws Exception {
		return new SAXBuilder().build(fussXml).getRootElement().getChild("application").getChildText("version");
	}

	private String fin() throws IOException {
		return lit(new File(donnees, "fin.log"));
	}

	private static String lit(File fichier) throws IOException {
		return FileUtils.readFileToString(fichier, "UTF-8");
	}

	private static void ecrit(File dossier, String nom, String contenu) throws IOException {
		FileUtils.writeStringToFile(new File(dossier, nom), contenu, "UTF-8");
	}
}
