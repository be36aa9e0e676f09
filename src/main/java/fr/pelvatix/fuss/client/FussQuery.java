/*
 * Sends multipart form POSTs to a server's "updater/" path. Chainable add calls collect UTF-8 text
 * parameters and files, then one execute call sends them. All instances share one static
 * HttpClient. The first constructor to run builds it, tests any proxy from Contexte with a GET and
 * drops the proxy if that test fails. execute parses a text/xml reply into a JDOM Document read
 * back through getReponseXml, and writes any other reply body to a file. shutdown closes the
 * shared client and clears it, so the next constructor builds a new one.
 */
package fr.pelvatix.fuss.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class FussQuery {
	private static Log log = LogFactory.getLog(FussQuery.class);
	private String url;
	private MultipartEntity multipart;
	/**
	 * When true, execute throws IOException for unreadable bodies and non-200 codes; when false it
	 * only logs and returns the code.
	 */
	private boolean lanceExceptions;
	/**
	 * Set only when a reply is text/xml; otherwise it stays null or keeps the document from an
	 * earlier execute on this instance.
	 */
	private Document reponseXml;

	/**
	 * Built by whichever constructor runs first, using that instance's url for the proxy test;
	 * later instances reuse it until shutdown clears it.
	 */
	private static HttpClient httpClient;
	
	public FussQuery(String urlServeur) {
		lanceExceptions = true;
		url = urlServeur;
		if (httpClient==null) {
			httpClient = newDefaultHttpClient();
		}
		// Each query has its own multipart body, so parameters never carry over between instances.
		multipart = new MultipartEntity(null, null, Charset.forName("utf-8"));
	}

	/**
	 * Sets up a proxy only when Contexte gives a proxy host, adding credentials when a login is
	 * set. It then probes the proxy with a GET to url; an exception or a status of 400 or more
	 * removes the proxy and credentials, so later calls connect directly.
	 */
	private HttpClient newDefaultHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		String proxyUrl = Contexte.getInstance().getProxyUrl();
		int proxyPort = Contexte.getInstance().getProxyPort();
		if (proxyUrl!=null) {
			if (Contexte.getInstance().getProxyLogin()!=null) {
				AuthScope scope = new AuthScope(proxyUrl, proxyPort);
				UsernamePasswordCredentials userPass = new UsernamePasswordCredentials(Contexte.getInstance().getProxyLogin(), Contexte.getInstance().getProxyPwd());
				client.getCredentialsProvider().setCredentials(scope, userPass);
			}
			HttpHost proxy = new HttpHost(proxyUrl, proxyPort);
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse reponse = null;
			try {
				reponse = client.execute(httpGet);
				if (reponse == null || reponse.getStatusLine().getStatusCode() >= 400) {
					throw new Exception("Code erreur http : " + reponse.getStatusLine().getStatusCode());
				}
			} catch (Exception e) {
				// il y a un probleme de connexion par le proxy indique, on le
				// desactive
				log.warn("Erreur du test de traversée du proxy. Par la suite le paramétrage du proxy est IGNORE", e);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
				client.getCredentialsProvider().clear();
			} finally {
				if (reponse!=null) {
					try {
						EntityUtils.consume(reponse.getEntity());
					} catch (IOException e) {
						log.error("Erreur à la cloture de la requete de test de proxy", e);
					}
				}			
			}
		}
		return client;
	}

	/**
	 * Same setup as the one-argument constructor, but the caller chooses whether execute throws.
	 */
	public FussQuery(String urlServeur, boolean exceptions) {
		lanceExceptions = exceptions;
		url = urlServeur;
		if (httpClient==null) {
			httpClient = newDefaultHttpClient();
		}
		multipart = new MultipartEntity(null, null, Charset.forName("utf-8"));
	}

	public FussQuery addFile(String nom, File file) {
		multipart.addPart(nom, new FileBody(file));
		return this;
	}

	/**
	 * A failed StringBody only logs and drops this parameter; this is still returned so chained
	 * calls go on.
	 */
	public FussQuery addParam(String nom, String valeur) {
		try {
			multipart.addPart(nom, new StringBody(valeur, Charset.forName("utf-8")));
		} catch (UnsupportedEncodingException e) {
			//on dit que ça ignore pour uniformiser le comportement avec multipart.addPart(String...), normalement ça ne peut jamais arriver
			log.error("Caractères non gérés :" + valeur, e);
		}
		return this;
	}

	public int execute(String commande) throws IOException {
		return execute(commande, null);
	}
	
	public int execute(String commande, File reponse) throws IOException {
		HttpPost post = new HttpPost(url + "updater/" + commande);
		post.setEntity(multipart);
		// Starts at 500 so that a failure before the status is read still reports an error code.
		int retour = 500;
		HttpResponse response = httpClient.execute(post);
		HttpEntity entity = null;
		if (response!=null) {
		    entity = response.getEntity();		    
		}
		try {
		    retour = response.getStatusLine().getStatusCode();
			if (retour == 200 && response.getHeaders("Content-Type") != null && response.getHeaders("Content-Type").length > 0) {
				String contentType = response.getHeaders("Content-Type")[0].getValue();
				
				// Parameters are cut off, so "text/xml; charset=utf-8" compares as "text/xml".
				if (contentType.indexOf(';')>=0) {
					contentType = contentType.substring(0, contentType.indexOf(';'));
				}
				InputStream in = entity.getContent();
				if (contentType.equals("text/xml")) {
					reponseXml = new SAXBuilder().build(in);
				} else {
					// With no target file, the body goes to the temp directory as the multipart's
					// hash code plus ".fuss"; the caller never gets that path.
					if (reponse == null) {
						reponse = new File(FileUtils.getTempDirectory(), multipart.hashCode() + ".fuss");
					}
					if (in != null) {
						FileUtils.copyInputStreamToFile(in, reponse);
						in.close();
						// An empty body removes the file, so callers can treat a missing file as
						// "nothing sent".
						if (reponse.length() == 0) {
							reponse.delete();
							reponse = null;
						}
					}
				}
			}
		} catch (Exception e) {
			// Parse or copy failures are reported as 500 and thrown only in exception mode.
			log.error("FussQuery : " + commande + " : reponse illisible", e);
			retour = 500;
			if (lanceExceptions) {
				throw new IOException("FussQuery : " + commande + " : reponse illisible", e);
			}
		} finally {
		    // Consuming the entity releases the connection even after an error.
		    if (entity!=null) {
		        EntityUtils.consume(entity);
		    }
		}
		// Any code other than 200, whether sent by the server or set above, throws here only in
		// exception mode; otherwise the caller gets the code unchanged.
		if (retour != 200 && lanceExceptions) {
			throw new IOException("FussQuery : " + commande + " : code de retour=" + retour);
		}
		return retour;
	}

	public Document getReponseXml() {
		return reponseXml;
	}
	
	/**
	 * Needs a client built by a constructor first; httpClient is null before that and after an
	 * earlier shutdown.
	 */
	public static void shutdown() {
	    httpClient.getConnectionManager().shutdown();
	    httpClient = null;
	}
}
