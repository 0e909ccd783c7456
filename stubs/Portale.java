/*
 * Stand-in for the portal that the programs read, not the portal itself: the hosts
 * mypage.infocamere.it, login.infocamere.it and evterex.infocamere.it (https) and
 * disp.infocamere.it (http). It is an HTTP proxy on localhost that answers those hosts itself:
 * absolute-URI requests for http, CONNECT and then TLS with its own certificate for https. Every
 * page is computed from the request and from the plain data file named on the command line
 * (format in README.md); the sessions live in memory, between requests and between runs.
 *
 *   java stubs/Portale.java PORT DATAFILE [KEYDIR]
 *
 * PORT 0 takes a free port. At first start keytool makes the key and certificate in KEYDIR
 * (default TMPDIR/evterex-stub); the programs trust them with
 * -Djavax.net.ssl.trustStore=KEYDIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * The first line printed gives the port and the trust store.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class Portale {

	static final String MYPAGE = "https://mypage.infocamere.it", LOGIN = "https://login.infocamere.it",
			EVTEREX = "https://evterex.infocamere.it", DISP = "http://disp.infocamere.it";
	static final Charset ISO = StandardCharsets.ISO_8859_1;
	static final int PAGINA = 10;
	static List<String[]> dati = new ArrayList<>();
	static Map<String, Sessione> sessioni = new HashMap<>();
	/* utente -> cookie della sessione non chiusa */
	static Map<String, String> aperte = new HashMap<>();
	static Set<String> biglietti = new LinkedHashSet<>();
	static Random caso = new Random();
	static SSLContext ssl;

	static class Sessione {
		String token = Long.toHexString(caso.nextLong()), pauth = Long.toHexString(caso.nextLong()), utente, dal, al;
		boolean risposta;
		List<String> csv = new ArrayList<>();
	}

	static class Risposta {
		int codice = 200;
		String tipo = "text/html; charset=ISO-8859-1";
		byte[] corpo;
		String intestazioni = "";
	}

	public static void main(String[] args) throws Exception {
		for (String riga : Files.readAllLines(Paths.get(args[1]), ISO))
			if (!riga.trim().isEmpty() && !riga.startsWith("#"))
				dati.add(riga.split("\\|", -1));
		for (String[] u : righe("utente", null))
			if (campo(u, 4).contains("aperta"))
				apri(u[1]);
		File dir = args.length > 2 ? new File(args[2]) : new File(System.getProperty("java.io.tmpdir"), "evterex-stub");
		chiavi(dir);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Portale in ascolto su localhost:" + server.getLocalPort() + " trustStore " + new File(dir, "trust.p12").getAbsolutePath());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> connessione(s)).start();
		}
	}

	static void chiavi(File dir) throws Exception {
		File ks = new File(dir, "portale.p12"), cer = new File(dir, "portale.cer"), ts = new File(dir, "trust.p12");
		if (!ts.exists()) {
			dir.mkdirs();
			ks.delete();
			keytool("-genkeypair", "-alias", "portale", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=infocamere.it",
					"-ext", "SAN=dns:mypage.infocamere.it,dns:login.infocamere.it,dns:evterex.infocamere.it,dns:disp.infocamere.it",
					"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
			keytool("-exportcert", "-alias", "portale", "-keystore", ks.getPath(), "-storepass", "changeit", "-file", cer.getPath());
			keytool("-importcert", "-noprompt", "-alias", "portale", "-file", cer.getPath(), "-keystore", ts.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
		}
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, "changeit".toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
	}

	static void keytool(String... argomenti) throws Exception {
		List<String> comando = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
		comando.addAll(Arrays.asList(argomenti));
		Process p = new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			throw new IOException("keytool " + argomenti[0] + " fallito");
	}

	/* Una connessione del programma: richieste in chiaro, o un tunnel CONNECT e poi TLS. */
	static void connessione(Socket s) {
		try (Socket chiudi = s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String host = null;
			String linea;
			while ((linea = riga(in)) != null && !linea.isEmpty()) {
				String[] rl = linea.split(" ");
				Map<String, String> intest = new HashMap<>();
				// Headers end at the blank line. A header line with no colon throws and ends the
				// connection, where an HTTP server would answer 400 Bad Request.
				for (String h; !(h = riga(in)).isEmpty(); )
					intest.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
				// Any CONNECT target is accepted and answered 200 at once, and no connection is
				// made to it. The host name only labels the TLS socket and picks the site, and the
				// port asked for is not used.
				if (rl[0].equals("CONNECT")) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO));
					out.flush();
					host = rl[1].split(":")[0];
					SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(s, host, 443, true);
					t.setUseClientMode(false);
					in = new BufferedInputStream(t.getInputStream());
					out = t.getOutputStream();
					continue;
				}
				if ("100-continue".equalsIgnoreCase(intest.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO));
					out.flush();
				}
				// The body is read only by Content-Length. A chunked request body, which HTTP/1.1
				// servers must accept, would be read as empty.
				String corpo = new String(in.readNBytes(Integer.parseInt(intest.getOrDefault("content-length", "0"))), ISO);
				String sito = "https://" + host, uri = rl[1];
				if (host == null) {
					URI u = URI.create(uri);
					sito = "http://" + u.getHost();
					uri = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
				}
				Risposta r;
				synchronized (Portale.class) {
					r = gestisci(rl[0].equals("POST"), sito, uri, corpo, intest.get("cookie"));
				}
				// Every status other than 200 and 302 goes out with the phrase Not Found. No
				// Connection: close is ever sent, so the loop keeps the socket until the client
				// closes it.
				out.write(("HTTP/1.1 " + r.codice + (r.codice == 200 ? " OK" : r.codice == 302 ? " Found" : " Not Found") + "\r\nContent-Type: " + r.tipo
						+ "\r\nContent-Length: " + r.corpo.length + "\r\n" + r.intestazioni + "\r\n").getBytes(ISO));
				out.write(r.corpo);
				out.flush();
			}
		} catch (Exception e) {
			// connessione chiusa dal programma
		}
	}

	static String riga(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(ISO);
	}

	static Risposta gestisci(boolean post, String sito, String uri, String corpo, String cookie) {
		int q = uri.indexOf('?');
		String percorso = q < 0 ? uri : uri.substring(0, q);
		Map<String, String> par = new HashMap<>();
		for (String coppia : ((q < 0 ? "" : uri.substring(q + 1)) + "&" + corpo).split("&"))
			if (coppia.contains("="))
				par.put(URLDecoder.decode(coppia.substring(0, coppia.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(coppia.substring(coppia.indexOf('=') + 1), StandardCharsets.UTF_8));
		Sessione se = null;
		if (cookie != null)
			for (String c : cookie.split(";"))
				if (c.trim().startsWith("mnseConnectionId="))
					se = sessioni.get(c.trim().substring(17));
		if (sito.equals(MYPAGE) && percorso.equals("/c/portal/login"))
			return rinvio(LOGIN + "/eacologin/login.action");
		if (sito.equals(LOGIN) && percorso.equals("/eacologin/login.action"))
			return pagina(formlogin(null));
		if (sito.equals(LOGIN) && percorso.equals("/eacologin/loginProcess.action") && post)
			return accedi(par);
		if (se == null)
			return rinvio(MYPAGE + "/c/portal/login");
		String[] u = righe("utente", se.utente).get(0);
		if (sito.equals(MYPAGE))
			return mypage(se, u, post, percorso, par);
		if (sito.equals(EVTEREX))
			return evterex(se, u, post, percorso, par);
		if (sito.equals(DISP) && percorso.equals("/disp/servlet/ConsumiIdpServlet"))
			return iconto(se, u, par);
		if (sito.equals(DISP) && percorso.equals("/disp/servlet/ConsumiDispServlet"))
			return disp(se, u, par);
		return nontrovata();
	}

	/* Login: utente e password del file dati, e il biglietto lt della form; una sessione rimasta aperta chiede logoutId. */
	static Risposta accedi(Map<String, String> par) {
		List<String[]> trovati = righe("utente", par.getOrDefault("userid", ""));
		boolean valido = biglietti.remove(par.get("lt")) && !trovati.isEmpty() && trovati.get(0)[2].equals(par.get("password"));
		if (!valido)
			return pagina(formlogin(null));
		String[] u = trovati.get(0);
		String vecchia = aperte.get(u[1]);
		if (vecchia != null && !("L" + vecchia.hashCode()).equals(par.get("logoutId")))
			return pagina(formlogin("L" + vecchia.hashCode()));
		if (vecchia != null)
			chiudi(sessioni.get(vecchia));
		Risposta r = rinvio(home(u));
		r.intestazioni += "Set-Cookie: mnseConnectionId=" + apri(u[1]) + "; Domain=.infocamere.it; Path=/\r\n";
		return r;
	}

	static String formlogin(String logoutId) {
		String lt = "LT-" + Long.toHexString(caso.nextLong());
		biglietti.add(lt);
		return "<form id=\"eaco_form\" action=\"/eacologin/loginProcess.action\" method=\"post\">" + nascosto("lt", lt) + nascosto("service", MYPAGE + "/c/portal/login")
				+ (logoutId == null ? "" : "<p>Esiste una sessione attiva: accedendo verra' chiusa.</p>" + nascosto("logoutId", logoutId))
				+ "<input type=\"text\" name=\"userid\"><input type=\"password\" name=\"password\"><input type=\"submit\" value=\"Accedi\"></form>";
	}

	static String apri(String utente) {
		Sessione se = new Sessione();
		se.utente = utente;
		sessioni.put(se.token, se);
		aperte.put(utente, se.token);
		return se.token;
	}

	static void chiudi(Sessione se) {
		sessioni.remove(se.token);
		aperte.remove(se.utente, se.token);
	}

	static String home(String[] u) {
		if (u[3].equals("mypage"))
			return MYPAGE + "/group/" + u[1].toLowerCase();
		if (u[3].equals("distributore"))
			return MYPAGE + "/group/" + u[1].toLowerCase() + "/distributori";
		return EVTEREX + (campo(u, 4).contains("radice") ? "/home" : "/evterex/home");
	}

	static Risposta evterex(Sessione se, String[] u, boolean post, String percorso, Map<String, String> par) {
		String tipo = par.get("tipo");
		switch (percorso) {
		case "/home":
		case "/evterex/home":
			if (u[3].equals("domanda") && !se.risposta)
				return pagina("<form id=\"domandaRispostaSegreta\" action=\"/dama/login\" method=\"post\"><p>Nome del primo animale domestico?</p><input type=\"text\" name=\"risposta\"></form>");
			/* dalla radice i frame hanno indirizzi relativi */
			String cartella = percorso.equals("/home") ? "evterex/" : "/evterex/";
			return html("<html><frameset cols=\"220,*\"><frame name=\"menu\" src=\"" + cartella + "menu\"><frame name=\"content\" src=\"" + cartella + "content\"></frameset></html>");
		case "/dama/login":
			se.risposta = true;
			return rinvio(EVTEREX + "/evterex/home");
		case "/evterex/content":
			return pagina("<h1>Benvenuto " + u[1] + "</h1>");
		case "/evterex/logout":
			chiudi(se);
			return pagina("<p>Sessione chiusa</p>");
		case "/evterex/menu":
			boolean contratto = campo(u, 4).contains("contratto");
			String m = "<form id=\"esci\" action=\"/evterex/logout\" method=\"get\"><input type=\"submit\" value=\"Esci\"></form><div id=\"MenuC\">"
					+ "<a name=\"menudoc\" title=\"Scarica i documenti richiesti\" href=\"#\">Documenti</a><ul id=\"menudocChild\">";
			String[] voci = {"Riepilogo", "Visure,blocchi,atti", "Certificati", "Ri.Build", "Ri.Map", "Altri documenti", "Registro europeo"};
			for (int k = 0; k < voci.length; k++)
				m += "<li><a href=\"/evterex/documenti/riepilogo?voce=" + k + "\">Documenti " + voci[k] + "</a></li>";
			m += "</ul><a title=\"" + (contratto ? "Area Utente" : "Gestisci i tuoi dati personali") + "\" href=\"#\" onclick=\"apri('dati','/evterex/datipersonali')\">Dati personali</a></div>";
			if (contratto)
				m += "<a href=\"#\" onclick=\"apri('contratto')\">Il mio contratto</a> <a href=\"/evterex/datipersonali\" onclick=\"apri('conto')\">Il mio conto</a>";
			return pagina(m);
		case "/evterex/datipersonali":
			return pagina("<ul id=\"terzomenulist\"><li><a href=\"/evterex/saldo\">Saldo</a></li><li><a href=\"" + DISP
					+ "/disp/servlet/ConsumiDispServlet?Context=inizio&amp;id=1.4.1.4&amp;idApp=evterex\">Estratto conto</a></li><li><a href=\"/evterex/fatture\">Archivio fatture</a></li></ul>");
		case "/evterex/saldo":
			if (!post || !"saldo".equals(par.get("operazione")))
				return pagina("<form name=\"form1\" action=\"/evterex/saldo\" method=\"post\">" + nascosto("operazione", "saldo") + "<input type=\"submit\" value=\"Visualizza\"></form>");
			List<String[]> saldi = righe("saldo", u[1]);
			String[] s = saldi.isEmpty() ? new String[] {"saldo", u[1], "nessuno", "0", "0", "0"} : saldi.get(0);
			if (s[2].equals("record"))
				return pagina("<div id=\"record\"><div id=\"testo\"><label id=\"testata\">Saldo tariffa</label> <label id=\"dettaglio\">" + importo(s[3])
						+ " &euro;</label><br><label id=\"testata\">Saldo diritti</label> <label id=\"dettaglio\">" + importo(s[4]) + " &euro;</label></div></div>");
			if (s[2].startsWith("idp"))
				return pagina("<div id=\"saldoIDP\"><p style=\"font-weight:bold\">Saldo ICONTO: " + importo(s[5]) + " &euro;</p></div>" + (s[2].equals("idpboel")
						? "<div id=\"saldoBOEL\"><table style=\"width:100%\"><tr><td>Diritti: <font>" + importo(s[4]) + "</font></td><td>Tariffa: <font>" + importo(s[3]) + "</font></td></tr></table></div>" : ""));
			return pagina("<p>Saldo non disponibile</p>");
		case "/evterex/documenti/riepilogo":
			if (!post)
				return pagina("<form id=\"riform\" action=\"/evterex/documenti/riepilogo\" method=\"post\">" + nascosto("azione", "conta") + "</form>");
			return html("<html><frameset rows=\"*\"><frame name=\"count_download\" src=\"/evterex/documenti/conteggio\"></frameset></html>");
		case "/evterex/documenti/conteggio":
			String c = "<div id=\"risultato\">";
			for (String t : tipi(u[1]))
				c += "<div class=\"count\"><b>" + t + "</b> " + documenti(u[1], t).size() + " documenti <a href=\"/evterex/documenti/lista?tipo=" + codifica(t) + "\">Visualizza</a></div>";
			return pagina(c + (tipi(u[1]).isEmpty() ? "Nessun documento" : "") + "</div>");
		case "/evterex/documenti/lista":
			if (!post)
				return pagina("<form id=\"riform\" action=\"/evterex/documenti/lista\" method=\"post\">" + nascosto("tipo", tipo) + "</form>");
			return html("<html><frameset rows=\"*\"><frame name=\"risultato_lista_down\" src=\"/evterex/documenti/elenco?tipo=" + codifica(tipo) + "&amp;prima=0\"></frameset></html>");
		case "/evterex/documenti/elenco":
			List<String[]> docs = documenti(u[1], tipo);
			int prima = Integer.parseInt(par.getOrDefault("prima", "0"));
			String p = "<div id=\"paginazione\">";
			for (int k = 0; k * PAGINA < docs.size(); k++)
				p += "<a href=\"javascript:pagina(" + k * PAGINA + ")\">" + (k + 1) + "</a> ";
			p += "</div><form name=\"formDownload\" action=\"/evterex/documenti/scarica\" method=\"post\">" + nascosto("tipo", tipo) + nascosto("file", "") + nascosto("stringaInquiry", "")
					+ "</form><div id=\"content\">";
			for (String[] d : docs.subList(Math.min(prima, docs.size()), Math.min(prima + PAGINA, docs.size()))) {
				int n = dati.indexOf(d);
				p += "<div id=\"record_dettaglio\"><div class=\"bkgcheckbox\">" + (d[10].isEmpty() ? "" : "<input type=\"checkbox\" id=\"chkFile" + n + "\" value=\"" + d[10] + "\">" + nascosto("inquiry" + n, "INQ" + n))
						+ d[3] + "</div><div id=\"bloccoSxDett\"><b>" + d[4] + "</b><br><b>" + d[5] + "</b><br><b>" + d[6] + "</b></div><div id=\"bloccoCTDett\">Richiesta</div><div id=\"bloccoDxDett\"><b>"
						+ d[7] + "</b><br><b>" + d[8] + "</b><br><b>" + d[9] + "</b></div></div>";
			}
			return pagina(p + "</div><form name=\"form1\" action=\"/evterex/documenti/elenco\" method=\"post\">" + nascosto("tipo", tipo) + nascosto("prima", "" + prima) + "</form>");
		case "/evterex/documenti/scarica":
			for (String[] d : documenti(u[1], null))
				if (("-INQ" + dati.indexOf(d) + "-,").equals(par.get("stringaInquiry")) && !d[10].isEmpty() && d[10].equals(par.get("file")))
					return file(d);
		}
		return nontrovata();
	}

	static Risposta mypage(Sessione se, String[] u, boolean post, String percorso, Map<String, String> par) {
		String home = home(u).substring(MYPAGE.length()), azione = par.get("_1_WAR_prospettiportlet_javax.portlet.action");
		if (percorso.equals("/c/portal/logout")) {
			chiudi(se);
			return pagina("<p>Sessione chiusa</p>");
		}
		if (percorso.equals("/c/portal/layout")) {
			for (String[] d : righe("doc", u[1]))
				if (("" + plid(u)).equals(par.get("p_l_id")) && !d[10].isEmpty() && ("docs/" + u[1] + "/" + d[10]).equals(par.get("_1_WAR_prospettiportlet_path")))
					return file(d);
			return nontrovata();
		}
		if (percorso.equals(home))
			return pagina("<a href=\"" + home + "/saldo\">Saldo</a> <a href=\"" + home + "/i-miei-prospetti\">I miei prospetti</a>");
		if (percorso.equals(home + (u[3].equals("distributore") ? "/consumi" : "/saldo"))) {
			List<String[]> saldi = righe("saldo", u[1]);
			String[] s = saldi.isEmpty() ? new String[] {"saldo", u[1], "", "0", "0", "0"} : saldi.get(0);
			return pagina(voce("TARIFFE", s[3]) + voce("DIRITTI", s[4]) + voce("Saldo ICONTO", s[5]));
		}
		if (!percorso.equals(home + "/i-miei-prospetti"))
			return nontrovata();
		String base = MYPAGE + home + "/i-miei-prospetti?p_auth=" + se.pauth + "&amp;p_p_id=1_WAR_prospettiportlet&amp;_1_WAR_prospettiportlet_javax.portlet.action=";
		if (post) {
			if (!se.pauth.equals(par.get("p_auth")) || !"countAllProspetti".equals(par.get("p_p_resource_id")))
				return json("{\"esito\":\"KO\"}");
			List<String> conti = new ArrayList<>();
			for (String t : tipi(u[1]))
				conti.add("{\"numeroProspetti\":" + documenti(u[1], t).size() + ",\"tipoProspetto\":\"" + codice(t).replace(".", "") + "\"}");
			return json("{\"esito\":\"OK\",\"prospetti\":[" + String.join(",", conti) + "]}");
		}
		if (azione == null) {
			String n = "<ul class=\"nav nav-sidebar-pills\">";
			for (String t : tipi(null))
				n += "<li><a href=\"" + base + codice(t) + "&amp;pagina=1\">" + t + "</a></li>";
			return pagina(n + "</ul>");
		}
		List<String[]> docs = new ArrayList<>();
		for (String t : tipi(null))
			if (codice(t).equals(azione))
				docs = documenti(u[1], t);
		int pag = Integer.parseInt(par.getOrDefault("pagina", "1"));
		String l = "<script>var Liferay={ThemeDisplay:{getPlid: function(){return '" + plid(u) + "'},getUserId: function(){return '0'}}};</script><table class=\"tableProspettiDoc\">";
		for (String[] d : docs.subList(Math.min((pag - 1) * PAGINA, docs.size()), Math.min(pag * PAGINA, docs.size()))) {
			boolean pronto = !d[10].isEmpty() && (d[6].equalsIgnoreCase("Disponibile") || d[6].equalsIgnoreCase("Pronto"));
			l += "<tr class=\"rigaPadri\"><td class=\"span1\"><input type=\"checkbox\"></td><td class=\"span1\">" + d[7] + "</td><td class=\"span1\">" + d[8] + "</td><td class=\"span1\">"
					+ (pronto ? "<a href=\"#\"><img src=\"/pdf.png\" onclick=\"" + scarica(u, d) + "\"></a>" : "") + "</td><td class=\"span1\"><span class=\"hidden-phone hidden-tablet\">" + d[6] + " - "
					+ d[9] + " giorni</span><span class=\"visible-phone\">" + d[6] + "</span></td><td class=\"span1 visible-phone\">" + d[7] + "</td><td class=\"span1 visible-tablet\">" + d[7]
					+ "</td><td class=\"span1\">PDF</td><td class=\"span2\">" + d[3] + "</td><td class=\"span2\">" + d[5] + "</td><td class=\"span2\">" + d[4] + "</td></tr>";
			for (String[] f : righe("doc", u[1]))
				if (campo(f, 12).equals(d[7]))
					l += "<tr class=\"figlio_" + d[7] + "\"><td><b>" + f[4] + "</b></td><td><a href=\"#\" onclick=\"" + scarica(u, f) + "\">Scarica</a></td></tr>";
		}
		return pagina(l + "</table><div id=\"_1_WAR_prospettiportlet_EBRPageIteratorBottom\"><a href=\""
				+ (pag * PAGINA < docs.size() ? base + azione + "&amp;pagina=" + (pag + 1) : "javascript:;") + "\">Successivo</a></div>");
	}

	static String voce(String testo, String centesimi) {
		return "<div class=\"contentVociSaldo\"><span class=\"saldoTesto\">" + testo + "</span> <span class=\"saldoCifra\">" + importo(centesimi) + " &euro;</span></div>";
	}

	static int plid(String[] u) {
		return 10000 + Math.abs(u[1].hashCode() % 90000);
	}

	static String scarica(String[] u, String[] d) {
		int n = dati.indexOf(d);
		return "callDownloadUrl('docs/" + u[1] + "/" + d[10] + "#" + n + "#0#INQ" + n + "#" + n + "')";
	}

	/* Estratto conto: i movimenti del file dati, per anno e mese. */
	static Risposta disp(Sessione se, String[] u, Map<String, String> par) {
		String contesto = par.getOrDefault("Context", ""), anno = par.getOrDefault("anno", ""), mese = par.getOrDefault("mese", "");
		switch (contesto) {
		case "inizio":
			return html("<html><frameset cols=\"25%,*\"><frame name=\"sinistra\" src=\"ConsumiDispServlet?Context=menu\"><frame name=\"destra\" src=\"ConsumiDispServlet?Context=vuoto\"></frameset></html>");
		case "menu":
			return pagina(form("goplafond", "ConsumiDispServlet", "plafond") + form("goversamenti", "ConsumiDispServlet", "versamenti") + form("goconsumi", "ConsumiDispServlet", "consumiacc")
					+ form("goconsumiidp", "ConsumiIdpServlet", "consumiacc"));
		case "plafond":
			if (mese.isEmpty())
				return annuale(u, Integer.parseInt(anno));
			long[] somme = new long[4];
			String[] link = {"Versamenti", "Consumi"};
			for (String[] v : movimenti("versamento", u, anno, mese)) {
				somme[0] += Long.parseLong(v[4]);
				somme[1] += Long.parseLong(v[5]);
				link[0] = "<a href=\"javascript:apriWindow('versamenti','" + anno + "','" + mese + "')\">Versamenti</a>";
			}
			for (String[] v : movimenti("consumo", u, anno, mese))
				if (!campo(v, 7).equals("I")) {
					somme[2] += Long.parseLong(v[5]);
					somme[3] += Long.parseLong(v[6]);
					link[1] = "<a href=\"javascript:apriWindow('consumiacc','" + anno + "','" + mese + "')\">Consumi</a>";
				}
			if (!link[0].contains("<a") && !link[1].contains("<a"))
				return pagina("<table><tr><td>Nessun movimento nel mese</td></tr></table>");
			return pagina("<table><tr><td><div id=\"rigaRisultatoV\">" + link[0] + "</div></td><td><div id=\"rigaCifreV1\">" + importo("" + somme[0]) + "</div></td><td><div id=\"rigaCifreV2\">"
					+ importo("" + somme[1]) + "</div></td></tr><tr><td><div id=\"rigaRisultatoC\">" + link[1] + "</div></td><td><div id=\"rigaCifreC1\">" + importo("" + somme[2])
					+ "</div></td><td><div id=\"rigaCifreC2\">" + importo("" + somme[3]) + "</div></td></tr><tr><td><div id=\"titoloColonneEC\">Saldo del mese</div></td><td><div id=\"titolosubColonneEM1\">"
					+ importo("" + (somme[0] - somme[2])) + "</div></td><td><div id=\"titolosubColonneEM2\">" + importo("" + (somme[1] - somme[3])) + "</div></td></tr></table>");
		case "versamenti":
			List<String[]> vs = movimenti("versamento", u, anno, mese);
			int pag = Integer.parseInt(par.getOrDefault("pagina", "1"));
			if (vs.isEmpty())
				return pagina("<p>Nessun versamento</p>");
			String t = "<table>";
			for (int k = (pag - 1) * PAGINA; k < Math.min(pag * PAGINA, vs.size()); k++)
				t += "<tr><td><div id=\"rigaRisultato\">" + (k + 1) + "</div></td><td><div id=\"rigaRisultato\">" + vs.get(k)[3] + "</div></td><td><div id=\"rigaRisultato\">" + vs.get(k)[2]
						+ "</div></td><td><div id=\"rigaCifre\">" + importo(vs.get(k)[4]) + "</div></td><td><div id=\"rigaCifre\">" + importo(vs.get(k)[5]) + "</div></td></tr>";
			t += "</table>";
			if (pag * PAGINA < vs.size())
				t += "<table><tr><td><a href=\"ConsumiDispServlet?Context=versamenti&amp;anno=" + anno + "&amp;mese=" + mese + "&amp;pagina=" + (pag + 1) + "\"><img src=\"images/forward.gif\"></a></td></tr></table>";
			return pagina(t);
		case "consumiacc":
			return consumi(se, u, u[1].equalsIgnoreCase(par.get("utente")), false, par.get("dal"), par.get("al"));
		case "dwconsumiacc":
			Risposta r = new Risposta();
			r.tipo = "text/x-comma-separated-values";
			r.corpo = ("UTENTE;ANNO;MESE;DATA;GIORNO;SERVIZIO;C6;C7;C8;C9;DETTAGLIO;C11;ACCOUNT;DATA_OPERAZIONE;C14;CANALE;C16;PRATICA;TARIFFA;DIRITTI;DIVISA\r\n"
					+ String.join("\r\n", se.csv)).getBytes(ISO);
			return r;
		}
		return pagina("");
	}

	static Risposta annuale(String[] u, int anno) {
		long[] v = new long[13], c = new long[13];
		boolean[] mesi = new boolean[13];
		int nv = 0, nc = 0;
		for (String[] m : righe("versamento", u[1]))
			if (data(m[2]).getYear() == anno) {
				int mese = data(m[2]).getMonthValue();
				v[mese] += Long.parseLong(m[4]) + Long.parseLong(m[5]);
				mesi[mese] = true;
				nv++;
			}
		for (String[] m : righe("consumo", u[1]))
			if (data(m[2]).getYear() == anno) {
				int mese = data(m[2]).getMonthValue();
				c[mese] += Long.parseLong(m[5]) + Long.parseLong(m[6]);
				mesi[mese] = true;
				nc++;
			}
		String t = "<table><tr><td><div id=\"valoreParametriE\">Movimenti dell'anno</div></td><td><div id=\"valoreParametriE1\">" + nv + "</div></td><td><div id=\"valoreParametriE2\">" + nc + "</div></td></tr>";
		for (int m = 1; m <= 12; m++) {
			if (mesi[m])
				t += "<tr><td><div id=\"rigaRisultato\">" + java.time.Month.of(m).getDisplayName(TextStyle.FULL, Locale.ITALY) + "</div></td><td><div id=\"rigaCifre\">" + importo("" + v[m])
						+ "</div></td><td><div id=\"rigaCifre\">" + importo("" + c[m]) + "</div></td></tr>";
			v[0] += v[m];
			c[0] += c[m];
		}
		return pagina(t + "<tr><td><div id=\"etichetteTotali\">Totale anno</div></td><td><div id=\"titoloColonneCenter\">" + importo("" + v[0]) + "</div></td><td><div id=\"titoloColonneCenter\">"
				+ importo("" + c[0]) + "</div></td></tr></table>");
	}

	/* Consumi ICONTO: la scelta dell'utente, poi la pagina dei consumi come per l'account. */
	static Risposta iconto(Sessione se, String[] u, Map<String, String> par) {
		switch (par.getOrDefault("Context", "")) {
		case "consumiacc":
			se.dal = par.get("dal");
			se.al = par.get("al");
			return html("<html><frameset rows=\"60,*\"><frame name=\"selettoreUserid\" src=\"ConsumiIdpServlet?Context=selettore\"><frame name=\"elenco\" src=\"ConsumiIdpServlet?Context=vuoto\"></frameset></html>");
		case "selettore":
			return pagina("<form name=\"listaUserid\" action=\"ConsumiIdpServlet\" method=\"get\">" + nascosto("Context", "consumiidp") + "<select id=\"utente\" name=\"utente\"><option value=\"tutti\">Tutti</option><option value=\""
					+ u[1] + "\">" + u[1] + "</option></select></form>");
		case "consumiidp":
			return consumi(se, u, "tutti".equals(par.get("utente")) || u[1].equalsIgnoreCase(par.get("utente")), true, se.dal, se.al);
		}
		return pagina("");
	}

	/* La ricerca dei consumi: le righe vanno nel CSV che la sessione scarica dopo. */
	static Risposta consumi(Sessione se, String[] u, boolean utente, boolean iconto, String dal, String al) {
		se.csv.clear();
		int n = 0;
		for (String[] c : righe("consumo", u[1])) {
			n++;
			if (utente && dal != null && al != null && campo(c, 7).equals("I") == iconto && !data(c[2]).isBefore(data(dal)) && !data(c[2]).isAfter(data(al)))
				se.csv.add(String.join(";", u[1], c[2].substring(6), c[2].substring(3, 5), c[2], c[2].substring(0, 2), c[3], "", "", "", "", c[4], "", u[1], c[2], "", iconto ? "ICONTO" : "ACCOUNT", "",
						"PRATICA " + n, "-" + importo(c[5]), "-" + importo(c[6]), "EUR"));
		}
		return pagina("<p>Consumi dal " + dal + " al " + al + ": " + se.csv.size() + "</p><a href=\"/disp/servlet/ConsumiDispServlet?Context=dwconsumiacc&nFile=Consumi&mod=csv\">Scarica CSV</a>");
	}

	static List<String[]> movimenti(String tipo, String[] u, String anno, String mese) {
		List<String[]> ritorno = new ArrayList<>();
		for (String[] m : righe(tipo, u[1]))
			if (m[2].endsWith("/" + mese + "/" + anno))
				ritorno.add(m);
		return ritorno;
	}

	static String form(String nome, String servlet, String contesto) {
		return "<form name=\"" + nome + "\" action=\"" + servlet + "\" method=\"post\">" + nascosto("Context", contesto) + "</form>";
	}

	static List<String[]> righe(String tipo, String utente) {
		List<String[]> ritorno = new ArrayList<>();
		for (String[] r : dati)
			if (r[0].equals(tipo) && (utente == null || r[1].equalsIgnoreCase(utente)))
				ritorno.add(r);
		return ritorno;
	}

	/* I documenti principali dell'utente (non i figli), di un tipo o di tutti. */
	static List<String[]> documenti(String utente, String tipo) {
		List<String[]> ritorno = new ArrayList<>();
		for (String[] d : righe("doc", utente))
			if (campo(d, 12).isEmpty() && (tipo == null || d[2].equals(tipo)))
				ritorno.add(d);
		return ritorno;
	}

	static Set<String> tipi(String utente) {
		Set<String> ritorno = new LinkedHashSet<>();
		for (String[] d : documenti(utente, null))
			ritorno.add(d[2]);
		return ritorno;
	}

	static String codice(String tipo) {
		return "prospetti.imprese." + tipo.split("[^A-Za-z]")[0].toLowerCase();
	}

	static String campo(String[] r, int i) {
		return i < r.length ? r[i] : "";
	}

	static LocalDate data(String s) {
		return LocalDate.parse(s, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	/* Centesimi scritti come il portale: 123456 -> 1.234,56 */
	static String importo(String centesimi) {
		return String.format(Locale.ITALY, "%,.2f", Long.parseLong(centesimi) / 100.0);
	}

	static String codifica(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String nascosto(String nome, String valore) {
		return "<input type=\"hidden\" name=\"" + nome + "\" value=\"" + valore + "\">";
	}

	static Risposta html(String testo) {
		Risposta r = new Risposta();
		r.corpo = testo.getBytes(ISO);
		return r;
	}

	static Risposta pagina(String corpo) {
		return html("<html><head><title>Portale</title></head><body>" + corpo + "</body></html>");
	}

	static Risposta json(String testo) {
		Risposta r = html(testo);
		r.tipo = "application/json";
		return r;
	}

	static Risposta file(String[] d) {
		Risposta r = html(d[11]);
		r.tipo = "application/pdf";
		r.intestazioni = "Content-Disposition: attachment; filename=\"" + d[10] + "\"\r\n";
		return r;
	}

	static Risposta rinvio(String dove) {
		Risposta r = pagina("<a href=\"" + dove + "\">Continua</a>");
		r.codice = 302;
		r.intestazioni = "Location: " + dove + "\r\n";
		return r;
	}

	static Risposta nontrovata() {
		Risposta r = pagina("<p>Pagina non trovata</p>");
		r.codice = 404;
		return r;
	}
}
