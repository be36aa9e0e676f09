/*
 * Writes a zip whose only entry is named ../evasion.txt and expects ArchiveUtils.unzipToFolder
 * into tmp/appli to throw IOException without creating evasion.txt in tmp, the parent folder that
 * the entry name points to.
 */
package fr.pelvatix.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveUtilsTest {

	@Test
	void uneEntreeHorsDuDossierCibleEstRefusee(@TempDir Path tmp) throws IOException {
		File zip = tmp.resolve("evasion.delta").toFile();
		try (ZipOutputStream sortie = new ZipOutputStream(new FileOutputStream(zip))) {
			sortie.putNextEntry(new ZipEntry("../evasion.txt"));
			sortie.write("dehors".getBytes());
		}
		File cible = tmp.resolve("appli").toFile();
		assertThrows(IOException.class, () -> ArchiveUtils.unzipToFolder(zip, cible));
		assertFalse(tmp.resolve("evasion.txt").toFile().exists());
	}
}
