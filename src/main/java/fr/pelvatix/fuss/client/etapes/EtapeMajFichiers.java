/*
 * Downloads, then applies, the file updates for one application. prepare fetches one archive per
 * version and per target folder into a list of key-sorted maps. execute later walks that list in
 * order, unzipping each archive into the folder mapped to its key and deleting the files named in
 * a "__supprimes" list the archive may carry. The two calls share the downloads list, so prepare
 * must run first. errors collects messages from both calls, and newVersion ends on the last
 * version whose archives were all processed.
 */
package fr.pelvatix.fuss.client.etapes;

import fr.pelvatix.fuss.client.EtapeMaj;
import fr.pelvatix.fuss.client.UpdateDownloader;
import fr.pelvatix.utils.ArchiveUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Mise à jour des fichiers.
 **/
public class EtapeMajFichiers extends EtapeMaj {
    /**
     * Last version fully processed by execute; stays null until one completes.
     */
    private String newVersion;
    /**
     * Messages gathered across prepare and execute; getErrors turns the empty string into null.
     */
    private String errors;
    /**
     * One map per entry of versionMaj, in the same order, each going from archive key to
     * downloaded file.
     */
    private List<Map<String, File>> downloads;

    @Override
    public void prepare(List<String> versionMaj, Map<String, String> chemins, String urlServeur, String nom, String branche) {
        // Reset on each prepare so messages from an earlier run are not carried over.
        errors = "";
        // With no versions nothing is downloaded and downloads keeps its previous value (null on a
        // fresh instance), in which case execute does nothing.
        if (versionMaj != null) {
            try {
                downloads = new ArrayList<Map<String, File>>();
                boolean modeMulti = true;
                // A single target keyed "0" means one archive per version, fetched without a
                // number: {"0": "/opt/app"} uses the four-argument download, while {"0": ..., "1":
                // ...} fetches archives "0" and "1" separately.
                if (chemins.size() == 1 && chemins.get("0") != null) {
                    modeMulti = false;
                }
                for (String version : versionMaj) {
                    // TreeMap orders keys as strings, so archives of one version are applied in
                    // that order, e.g. "1", "10", "2".
                    Map<String, File> mapDelta = new TreeMap<String, File>();
                    for (String numero : chemins.keySet()) {
                        log.info("Téléchargement de " + nom + " " + branche + " v" + version + " archive " + numero + " sur " + urlServeur);
                        File delta = null;
                        if (modeMulti) {
                            delta = UpdateDownloader.getInstance().download(urlServeur, nom, branche, version, numero);
                        } else {
                            delta = UpdateDownloader.getInstance().download(urlServeur, nom, branche, version);
                        }
                        // A key whose download gave null gets no entry, so execute skips that
                        // folder for this version.
                        if (delta != null) {
                            mapDelta.put(numero, delta);
                        }
                    }
                    downloads.add(mapDelta);
                }
            } catch (Exception e) {
                // Replaces any earlier message; downloads keeps the maps added before the failure,
                // and execute will still apply them.
                errors = "Erreur pendant la mise à jour de " + nom + ", mises à jour :" + versionMaj + "\nErreur :" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
                log.error("Erreur pendant la mise à jour de " + nom + ", mises à jour :" + versionMaj, e);
            }
        }
    }

    @Override
    public void execute(List<String> versionMaj, Map<String, String> chemins, String urlServeur, String nom, String branche) {
        if (downloads != null) {
            try {
                int indice = 0;
                for (Map<String, File> mapDelta : downloads) {
                    // Keys were taken from chemins in prepare, so each one has a folder as long as
                    // the same map is passed to both calls.
                    for (String numero : mapDelta.keySet()) {
                        File delta = mapDelta.get(numero);
                        String chemin = chemins.get(numero);
                        log.info("Decompression de " + delta + " dans " + chemin);
                        File dossierAppli = new File(chemin.replaceAll(" ", "\\ "));
                        // The archive is unpacked first so that its own "__supprimes" list is in
                        // the folder before being read.
                        ArchiveUtils.unzipToFolder(delta, dossierAppli);
                        File suppressions = new File(dossierAppli, "__supprimes");
                        if (suppressions.exists()) {
                            List<String> lignes = FileUtils.readLines(suppressions);
                            if (lignes != null) {
                                for (String nomFic : lignes) {
                                    File fic = new File(dossierAppli, nomFic);
                                    // Names that resolve outside the folder, or to the folder
                                    // itself, are reported and kept, and the remaining lines are
                                    // still processed.
                                    if (!estDansDossier(dossierAppli, fic)) {
                                        errors += "Fichier hors du dossier de l'application, non supprimé : " + nomFic;
                                        log.error("Fichier hors du dossier de l'application, non supprimé : " + nomFic);
                                    } else if (fic.exists()) {
                                        try {
                                            FileUtils.forceDelete(fic);
                                        } catch (Exception e) {
                                            errors += "Erreur a la suppression de " + fic + " : " + e.getMessage();
                                            log.error("Erreur a la suppression de " + fic, e);
                                        }
                                    }
                                }
                                try {
                                    // Removing the list stops it from being read again for a later
                                    // archive of the same folder that carries no list of its own.
                                    FileUtils.forceDelete(suppressions);
                                } catch (Exception e) {
                                    errors += "Erreur a la suppression de la liste des fichiers à supprimer (" + suppressions + ") : " + e.getMessage();
                                    log.error("Erreur a la suppression de la liste des fichiers à supprimer " + suppressions, e);
                                }
                            }
                        }
                    }
                    // Reached only once every archive of this version was processed, so an
                    // exception escaping the loop leaves the previous version here.
                    newVersion = versionMaj.get(indice++);
                }
            } catch (Exception e) {
                // The exception ends the whole run, so later versions are not applied, and errors
                // is replaced, dropping any deletion messages gathered so far.
                errors = "Erreur pendant la mise à jour de " + nom + ", mises à jour :" + versionMaj + "\nErreur :" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
                log.error("Erreur pendant la mise à jour de " + nom + ", mises à jour :" + versionMaj, e);
            }
        }
    }

    @Override
    public String getErrors() {
        return "".equals(errors) ? null : errors;
    }

    @Override
    public String getNewVersion() {
        return newVersion;
    }

    private static boolean estDansDossier(File dossier, File fichier) throws IOException {
        String base = dossier.getCanonicalPath();
        String chemin = fichier.getCanonicalPath();
        String prefixe = base.endsWith(File.separator) ? base : base + File.separator;
        // Appending the separator keeps a sibling such as "/opt/app2/x" from matching base
        // "/opt/app", and the length test refuses the folder itself; "../etc/x" resolves to
        // "/opt/etc/x" and fails.
        return chemin.startsWith(prefixe) && chemin.length() > prefixe.length();
    }

}
