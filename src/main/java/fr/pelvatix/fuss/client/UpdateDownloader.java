/*
 * A lazily created singleton that fetches .delta archives for a software name, branch and version
 * into Contexte's resource folder, by posting a "telecharge" command through FussQuery. The first
 * overload keeps a local archive if ArchiveUtils.testArchive accepts it and downloads it again
 * otherwise. The second overload, for a named archive, downloads only when the file is absent and
 * returns null when the server sends an empty body.
 */
package fr.pelvatix.fuss.client;

import fr.pelvatix.utils.ArchiveUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateDownloader {
	private static Log log = LogFactory.getLog(UpdateDownloader.class);
	private UpdateDownloader () {
	}
	
	private static UpdateDownloader updateDownloader;
	public static UpdateDownloader getInstance() {
		if (updateDownloader==null) {
			updateDownloader = new UpdateDownloader();
		}
		return updateDownloader;
	}

	public File download(String urlServer, String logiciel, String branche, String version) throws IOException {
		// The path is logiciel/branche/version.delta: "app", "main", "3" give app/main/3.delta.
		File retour = Contexte.getInstance().getRessourceFile(logiciel + "/" + branche + "/" + version + ".delta");	
		try {
			log.info("Test archive " + retour.getAbsolutePath());
			ArchiveUtils.testArchive(retour);			
			log.info("Archive OK");
		} catch (IOException e)	 {
			// Any IOException from the test, a missing file included, deletes the local copy and
			// starts a fresh download.
			log.info("Téléchargement nécessaire");
			retour.delete();
			try {
				// Creates the branch folder so FussQuery can write the reply file there; failures
				// here are ignored.
				FileUtils.forceMkdir(Contexte.getInstance().getRessourceFile(
						logiciel + "/" + branche));
			} catch (Exception e2) {
				// osef
			}
			FussQuery dl = new FussQuery(urlServer);
			dl.addParam("logiciel", logiciel)
					.addParam("branche", branche)
					.addParam("numVersion", version);
			// The reply body is written directly over retour.
			int code = dl.execute("telecharge", retour);
			if (code != 200) {
				throw new IOException("Erreur pendant le téléchargement de "
						+ logiciel + "/" + branche + "/" + version
						+ ", code erreur=" + code);
			}
			log.info(logiciel + "/" + branche + "/" + version + ".delta téléchargé.");
		}
		return retour;
	}

	public File download(String urlServer, String logiciel, String branche,
			String version, String archive) throws IOException {
		// The path is logiciel/branche/archive_version.delta: archive "lib" with version "3" gives
		// app/main/lib_3.delta.
		File retour = Contexte.getInstance().getRessourceFile(logiciel + "/" + branche + "/" + archive + "_" + version + ".delta");
		// Unlike the first overload, an existing file is returned without being tested.
		if (!retour.exists()) {
			try {
				FileUtils.forceMkdir(Contexte.getInstance().getRessourceFile(
						logiciel + "/" + branche));
			} catch (Exception e) {
				// osef
			}
			FussQuery dl = new FussQuery(urlServer);
			dl.addParam("logiciel", logiciel)
					.addParam("branche", branche)
					.addParam("numVersion", version)
					.addParam("archive", archive);
			int code = dl.execute("telecharge", retour);
			if (code != 200) {
				throw new IOException("Erreur pendant le téléchargement de "
						+ logiciel + "/" + branche + "/" + version
						+ ", code erreur=" + code);
			}
			// FussQuery deletes an empty reply file, so a missing file means the server sent no
			// content for this archive, and null is returned.
			if (!retour.exists()) {
				retour = null;
				log.info(logiciel + "/" + branche + "/" + archive + "_" + version + ".delta n'existe pas, ignoré...");
			} else {
				log.info(logiciel + "/" + branche + "/" + archive + "_" + version + ".delta téléchargé.");
			}
		}
		return retour;
	}
}
