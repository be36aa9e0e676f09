/*
 * Unpacks zip archives with commons-compress, either into a target folder or, in test mode, by
 * reading every entry into a discard stream so that a damaged archive fails without anything being
 * written. Each entry's path is resolved against the target and refused when it leaves that
 * folder. Directories and parent folders are created as needed, and Thumbs.db and "~$" files are
 * skipped. Failures are logged and rethrown as IOException naming the archive and the folder.
 */
package fr.pelvatix.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilitaires d'archivage.
 */
public class ArchiveUtils {

	private static Log log = LogFactory.getLog(ArchiveUtils.class);

	/**
	 * Va lire entièrement un zip en tenant compte du nom des fichiers.
	 * @param zip archive
	 * @throws IOException erreur I/O
	 */
	public static void testArchive(File zip) throws IOException {
		// The temp folder only serves for the path check, since test mode writes nothing there.
		ArchiveUtils.unzipToFolder(zip, FileUtils.getTempDirectory(), true);
	}

	/**
	 * Dézippe le contenu d'un fichier zip dans un dossier. Création de l'arborescence automatique.
	 *
	 * @param zip    nom du fichier zip à dézipper.
	 * @param folder nom du dossier cible.
	 * @throws IOException erreur I/O
	 */
	public static void unzipToFolder(File zip, File folder) throws IOException {
		ArchiveUtils.unzipToFolder(zip, folder, false);
	}

	/**
	 * Dézippe le contenu d'un fichier zip dans un dossier. Création de l'arborescence automatique.
	 *
	 * @param zip    nom du fichier zip à dézipper.
	 * @param folder nom du dossier cible.
	 * @param test   si true on ne fait que tester le contenu du zip.
	 * @throws IOException erreur I/O
	 */
	public static void unzipToFolder(File zip, File folder, boolean test) throws IOException {
		ZipFile zf = null;
		try {
			/** dézippe le zip d'origine */
			zf = new ZipFile(zip, "CP437", true); //TODO paramétrer l'encodage des fichiers
			Enumeration<ZipArchiveEntry> entries = zf.getEntries();

			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				File fichier = new File(folder, entry.getName());
				// An entry such as "../x" aborts the whole extraction with an IOException, while
				// entries handled before it stay written.
				if (!estDansDossier(folder, fichier)) {
					log.error("Entrée hors du dossier cible : " + entry.getName());
					throw new IOException("Entrée hors du dossier cible : " + entry.getName());
				}

				/** crée les dossiers du zip */
				if (entry.isDirectory()) {
					try {
						// In test mode folders are neither created nor checked.
						if (!test) {
							FileUtils.forceMkdir(fichier);
						}
					} catch (Exception e) {
						log.debug("Erreur lors de la creation du dossier " + entry.getName(), e);
						throw new IOException("Erreur lors de la creation du dossier ", e);
					}
				} else {
					try {
						/** assure que les dossiers existent : ceux du zip et l'arborescence */
						if (!test) {
							// Needed because an archive may list files without their directory
							// entries.
							FileUtils.forceMkdir(fichier.getParentFile());
						}
					} catch (Exception e) {
						log.debug("Erreur lors de la creation du dossier " + entry.getName(), e);
						throw new IOException("Erreur lors de la creation du dossier " + entry.getName(), e);
					}

					try {
						/** on ne dezippe pas les fichiers "Thumbs.db" et "~$*" */
						if (!fichier.getPath().endsWith("Thumbs.db") && !fichier.getName().startsWith("~$")) {

							OutputStream out = null;
							if (test) {
								// Discarding the output still forces every entry to be read and
								// decompressed.
								out = new NullOutputStream();
							} else {
								out = new FileOutputStream(fichier);
							}
							try (InputStream in = zf.getInputStream(entry)) {
								IOUtils.copy(in, out);
							} finally {
								out.close();
							}
						}
					} catch (FileNotFoundException e) {
						log.error("Fichier non trouvé : zip=" + zip + ", folder=" + folder, e);
						throw new IOException("Fichier non trouvé : zip=" + zip + ", folder=" + folder, e);
					} catch (IOException e) {
						log.error("Erreur I/O : zip=" + zip + ", folder=" + folder, e);
						throw new IOException("Erreur I/O : zip=" + zip + ", folder=" + folder, e);
					}

				}
			}
		} catch (FileNotFoundException e) {
			log.error("Fichier non trouvé : zip=" + zip + ", folder=" + folder, e);
			throw new IOException("Fichier non trouvé : zip=" + zip + ", folder=" + folder, e);
		} catch (IOException e) {
			log.error("Erreur I/O : zip=" + zip + ", folder=" + folder, e);
			throw new IOException("Erreur I/O : zip=" + zip + ", folder=" + folder, e);
		} finally {
			ZipFile.closeQuietly(zf);
		}
	}

	private static boolean estDansDossier(File dossier, File fichier) throws IOException {
		String base = dossier.getCanonicalPath();
		String chemin = fichier.getCanonicalPath();
		String prefixe = base.endsWith(File.separator) ? base : base + File.separator;
		// Unlike the update step's check, the folder itself is accepted, so an entry such as "./"
		// passes; "/tmp/dir2/a" fails against base "/tmp/dir" because of the added separator.
		return chemin.equals(base) || chemin.startsWith(prefixe);
	}
}
