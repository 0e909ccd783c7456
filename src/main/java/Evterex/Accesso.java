/*
 * Logs the user in, storing in EvterexUrl the URLs that later requests need, and logs out.
 * autentica posts the login page's hidden fields together with user and password, treats the
 * mnseConnectionId cookie as success, and retries once if an earlier session is still open. A
 * MyPage login then makes the MyPage URLs absolute, while any other login reads the menu, content
 * and logout URLs from the framed main page. Both methods use the RigaComando connector, whose
 * field s holds the last parsed page, and autentica must run before logout.
 */
package Evterex;

import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.TsException;

/**
 *
 *         la procedura di accesso si articola in 3 sezioni; <br>
 *         1)accesso pagina di autenticazione e recupero dei campi della form <br>
 *         2)invio form con userid e password; <br>
 *         3) accesso principale.
 */
public class Accesso {

	@SuppressWarnings("unchecked")
	public static void logout() throws Throwable {
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();

		rc.settalabel("Logout");

		rc.videolog("Disconnessione in corso");

		// The MyPage flag is set only by autentica, and logoutpage is filled only on its
		// frame-page path, so each branch uses a URL from a different login path.
		if ( RigaComando.isMypage() )
			co.generaget(EvterexUrl.mypagelogout);
		else
			co.generaget(EvterexUrl.logoutpage);
		
		co.spegni();
	}

	@SuppressWarnings("unchecked")
	public static void autentica() throws Throwable {
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();

		rc.settalabel("Autenticazione");

		rc.videolog("Autenticazione in corso...");

		co.generaget(EvterexUrl.mypagelogin);

		// Allows a single retry: it is set when the failed reply carries a logoutId input, and a
		// second failure then throws AUTH_FAIL.
		boolean rientro = false;
		ElementAttr ea = new ElementAttr(co.s, EvterexUrl.formauth2);
		while (true) {
			// On a retry ea points at the form of the failed reply, so that page's hidden fields
			// are sent, not the first page's.
			List<Element> hiddens = ElementUty.getallelements(ea.getelement(), "input", "type", "hidden");

			FormEntity fe = new FormEntity();

			/*
			 * procedo con il solo recupero dei campi di tipo hidden
			 */
			for (Element hidden : hiddens) {

				// ea is reused as a cursor over the inputs, which is why it is rebuilt from the
				// reply page before a retry.
				ea.setelement(hidden);

				// input senza name o value vengono scartati
				if (ea.getattributo("name") != null && ea.getattributo("value") != null)
					fe.addnvps(ea.getattributo("name"), ea.getattributo("value"));
			}

			fe.addnvps("userid", RigaComando.getUser());
			fe.addnvps("password", RigaComando.getPasswd());

			co.generapost(EvterexUrl.auth2, fe.generaentity());

			if (co.trovacookie("mnseConnectionId"))
				// Procedo
				break;
			else if (rientro)
				throw new TsException(TsException.eErrori.AUTH_FAIL);
			else {
				ea = new ElementAttr(co.s, EvterexUrl.formauth2);
				if (ElementUty.containelement(ea.getelement(), "input", "name", "logoutId"))
				{
					rc.videolog("Rilevata sessione attiva. Disconnetto precedente sessione.");
					rientro = true;
				} else
					throw new TsException(TsException.eErrori.AUTH_FAIL);
			}
		}

		rc.videolog("Autenticazione Completata.");

		/*
		 * Login alternativo dalla mypage con le stesse credenziali:
		 * in tal caso gli url della mypage vengono resi assoluti
		 */
		if (
				co.targethost.toURI().equalsIgnoreCase(EvterexUrl.mypagebase)
		)
		{
			// The static fields are prefixed with co.referer in place, which turns the relative
			// MyPage paths into absolute ones.
			EvterexUrl.mypagesaldo = co.referer + EvterexUrl.mypagesaldo;
			EvterexUrl.myurldocuments = co.referer + EvterexUrl.myurldocuments;
			rc.videolog("Utenza MyPage.");
			RigaComando.getInstance().setMypage(true);
			
			if (
					co.referer.endsWith("/distributori")
			)
			{
				// For a referer ending in /distributori, the balance URL is replaced outright with
				// the referer plus /consumi, discarding the prefix just built.
				EvterexUrl.mypagesaldo = co.referer + "/consumi";
			}
			// Returns before the frame checks, so urlmenu, urlcontent and logoutpage stay unset
			// for MyPage users.
			return;
		}

		// Scorro i frame per recuperare gli url di menu, contenuto e logout
		rc.settalabel("Controllo menu");
		rc.videolog("Controllo frame");
		List<Element> html = co.s.getAllElements("html");

		// A secret-question form is skipped by posting an empty entity to auth and then re-reading
		// the html element of the reply.
		if (!html.isEmpty() && ElementUty.containelement(html.get(0), "form", "id", EvterexUrl.formdomandasegreta)) {
			rc.videolog("Rilevata richiesta domanda segreta. Ignoro !!!");
			co.generapost(EvterexUrl.auth, new FormEntity().generaentity());

			html = co.s.getAllElements("html");
		}

		if (html.isEmpty()) {

			TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			e.setMessage(e.getMessage() + " (Tag HTML pagina principale)");
			throw e;
		}

		String[] controlli = {EvterexUrl.framemenu, EvterexUrl.framecontent};

		for (String controllo : controlli)
			if (!ElementUty.containelement(html.get(0), "frame", "name", controllo)) {
				TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
				e.setMessage(e.getMessage() + " (" + controllo + ")");
				throw e;
			} else
				rc.videolog("Elemento: " + controllo + " rilevato");

		rc.videolog("Recupero attributo src frame menu per recupero logout");

		Element menu = ElementUty.getelement(html.get(0), "frame", "name", EvterexUrl.framemenu);

		ea.setelement(menu);
		String src = ea.getattributo("src");
		if (src == null) {
			TsException e = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
			e.setMessage(e.getMessage() + " (Elemento: " + EvterexUrl.framemenu + " - Attributo: src)");
			throw e;
		}

		// Frame src values are resolved against the connector's current page by
		// normalizzarichiesta.
		EvterexUrl.urlmenu = ElementUty.normalizzarichiesta(co, src);

		rc.videolog("Recupero attributo src frame content per contenuto");

		menu = ElementUty.getelement(html.get(0), "frame", "name", EvterexUrl.framecontent);

		ea.setelement(menu);
		src = ea.getattributo("src");
		if (src == null) {
			TsException e = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
			e.setMessage(e.getMessage() + " (Elemento: " + EvterexUrl.framecontent + " - Attributo: src)");
			throw e;
		}

		EvterexUrl.urlcontent = ElementUty.normalizzarichiesta(co, src);

		// After this GET, co.s holds the menu frame page, which Documenti.recuperaurlsdocumenti
		// reads without fetching it again.
		co.generaget(EvterexUrl.urlmenu);

		ea = new ElementAttr(co.s, EvterexUrl.formesci);
		String action = ea.getattributo("action");

		if (action == null) {
			TsException e = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
			e.setMessage(e.getMessage() + " (Elemento: " + EvterexUrl.formesci + " - Attributo: action)");
			throw e;
		}

		// The exit form's action becomes the URL that logout requests for non-MyPage users.
		EvterexUrl.logoutpage = ElementUty.normalizzarichiesta(co, action);

		rc.settalabel("");

		rc.videolog("Controllo frame completato");
	}
}
