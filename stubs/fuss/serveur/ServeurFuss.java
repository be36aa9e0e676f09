/*
 * Stand-in for the fuss update server, which is not part of this project. It answers
 * POST <base>updater/<commande> with the multipart fields the client sends, from a folder of its own:
 *   <dossier>/<logiciel>/procedure.xml            the <procedure> sent for that logiciel
 *   <dossier>/<logiciel>/<branche>/<version>/     the files of that version (its delta), with an
 *                                                 optional __supprimes list of files it deletes;
 *                                                 <version>/<archive>/ when the client asks per archive
 *   <dossier>/certificats/                        the pairs it issued (written by it)
 *   <dossier>/fin.log                             the reports received by fin (written by it)
 * A "certificate" here is an RSA public key (X.509 encoding) and its pair the PKCS#8 private key.
 * Usage : java -cp target/classes fuss.serveur.ServeurFuss <port> <dossier>
 */
package fuss.serveur;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServeurFuss {
	private final File dossier;

	public ServeurFuss(File dossier) {
		this.dossier = dossier;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("Usage : ServeurFuss <port> <dossier>");
			return;
		}
		HttpServer serveur = demarre(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serveur fuss (stand-in) sur le port " + serveur.getAddress().getPort() + ", dossier " + args[1]);
	}

	/** Demarre le serveur ; le port 0 en choisit un libre. */
	public static HttpServer demarre(int port, File dossier) throws IOException {
		HttpServer serveur = HttpServer.create(new InetSocketAddress(port), 0);
		ServeurFuss fuss = new ServeurFuss(dossier);
		serveur.createContext("/", echange -> {
			try {
				fuss.traite(echange);
			} catch (Exception e) {
				e.printStackTrace();
				repond(echange, 500, null, null);
			}
		});
		serveur.start();
		return serveur;
	}

	private void traite(HttpExchange echange) throws Exception {
		String chemin = echange.getRequestURI().getPath();
		int idx = chemin.lastIndexOf("/updater/");
		Map<String, byte[]> champs = lisChamps(echange);
		String commande = idx < 0 ? "" : chemin.substring(idx + "/updater/".length());
		System.out.println("Requete " + commande + " " + champs.keySet());
		if ("connect".equals(commande)) {
			repond(echange, 200, null, null);
		} else if ("ddeMaj".equals(commande)) {
			repond(echange, 200, "text/xml; charset=utf-8", ddeMaj(champs).getBytes(StandardCharsets.UTF_8));
		} else if ("certif".equals(commande)) {
			repond(echange, 200, "application/octet-stream", nouveauCertificat());
		} else if ("pk".equals(commande)) {
			File cle = fichierCle(champs.get("cert"));
			if (cle.exists()) {
				repond(echange, 200, "application/octet-stream", Files.readAllBytes(cle.toPath()));
			} else {
				repond(echange, 403, null, null);
			}
		} else if ("telecharge".equals(commande)) {
			File source = new File(dossier, texte(champs, "logiciel") + "/" + texte(champs, "branche") + "/" + texte(champs, "numVersion"));
			if (champs.containsKey("archive")) {
				source = new File(source, texte(champs, "archive"));
				// une archive absente pour cette version : reponse vide, que le client ignore
				repond(echange, 200, "application/octet-stream", source.isDirectory() ? zip(source) : new byte[0]);
			} else if (source.isDirectory()) {
				repond(echange, 200, "application/octet-stream", zip(source));
			} else {
				repond(echange, 404, null, null);
			}
		} else if ("fin".equals(commande)) {
			String ligne = texte(champs, "statut") + ";" + texte(champs, "newVersion") + ";" + texte(champs, "erreurs") + "\n";
			Files.write(new File(dossier, "fin.log").toPath(), ligne.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			repond(echange, 200, null, null);
		} else {
			repond(echange, 404, null, null);
		}
	}

	/** Versions apres numVersion (jusqu'a forceVersion si envoyee), procedure du logiciel, etat du certificat. */
	private String ddeMaj(Map<String, byte[]> champs) throws Exception {
		String logiciel = texte(champs, "logiciel");
		String numVersion = texte(champs, "numVersion");
		String forceVersion = texte(champs, "forceVersion");
		StringBuilder xml = new StringBuilder("<message><certifAJour>");
		xml.append(fichierCle(champs.get("cert")).exists()).append("</certifAJour>");
		File procedure = new File(dossier, logiciel + "/procedure.xml");
		xml.append(procedure.exists() ? Files.readString(procedure.toPath()).replaceFirst("^<\\?xml[^>]*>", "") : "<procedure/>");
		xml.append("<updates>");
		String[] versions = new File(dossier, logiciel + "/" + texte(champs, "branche")).list();
		if (versions != null) {
			Arrays.sort(versions, ServeurFuss::compareVersions);
			for (String version : versions) {
				if (compareVersions(version, numVersion) > 0 && (forceVersion == null || compareVersions(version, forceVersion) <= 0)) {
					xml.append("<update>").append(version).append("</update>");
				}
			}
		}
		return xml.append("</updates></message>").toString();
	}

	/** Emet une nouvelle paire : renvoie le certificat et garde la cle privee, rangee sous l'empreinte du certificat. */
	private byte[] nouveauCertificat() throws Exception {
		KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
		generateur.initialize(2048);
		KeyPair paire = generateur.generateKeyPair();
		byte[] certificat = paire.getPublic().getEncoded();
		File cle = fichierCle(certificat);
		cle.getParentFile().mkdirs();
		Files.write(cle.toPath(), paire.getPrivate().getEncoded());
		return certificat;
	}

	private File fichierCle(byte[] certificat) throws NoSuchAlgorithmException {
		StringBuilder empreinte = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(certificat == null ? new byte[0] : certificat)) {
			empreinte.append(String.format("%02x", b));
		}
		return new File(dossier, "certificats/" + empreinte + ".der");
	}

	/** Zippe le contenu d'un dossier, chemins relatifs separes par des "/". */
	private static byte[] zip(File source) throws IOException {
		ByteArrayOutputStream octets = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(octets); Stream<Path> chemins = Files.walk(source.toPath())) {
			for (Path fichier : chemins.filter(Files::isRegularFile).collect(Collectors.toList())) {
				zip.putNextEntry(new ZipEntry(source.toPath().relativize(fichier).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(fichier));
				zip.closeEntry();
			}
		}
		return octets.toByteArray();
	}

	/** Compare deux versions par segments numeriques : 1.10 vient apres 1.9. */
	static int compareVersions(String a, String b) {
		String[] sa = a.split("\\.");
		String[] sb = b.split("\\.");
		for (int i = 0; i < Math.max(sa.length, sb.length); i++) {
			String x = i < sa.length ? sa[i] : "0";
			String y = i < sb.length ? sb[i] : "0";
			int diff = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static String texte(Map<String, byte[]> champs, String nom) {
		return champs.get(nom) == null ? null : new String(champs.get(nom), StandardCharsets.UTF_8);
	}

	/** Lit les parties d'un corps multipart/form-data, par nom de champ. */
	private static Map<String, byte[]> lisChamps(HttpExchange echange) throws IOException {
		Map<String, byte[]> champs = new HashMap<>();
		byte[] corps = echange.getRequestBody().readAllBytes();
		String type = echange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return champs;
		}
		String limite = type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0].replace("\"", "").trim();
		byte[] separateur = ("\r\n--" + limite).getBytes(StandardCharsets.ISO_8859_1);
		byte[] donnees = new byte[corps.length + 2];
		donnees[0] = '\r';
		donnees[1] = '\n';
		System.arraycopy(corps, 0, donnees, 2, corps.length);
		Pattern motifNom = Pattern.compile("name=\"([^\"]*)\"");
		int pos = cherche(donnees, separateur, 0);
		while (pos >= 0) {
			int debut = pos + separateur.length;
			int finEntetes = cherche(donnees, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), debut);
			if (finEntetes < 0 || donnees[debut] == '-') {
				break;
			}
			int suivant = cherche(donnees, separateur, finEntetes + 4);
			if (suivant < 0) {
				break;
			}
			Matcher nom = motifNom.matcher(new String(donnees, debut, finEntetes - debut, StandardCharsets.ISO_8859_1));
			if (nom.find()) {
				champs.put(nom.group(1), Arrays.copyOfRange(donnees, finEntetes + 4, suivant));
			}
			pos = suivant;
		}
		return champs;
	}

	private static int cherche(byte[] donnees, byte[] motif, int depuis) {
		for (int i = depuis; i <= donnees.length - motif.length; i++) {
			if (Arrays.equals(donnees, i, i + motif.length, motif, 0, motif.length)) {
				return i;
			}
		}
		return -1;
	}

	private static void repond(HttpExchange echange, int code, String type, byte[] corps) throws IOException {
		if (type != null) {
			echange.getResponseHeaders().set("Content-Type", type);
		}
		echange.sendResponseHeaders(code, corps == null || corps.length == 0 ? -1 : corps.length);
		if (corps != null && corps.length > 0) {
			try (OutputStream sortie = echange.getResponseBody()) {
				sortie.write(corps);
			}
		}
		echange.close();
	}
}
