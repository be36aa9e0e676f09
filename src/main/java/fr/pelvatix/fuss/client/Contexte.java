/*
 * Holds the client's shared runtime settings in one lazily created instance: the server home, the
 * numbered service map, the proxy settings and the set of services to start later. The
 * configuration reader fills these in, and the update steps read them back. It also locates
 * resource files relative to the place this class was loaded from, cutting a location that
 * contains "/classes/" just after that segment.
 */
package fr.pelvatix.fuss.client;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cette classe contient le contexte du client Fuss (serveur, services, proxy, services a demarrer).
 * <p>Classe Singleton
 */
public class Contexte {
	private static Log log = LogFactory.getLog(Contexte.class);

	/** contexte */
	private static Contexte contexte;

	private String serveurHome;
	/**
	 * Keyed by the ref attribute of each serveurService element, with "0" when the attribute is
	 * absent; it is replaced as a whole by setServeurService.
	 */
	private Map<String, String> serveurService;
	
	private String proxyUrl;
	private int proxyPort;
	private String proxyLogin;
	private String proxyPwd;
	
	/**
	 * Created empty on first read by getServicesADemarrer, so callers can add to it without a null
	 * check.
	 */
	private Set<String> servicesADemarrer;

	/**
	 * Constructeur
	 */
	private Contexte() {
	}

	/**
	 * Methode regissant l'unicite du singleton.
	 * 
	 * @return l'unique instance et Singleton
	 */
	public static Contexte getInstance() {

		// Created on the first call; later calls return the same object, so settings written by
		// one caller are seen by all others.
		if (contexte == null) {
			contexte = new Contexte();
		}

		return contexte;
	}
	
	/**
	 * Recupere le chemin d'une ressource donnee
	 * @param cheminLocal chemin relatif a la racine des ressources
	 * @return le fichier de la ressource
	 */
	public File getRessourceFile(String cheminLocal) throws IOException {
		File retour = null;
		
		String racineRessources = getRessourcePath();
		log.trace("<CHEMIN>substring:" + racineRessources);
		URL loc = null;
		try {
			// Spaces become %20 so the joined string parses as a URL and toURI accepts it;
			// cheminLocal is appended directly, so the root must end with a slash, as it does when
			// cut at "/classes/".
			loc = new URL((racineRessources + cheminLocal).replace(" ", "%20"));
		} catch (MalformedURLException e) {
			log.error("Erreur dans le chemin " + racineRessources + cheminLocal, e);
			throw new IOException("Erreur dans le chemin " + racineRessources + cheminLocal, e);
		}
		log.trace("<CHEMIN>url2:" + loc);
		
		try {
			// File(URI) only accepts file: URIs; a root inside another scheme makes it throw
			// IllegalArgumentException, which is not caught here.
			retour = new File(loc.toURI());
		} catch (URISyntaxException e) {
			log.error("Erreur dans le chemin " + loc, e);
			throw new IOException("Erreur dans le chemin " + loc, e);
		}
		
		return retour;
	}
	
	/**
	 * Donne le repertoire racine ou se trouve le fichier fuss.xml
	 * @return l'URL du repertoire racine des ressources
	 */
	public String getRessourcePath() {
		ProtectionDomain protectionDomain = getClass().getProtectionDomain();
		log.trace("<CHEMIN>protectionDomain:" + protectionDomain);
		CodeSource codeSource = protectionDomain.getCodeSource();
		log.trace("<CHEMIN>codeSource:" + codeSource);
		URL loc = codeSource.getLocation();
		log.trace("<CHEMIN>url:" + loc);
		// Spaces are escaped here too, so the later replace in getRessourceFile finds none in this
		// part.
		String path = (loc.toString()).replace(" ", "%20");
		int idx = path.indexOf("/classes/");
		log.trace("<CHEMIN>idx:" + idx);
		if (idx != -1) {
			// idx + 9 keeps the nine characters of "/classes/", e.g. file:/opt/fuss/classes/fr/x/
			// becomes file:/opt/fuss/classes/; without that segment the whole location is
			// returned.
			path = path.substring(0, idx + 9);
		}
		return path;
	}

	/**
	 * @return the serveurHome
	 */
	public String getServeurHome() {
		return serveurHome;
	}

	/**
	 * @param serveurHome the serveurHome to set
	 */
	public void setServeurHome(String serveurHome) {
		this.serveurHome = serveurHome;
	}

	/**
	 * @return the serveurService
	 */
	public Map<String, String> getServeurService() {
		return serveurService;
	}

	/**
	 * @param map the serveurService to set
	 */
	public void setServeurService(Map<String, String> map) {
		this.serveurService = map;
	}

	
	/**
	 * @return the proxyUrl
	 */
	public String getProxyUrl() {
		return proxyUrl;
	}

	/**
	 * @param proxyUrl the proxyUrl to set
	 */
	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	/**
	 * @return the proxyPort
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * @param proxyPort the proxyPort to set
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @return the proxyLogin
	 */
	public String getProxyLogin() {
		return proxyLogin;
	}

	/**
	 * @param proxyLogin the proxyLogin to set
	 */
	public void setProxyLogin(String proxyLogin) {
		this.proxyLogin = proxyLogin;
	}

	/**
	 * @return the proxyPwd
	 */
	public String getProxyPwd() {
		return proxyPwd;
	}

	/**
	 * @param proxyPwd the proxyPwd to set
	 */
	public void setProxyPwd(String proxyPwd) {
		this.proxyPwd = proxyPwd;
	}
	
	/**
	 * @return the servicesADemarrer
	 */
	public Set<String> getServicesADemarrer() {
		if (servicesADemarrer == null) {
			servicesADemarrer = new HashSet<String>();
		}
		return servicesADemarrer;
	}
	
	/**
	 * @param servicesADemarrer the servicesADemarrer to set
	 */
	public void setServicesADemarrer(Set<String> servicesADemarrer) {
		this.servicesADemarrer = servicesADemarrer;
	}

}
