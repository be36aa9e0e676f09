/*
 * Runs an update session for each application listed in fuss.xml, storing the server URL and proxy
 * settings as it reads them and writing each new version back into the document, which is saved
 * whenever it was parsed. For each application, lanceMaj connects, retrying while the server
 * answers 503, and sends a ddeMaj request with the certificate. It refreshes the certificate files
 * if told to, prepares and then executes the returned steps, and always reports a fin status.
 * analyseReponseDdeMaj puts updateCertif, etapesMaj and versionMaj in fields that lanceMaj reads
 * right after, so they are overwritten per application. Unless noWait is set, services queued in
 * Contexte are then started twice, each time after a wait.
 */
package fr.pelvatix.fuss.client;

import fr.pelvatix.utils.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/*
-- Exemple  : Deploie les fichiers

<procedure>
  <etape type="Deploie les fichiers">
    fsservicelocalbase.war
  </etape>
  <etape type="Demarrage Tomcat">
    /web/services/
  </etape>
</procedure>

<updates>
  <update>
    fsservicelocalbase.war
    fsserviceca.war
  </update>
</updates>

*/

public class FussClient {
    private static Log log = LogFactory.getLog(FussClient.class);

    /** Si vrai, telecharge les mises a jour sans executer les etapes d'installation */
    public boolean noExec = false;
    /** Si vrai, n'attend pas le demarrage des services a la fin. */
    public boolean noWait = false;
    /** Si existe, force la version du logiciel */
    private Map<String, String> forceVersions;

    /** URL du serveur d'acces fuss */
    private String urlServeur;

    private boolean updateCertif;

    private List<String> versionMaj;

    private List<EtapeMaj> etapesMaj;

    /**
     * @param noExec if true, downloads the updates without installing them
     * @param noWait if true, doesn't wait to start the services at the end
     * @param forceVersions forced version per software
     */
    public FussClient(boolean noExec, boolean noWait, Map<String, String> forceVersions) {
        this.noExec = noExec;
        this.forceVersions = forceVersions;
        this.noWait = noWait;
    }

    public FussClient() {
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        boolean noExec = false;
        boolean noWait = false;
        Map<String, String> forceVersions = new HashMap<String, String>();
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                // --noexec also sets noWait, so the service restart rounds are skipped as well.
                if (arg.equalsIgnoreCase("--noexec")) {
                    noExec = true;
                    noWait = true;
                } else if (arg.equalsIgnoreCase("--nowait")) {
                    noWait = true;
                } else if (arg.startsWith("--forceversion:")) {
                    arg = arg.substring("--forceversion:".length());
                    String[] cleValeur = arg.split("=");
                    // Splits on "=": --forceversion:app=2.1 maps app to 2.1; a value with no "="
                    // makes cleValeur[1] throw ArrayIndexOutOfBoundsException.
                    forceVersions.put(cleValeur[0], cleValeur[1]);
                } else {
                    // Any other argument, --help included, prints the usage and returns without
                    // updating.
                    System.out.println("fuss-client   Client de mise à jour des applications Exemplor");
                    System.out.println();
                    System.out.println("Paramètres : ");
                    System.out.println("--help                               Ce message d'aide");
                    System.out.println("--noexec                             Télécharge les MàJ sans faire l'install");
                    System.out.println("--nowait                             N'attend pas le demarrage des services a la fin");
                    System.out.println("--forceversion:[logiciel]=[version]  Force la version [version] pour [logiciel]");
                    return;
                }
            }
        }
        FussClient client = new FussClient(noExec, noWait, forceVersions);
        client.start();
        FussQuery.shutdown();
    }

    /**
     * Lance la mise a jour
     */
    @SuppressWarnings("unchecked")
    void start() {
        Document config = null;
        try {
            // Read from the resource root given by Contexte; if parsing fails, config stays null
            // and nothing is written back.
            config = new SAXBuilder().build(Contexte.getInstance().getRessourceFile("fuss.xml"));
            for (Content contenu : (List<Content>) config.getRootElement().getContent()) {
                if (contenu instanceof Element) {
                    Element appli = (Element) contenu;
                    if ("serveur".equals(appli.getName())) {
                        // urlServeur is set in document order, so the serveur element must come
                        // before the application elements that use it.
                        urlServeur = appli.getText();
                    } else if ("proxy".equals(appli.getName())) {
                        Contexte.getInstance().setProxyUrl(appli.getAttributeValue("serveur"));
                        // A non-numeric or missing port attribute throws here, and the catch below
                        // stops the processing of any remaining elements.
                        Contexte.getInstance().setProxyPort(appli.getAttribute("port").getIntValue());
                        Contexte.getInstance().setProxyLogin(appli.getAttributeValue("user"));
                        Contexte.getInstance().setProxyPwd(appli.getAttributeValue("password"));
                    } else if ("application".equals(appli.getName())) {
                        Contexte.getInstance().setServeurHome(appli.getChildText("serveurHome"));
                        Map<String, String> mapServices = getMapChildren(appli, "serveurService", "ref");
                        if ("fuss-client".equals(appli.getChildText("nom")) && mapServices.size() == 0) {
                            // Aucun service declare pour fuss-client, on ajoute le FussClient par defaut
                            mapServices.put("0", "FussClient");
                            // The added element is saved to fuss.xml in the finally block, so the
                            // default stays for later runs.
                            Element tagService = new Element("serveurService");
                            tagService.setText("FussClient");
                            appli.addContent(tagService);
                        }
                        Contexte.getInstance().setServeurService(mapServices);
                        // Each chemin child, keyed by its numero attribute, becomes the path map
                        // used for the certificate lookup and by the steps.
                        String newVersion = lanceMaj(appli.getAttributeValue("description"), appli.getChildText("nom"),
                                appli.getChildText("branche"), appli.getChildText("version"), getMapChildren(appli, "chemin",
                                        "numero"));
                        // Only a non-empty version is written, into the existing version child.
                        if (newVersion != null && !"".equals(newVersion)) {
                            appli.getChild("version").setText(newVersion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Erreur lors de la mise à jour", e);
        } finally {
            try {
                if (config != null) {
                    // Runs even after an error, so versions already updated for earlier
                    // applications are kept.
                    try (OutputStream sortie = new FileOutputStream(Contexte.getInstance().getRessourceFile("fuss.xml"))) {
                        new XMLOutputter().output(config, sortie);
                    }
                }
            } catch (IOException e) {
                log.error("Erreur lors de la mise à jour du fuss.xml", e);
            }
        }

        // On redemarre les services
        Set<String> hashServices = Contexte.getInstance().getServicesADemarrer();
        // The restart rounds run only when some step queued a service and noWait is false.
        if (!noWait && hashServices.size() > 0) {
            log.info("Attente avant de demarrer les services une 2eme fois... 10 minutes");
            try {
                // 10 * 60 * 1000 ms is ten minutes; the pause before the second round is the same
                // length.
                Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException e) {
                log.error("N'a pas voulu attendre pour le demarrage des services", e);
            }
            for (String service : hashServices) {
                // Each queued service is started again, in the set's iteration order.
                ServiceManager.getInstance().start(service);
            }

            log.info("Attente avant de demarrer les services une 3eme fois... 30 minutes");
            try {
                Thread.sleep(10 * 60 * 1000);
            } catch (InterruptedException e) {
                log.error("N'a pas voulu attendre pour le demarrage des services", e);
            }
            for (String service : hashServices) {
                ServiceManager.getInstance().start(service);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getMapChildren(Element parent, String nomEnfant, String nomAttribut) {
        // TreeMap sorts keys as strings, so "10" comes before "2"; children without the attribute
        // share key "0" and the last one wins.
        Map<String, String> map = new TreeMap<String, String>();
        List<Element> enfants = parent.getChildren(nomEnfant);
        for (Element enfant : enfants) {
            String cle = enfant.getAttributeValue(nomAttribut);
            if (cle == null) {
                cle = "0";
            }
            map.put(cle, enfant.getText());
        }
        return map;
    }

    /**
     * Fonction de mise a jour d'un logiciel.
     * @param instance nom de la machine cliente
     * @param nom nom du logiciel a mettre a jour
     * @param branche
     * @param numVersion
     * @param chemins
     * @return nouvelle version si une etape en a fourni une, null dans le cas contraire
     */
    private String lanceMaj(String instance, String nom, String branche, String numVersion, Map<String, String> chemins) {
        log.info("Mise à jour de " + nom + "(" + branche + "), v" + numVersion + " sur " + instance);
        String retour = null;
        String erreurs = null;
        File fileCert = null;
        try {
            // Looked up before connecting, so a missing certificate skips the exchange and its
            // message is sent as the errors in the fin report.
            fileCert = getCertificat(chemins);
            boolean serveurBusy = false;
            int code = 0;
            do {
                if (serveurBusy) {
                    try {
                        // 5 * (1 + r) with r in [0,1) lies in [5,10); the cast truncates, e.g. r =
                        // 0.37 gives 6.85, so a 6-minute wait.
                        long nbMin = (long) (5 * (1 + Math.random()));
                        log.info("Serveur occupe, attente de " + nbMin + " minutes");
                        Thread.sleep(nbMin * 60 * 1000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                FussQuery connect = new FussQuery(urlServeur, false);
                code = connect.execute("connect");
                connect = null;
                // Only 503 repeats the loop; any other code leaves it, and only 200 goes on to the
                // update request.
                serveurBusy = (code == 503);
            } while (serveurBusy);

            // With any code other than 200, nothing is requested and the fin report says ok, since
            // erreurs is still null.
            if (code == 200) {
                log.info("connect OK");

                FussQuery ddeMaj = new FussQuery(urlServeur);
                ddeMaj.addParam("instance", instance).addParam("logiciel", nom).addParam("branche", branche).addParam("numVersion",
                        numVersion).addFile("cert", fileCert);
                if (forceVersions.get(nom) != null) {
                    ddeMaj.addParam("forceVersion", forceVersions.get(nom));
                }
                ddeMaj.execute("ddeMaj");
                Document reponseXml = ddeMaj.getReponseXml();
                ddeMaj = null;
                log.debug("Reponse a ddeMaj :");
                log.debug(new XMLOutputter().outputString(reponseXml));
                // Sets updateCertif, etapesMaj and versionMaj, which the rest of this method
                // reads.
                analyseReponseDdeMaj(reponseXml);
                log.info("ddeMaj OK");

                if (updateCertif) {
                    log.info("Mise a jour certificat/pk necessaire");
                    FussQuery certif = new FussQuery(urlServeur);
                    certif.addFile("cert", fileCert);
                    certif.execute("certif", fileCert);
                    log.info("Mise a jour pk");
                    certif = new FussQuery(urlServeur);
                    certif.addFile("cert", fileCert);
                    certif.execute("pk", new File(fileCert.getParentFile(), "fuss.der"));
                    log.info("Mise a jour certificat/pk terminee");
                }

                // prepare runs on every step even with noExec, while execute below runs only
                // without it; both are skipped when the server lists no updates.
                if (etapesMaj != null && versionMaj != null && versionMaj.size() > 0) {
                    for (EtapeMaj etape : etapesMaj) {
                        etape.prepare(versionMaj, chemins, urlServeur, nom, branche);
                        if (etape.getErrors() != null) {
                            if (erreurs != null) {
                                // Errors from all steps are joined with newlines, e.g. "a" and
                                // then "b" gives "a\nb".
                                erreurs += "\n" + etape.getErrors();
                            } else {
                                erreurs = etape.getErrors();
                            }
                        }
                    }
                }
                if (!noExec && etapesMaj != null && versionMaj != null && versionMaj.size() > 0) {
                    for (EtapeMaj etape : etapesMaj) {
                        etape.execute(versionMaj, chemins, urlServeur, nom, branche);
                        if (etape.getNewVersion() != null) {
                            // When several steps report a version, the last one wins.
                            retour = etape.getNewVersion();
                        }
                        if (etape.getErrors() != null) {
                            if (erreurs != null) {
                                erreurs += "\n" + etape.getErrors();
                            } else {
                                erreurs = etape.getErrors();
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            log.error("Erreur lors de la mise à jour", e);
            // The exception's message replaces any step errors gathered so far.
            erreurs = e.getMessage();
        } catch (RuntimeException e) {
            log.error("Erreur lors de la mise à jour", e);
            erreurs = e.toString();
        } finally {
            // fin is always sent: statut is ok only when erreurs is null, and absent errors or
            // version are sent as empty strings.
            FussQuery fin = new FussQuery(urlServeur);
            fin.addParam("statut", (erreurs == null) ? "ok" : "erreur").addParam("erreurs", (erreurs == null) ? "" : erreurs)
                    .addParam("newVersion", (retour == null) ? "" : retour);
            try {
                log.info("Cloture de la communication...");
                fin.execute("fin");
                log.info("FIN OK, mise a jour terminee, nouvelle version=" + retour);
                if (fileCert != null) {
                    // Marks a completed exchange by updating the certificate's modification time,
                    // only if fin succeeded.
                    FileUtils.touch(fileCert);
                }
            } catch (IOException e) {
                log.error("Erreur lors de la fermeture de connexion", e);
            }
        }

        return retour;
    }

    /**
     * Recupere le certificat dans le repertoire de l'appli ou dans le repertoire fuss
     * @param chemins
     * @return
     * @throws IOException
     */
    private File getCertificat(Map<String, String> chemins) throws IOException {
        File cert = null;
        String chemin = null;
        // Takes the first path, in key order, holding fuss.cer; if none has it, cert and chemin
        // are left on the last path tried.
        for (String c : chemins.values()) {
            chemin = c;
            cert = new File(chemin.replaceAll(" ", "\\ "), "fuss.cer");
            if (cert.exists()) {
                break;
            }
        }
        // Fallback: fuss.cer and fuss.der are copied from the working directory into the last path
        // tried.
        if (!cert.exists()) {
            File certFuss = new File("fuss.cer");
            if (!certFuss.exists()) {
                log.error("Certificat introuvable aux chemins suivants : " + cert.getAbsolutePath() + " ; "
                        + certFuss.getAbsolutePath());
                throw new IOException("Certificat introuvable aux chemins suivants : " + cert.getAbsolutePath() + " ; "
                        + certFuss.getAbsolutePath());
            }
            FileUtils.copyFile(certFuss, cert);
            FileUtils.copyFile(new File("fuss.der"), new File(chemin.replaceAll(" ", "\\ "), "fuss.der"));
        }
        return cert;
    }

    @SuppressWarnings("unchecked")
    private void analyseReponseDdeMaj(Document reponseXml) {
        Element message = reponseXml.getRootElement();
        Element certifAJour = message.getChild("certifAJour");
        // Any text other than exactly "false" counts as up to date.
        updateCertif = certifAJour.getText().equals("false");
        Element procedure = message.getChild("procedure");
        // New lists for each response, so steps from a previous application never carry over.
        etapesMaj = new ArrayList<>();
        if (procedure.getChildren() != null) {
            for (Element etape : (List<Element>) procedure.getChildren()) {
                log.info("Etape trouvée : " + etape.getAttributeValue("type"));
                EtapeMaj etapeMaj = EtapeMaj.createInstance(etape.getAttributeValue("type"));
                // The parameter is the element's raw text, whitespace included, like the indented
                // war name in the example above.
                etapeMaj.setParam(etape.getText());
                etapesMaj.add(etapeMaj);
            }
        }
        Element updates = message.getChild("updates");
        versionMaj = new ArrayList<>();
        if (updates.getChildren() != null) {
            for (Element update : (List<Element>) updates.getChildren()) {
                // Each update element's raw text becomes one entry, so the example's single update
                // gives one string holding both names.
                versionMaj.add(update.getText());
            }
        }
    }
}
