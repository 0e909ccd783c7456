/*
 * Sends HTTP GET and POST requests through one shared Apache HttpClient and leaves each response
 * in public fields for callers to read. A generapost or generaget call builds the request, adds a
 * Referer taken from the previous response, and runs it with localContext. elaboraentity then
 * records the target host, the request, the next referer, any Content-Disposition file name and
 * the content type. Textual bodies are parsed into the Jericho Source s; other bodies stay in
 * entity, and scrivifile streams them to disk. The client, response, request and header fields are
 * static, so every instance shares them and reads whatever the latest call left there.
 */
package uty;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Connettore {
	
	public String FS = File.separator;
	
	/**
	 * Static, so each new Connettore replaces the client that every existing instance uses,
	 * including its cookie store and parameters.
	 */
	private static DefaultHttpClient httpclient;
	/**
	 * Last response of any instance; elaboraentity and the 302 check in eseguimetodopost read it.
	 */
	private static HttpResponse response;
	private static HttpGet httpget;
	private static HttpPost httppost;
	private static Header cd[];
	/**
	 * Per instance; after each execute the client stores the target host and the request in it,
	 * and elaboraentity reads them back.
	 */
	public HttpContext localContext;
	public HttpHost targethost;
	public HttpUriRequest req;
	public String location;
	public HttpEntity entity;
	/**
	 * Parsed body of the last textual response, or null for other content types or when there is
	 * no body.
	 */
	public Source s;
	/**
	 * Content type of the last response: "" when the entity has no Content-Type header, null when
	 * there is no entity at all.
	 */
	public String ct;
	public String cdfn;
	public boolean fatal;
	/**
	 * Null until the first response; from then on every request sends the previous page's address
	 * as Referer.
	 */
	public String referer = null;
	
	private Gerrori err;
    private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssS");
    /**
     * Counts debug dumps so each gets its own five-digit file name.
     */
    private int debugid = 0;
    
    
	/**
	 * The SSL context is set before the client is built; timeouts apply only when greater than
	 * zero, and the proxy only when both host and port are given.
	 */
	public Connettore() {
		this.localContext = new BasicHttpContext();
		if (Environment.getDebug()) {
			// In debug mode this routes commons-logging to uty.TsSimpleLog at debug level for
			// org.apache.http.
			System.setProperty("org.apache.commons.logging.Log", "uty.TsSimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
		}
		settacontestossl();
		httpclient = new DefaultHttpClient();
		// Up to 3 retries; true lets the handler retry requests that were already sent.
		httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
		// Allowing circular redirects keeps a redirect chain that revisits a URL from failing.
		httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows NT 5.0; rv:12.0) Gecko/20100101 Firefox/12.0");
		if (Environment.getTimeout() > 0) {
			settatimeout(Environment.getTimeout());
		}
		if (Environment.getSotimeout() > 0) {
			settasotimeout(Environment.getSotimeout());
		}
		if (Environment.getProxyhost() != null && Environment.getProxyport() != 0) {
			HttpHost hcProxyHost = new HttpHost(Environment.getProxyhost(),Environment.getProxyport());
			httpclient.getParams().setParameter("http.route.default-proxy", hcProxyHost);
		}
	}

	/*
	 * Imposta il contesto SSL predefinito per le connessioni HTTPS
	 * usando i certificati di fiducia della piattaforma.
	 * I siti con certificati non riconosciuti generano
	 * un errore di trust o del tipo:
	 *   javax.net.ssl.SSLProtocolException: Renegotiation not supported
	 *   e
	 *   javax.net.ssl.SSLHandshakeException: No trusted certificate found
	 */
	public void settacontestossl() {
		// Install the platform default trust managers
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
			// Null key and trust managers make JSSE use its default ones.
			sc.init(null, null, new SecureRandom());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} 
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	/**
	 * Connection timeout in milliseconds, set on the shared client, so it affects every instance.
	 */
	public void settatimeout(int msec) {
		HttpParams p = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(p, msec);
	}

	/**
	 * Socket read timeout in milliseconds, also set on the shared client.
	 */
	public void settasotimeout(int msec) {
		HttpParams p = httpclient.getParams();
		HttpConnectionParams.setSoTimeout(p, msec);
	}

	/**
	 * Matches the cookie name ignoring case across every cookie the shared client has gathered; an
	 * empty store gives false.
	 */
	public boolean trovacookie(String cookie) {
		List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		if (!cookies.isEmpty()) {
			for (int i = 0; i < cookies.size(); i++) {
				if (cookies.get(i).getName().equalsIgnoreCase(cookie)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Shuts down the connection manager of the static client, which every instance shares.
	 */
	public void spegni() {
		httpclient.getConnectionManager().shutdown();
	}

	/**
	 * Multipart body; like the other overloads it adds the stored referer and hands over to
	 * eseguimetodopost.
	 */
	public void generapost(String Url,MultipartEntity richiesta) throws IOException {
		System.out.println("Post : "+Url);
		Environment.getInstance().videolog("Post : "+Url);
		httppost = new HttpPost(Url);
		httppost.setEntity(richiesta);
		if (referer != null) {
			httppost.addHeader("Referer", referer);
		}
		eseguimetodopost();
	}

	public void generapost(String Url,HttpEntity e) throws IOException {
		System.out.println("Post : "+Url);
		Environment.getInstance().videolog("Post : "+Url);
		httppost = new HttpPost(Url);
		httppost.setEntity(e);
		if (referer != null) {
			httppost.addHeader("Referer", referer);
		}
		eseguimetodopost();
	}
	
	/**
	 * Form fields sent as a UTF-8 urlencoded body.
	 */
	public void generapost(String Url,List<NameValuePair> nvps) throws IOException {
		System.out.println("Post : "+Url);
		Environment.getInstance().videolog("Post : "+Url);
		httppost = new HttpPost(Url);
		httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		if (referer != null) {
			httppost.addHeader("Referer", referer);
		}
		eseguimetodopost();
	}

	public void generaget(String Url) throws IOException {
		System.out.println("Get  : "+Url);        
		Environment.getInstance().videolog("Get  : "+Url);
		httpget = new HttpGet(Url);
		if (referer != null) {
			httpget.addHeader("Referer", referer);
		}
		eseguimetodoget();
	}

	public void generaget(String Url,List<NameValuePair> nvps) throws IOException {
		System.out.println("Get  : "+Url);        
		Environment.getInstance().videolog("Get  : "+Url);
		// The query is the form encoding of nvps, so [a=1, b=x y] gives Url?a=1&b=x+y; Url must
		// carry no query of its own.
		httpget = new HttpGet(Url+"?"+EntityUtils.toString(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)));
		if (referer != null) {
			httpget.addHeader("Referer", referer);
		}
		eseguimetodoget();
	}

	private void eseguimetodopost() throws IOException {
		// elaboraentity runs before the status check, so referer and targethost already describe
		// this response when a redirect is followed.
		response = httpclient.execute(httppost,localContext);
		elaboraentity();
		// Only 302 is followed here; any other status stays in response and the public fields.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
			// Ricevuto redirect vai a vedere la location
			Header[] locations = response.getHeaders("Location");
			if (entity != null) {
				// Consuming the body releases the connection before the follow-up GET reuses the
				// client.
				entity.consumeContent();
			}
			if (locations.length > 0) {
				Environment.getInstance().videolog("Richiesta ridirect in esecuzione...");
				if (locations[0].getValue().startsWith("http")) {
					generaget(locations[0].getValue());
				} else {
					generaget(targethost.toURI()+locations[0].getValue());
				}
			}
		}
	}

	private void eseguimetodoget() throws IOException {
		response = httpclient.execute(httpget,localContext);
		elaboraentity();
	}

	
	
	/**
	 * Must run after an execute, because it reads the host and request that the client just stored
	 * in localContext.
	 */
	public void elaboraentity() throws IOException {
			targethost = (HttpHost) localContext.
					getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			req = (HttpUriRequest) localContext.
					getAttribute(ExecutionContext.HTTP_REQUEST);
			referer = targethost.toURI() + req.getURI();
			// Cleared first so nothing from the previous response survives when the new one lacks
			// a header or a body.
			s = null;
			ct = null;
			cdfn = null;
			cd = response.getHeaders("Content-Disposition");
			if (cd.length > 0) {
				// For "attachment; filename=r.pdf" the first element is named attachment with a
				// null value, so the filename parameter r.pdf is taken; if there is no such
				// parameter the name is "Unknown".
				if (cd[0].getElements()[0].getValue() != null) {
					cdfn = cd[0].getElements()[0].getValue().toString();
				} else {
					if (cd[0].getElements()[0].getParameterByName("filename") != null
							&& cd[0].getElements()[0].getParameterByName("filename").getValue() != null) {
						cdfn = cd[0].getElements()[0].getParameterByName("filename").getValue();
					} else {
						cdfn = "Unknown";
					}
				}
			}
			entity = response.getEntity();
			if (entity != null) {
				if (entity.getContentType() != null) {
					ct = entity.getContentType().getValue();
				} else {
					ct = "";
				}
				// Only these four type prefixes are parsed; anything else, such as a PDF, stays as
				// a stream in entity.
				if (ct.startsWith("text/html") || ct.startsWith("application/x-javascript") || ct.startsWith("application/json") || ct.startsWith("text/x-comma-separated-values")) {
					s = new Source(entity.getContent());
					// Null entity tells scrivifile to write from s rather than from the stream,
					// which Source has already read.
					entity = null;
					if (Environment.getDebug()) {
						debugid++;
						OutputDocument od = new OutputDocument(s);
					    // Debug dump of the parsed page, e.g. the third one goes to
					    // tempdir/00003.html.
					    FileWriter fw = new FileWriter(Environment.getTempdir()+FS+String.format("%05d",debugid)+".html");
					    od.writeTo(fw);
					    fw.close();
					    od = null;
					}
				}
			}
	}

	/**
	 * Deletes any existing file, then copies either the open entity stream or s encoded as
	 * ISO-8859-1 in 8192-byte blocks. A request must come first: if entity and s are both null,
	 * the resulting exception is caught, and the streams are closed, the error is passed to
	 * Gerrori, and false is returned.
	 */
	public boolean scrivifile(String nomefile) {
		File delfile = new File(nomefile);
		delfile.delete();
		int count = 0;
		byte[] bytes = new byte[8192];
		FileOutputStream fout = null;
		BufferedInputStream br = null;
		try {
			fout = new FileOutputStream(nomefile);
			if (entity != null) {
				br = new BufferedInputStream(entity.getContent());
			} else {
				br = new BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));
			}
			count = br.read(bytes);
			while (count != -1 && count <= 8192) { 
				fout.write(bytes, 0, count);
				count = br.read(bytes);
			}
			if (count != -1) {
				fout.write(bytes, 0, count);
			}
			br.close();
			fout.flush();
			fout.close();
		} catch (Throwable t) {
			try { if (br != null) br.close(); if (fout != null) fout.close(); } catch (IOException e) {}
			err = new Gerrori(t, this.getClass());
			Gerrori.scrivierrore();
			return false;
		}
		return true;
	}

}
