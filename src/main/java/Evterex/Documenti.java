/*
 * Builds the list of document categories, with counts and links, for the logged-in user; each row
 * is a TreeMap with the keys descrizione, elementi and href. conta sends MyPage users to
 * contamypage, which reads p_auth from the sidebar links, posts a resource request, reshapes the
 * JSON list of counts into a map, and matches menu links to document types. Other users go through
 * a summary form and frame whose rows are scraped for counts. For those users
 * recuperaurlsdocumenti must run first: it reads the menu frame left in co.s by Accesso.autentica
 * and fills EvterexUrl.mapurldocumenti, which conta requires.
 */
package Evterex;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.TextExtractor;

import uty.Connettore;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.TsException;

public class Documenti {

	/*
	 * Conteggio documenti per le utenze MyPage
	 */
	public static List < TreeMap < String, String > > contamypage()
		throws Throwable {
		// Rows come out in the iteration order of the link-to-type map built below, and each row
		// gets its count from the parsed JSON map.
		List < TreeMap < String, String > > ritorno = new ArrayList < TreeMap < String, String > > ();
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();

		rc.settalabel("Recupero numero documenti");

		co.generaget(EvterexUrl.myurldocuments);
		
		// The sidebar lists are read twice, first for p_auth and again for matching links to
		// document types, so they must exist.
		List < Element > uls = co.s.getAllElementsByClass("nav-sidebar-pills");
		if (uls == null || uls.isEmpty()) {
			TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage() + " ( ByClass nav-sidebar-pills )");
			throw err;
		}
		
		// Stays empty if no link carries the parameter; because only the parameter loop breaks,
		// the last link that has p_auth wins.
		String p_auth = "";
		
		// recupero il parametro p_auth dai link del menu
		for (Element ul : uls){
			List < Element > as = ul.getAllElements("a");
			for (Element a : as) {

				ElementAttr ah = new ElementAttr (a);

				String url = ah.getattributo("href");

				// For href "x?a=1&p_auth=K&b=2" the pieces are a=1, p_auth=K and b=2, giving
				// p_auth K; with no '?' the index is -1 + 1 = 0, so the whole href is split.
				String[] url_params = url.substring( url.indexOf('?') + 1 ).split("\\&");
				for ( String s : url_params ){
					if ( s.contains("p_auth=") ){
						p_auth = s.split("=")[1];
						break;
					}
				}				
			}
		}
		
		/*
		 * Parametri della richiesta:
		 * 
		 * - p_auth=alfanumerico - p_p_id=2_WAR_prospettiportlet
		 * - p_p_lifecycle=2 - p_p_state=normal - p_p_mode=view -
		 * p_p_resource_id=countAllProspetti - p_p_cacheability=cacheLevelPage
		 * - p_p_col_id=column-1 - p_p_col_count=1
		 */
		
		rc.settalabel("XHR request numero documenti");
		
		// The request goes to the same documents URL, with the resource parameters listed above
		// sent as form fields.
		FormEntity fe = new FormEntity();
		fe.setUrl( EvterexUrl.myurldocuments );
		fe.addnvps("p_auth", p_auth);
		fe.addnvps("p_p_id", "2_WAR_prospettiportlet");
		fe.addnvps("p_p_lifecycle", "2");
		fe.addnvps("p_p_state", "normal");
		fe.addnvps("p_p_mode", "view");
		fe.addnvps("p_p_resource_id", "countAllProspetti");
		fe.addnvps("p_p_cacheability", "cacheLevelPage");
		fe.addnvps("p_p_col_id", "column-1");
		fe.addnvps("p_p_col_count", "1");		
		co.generapost( fe.getUrl() , fe.generaentity() );
		
		// The Gson TypeToken captures the generic Map<String,Integer> type that fromJson needs.
		Type type = new TypeToken< Map < String , Integer > >() {}.getType();
		Map < String, Integer > MappaValori = null;
		
		try {
			
			String co_s_json = co.s.toString();
			
			/*
			 * La risposta è una lista di oggetti
			 * {"numeroProspetti":n,"tipoProspetto":"tipo"}:
			 * estraggo il contenuto tra le quadre e separo gli oggetti
			 */
			String[] co_s_json_inner_list =
					co_s_json.replaceAll(".+\\[(.*)\\].+","$1")
						.split("\\},\\{");
			
			// Ricostruisco una mappa { "tipo": n, ... }
			String adapted_co_s_json = "{";
			
			// Each piece such as "numeroProspetti":3,"tipoProspetto":"prospetti" loses its braces
			// and becomes "prospetti": 3, and every piece is followed by a comma.
			for ( String s : co_s_json_inner_list ){
				
				s = s
						.replaceAll("\\{", "")
						.replaceAll("\\}", "");
				s = s
						.replaceAll("\"numeroProspetti\":(\\d+),\"tipoProspetto\":(\".+\")" , "$2: $1" );				
				adapted_co_s_json += s + ",";		
			}
			
			// With two pieces the text becomes {"prospetti": 3,"serviziy": 1} once the trailing
			// comma is dropped; an empty list gives {, which becomes {} and parses to an empty
			// map.
			if ( adapted_co_s_json.endsWith(",") )
				adapted_co_s_json = adapted_co_s_json.substring(0, adapted_co_s_json.length()-1); 
			adapted_co_s_json += "}";
			
			// Adeguo le chiavi al formato usato negli url del menu
			adapted_co_s_json = adapted_co_s_json.replaceAll("prospetti", "prospetti.");
			// Key rewrite trace: "prospettiimpresex" becomes "prospetti.impresex" and then
			// "prospetti.imprese.x", and "serviziy" becomes "servizi.y"; a bare "prospetti"
			// becomes "prospetti." and the next step removes the dot before the closing quote.
			adapted_co_s_json = adapted_co_s_json.replaceAll( "\\.imprese" , ".imprese.");
			adapted_co_s_json = adapted_co_s_json.replaceAll( "servizi" , "servizi.");
			adapted_co_s_json = adapted_co_s_json.replaceAll( "\\.\"" , "\"");

			// Any failure in this block, whether in the regex steps or in Gson, is printed and
			// rethrown as JSON_PARSE.
			MappaValori = new Gson().fromJson( adapted_co_s_json , type);
			
		} catch (Throwable t) {

			t.printStackTrace();

			throw new TsException(TsException.eErrori.JSON_PARSE);

		}

		for ( Map.Entry < String, Integer > entry : MappaValori.entrySet() ){
			// The parsed keys are added to the static type list that the link matching below
			// relies on.
			EvterexUrl.mydoctype.add( entry.getKey() );						
		}
		
		/*
		 * Associo ad ogni link del menu il tipo di documento
		 */
		
		Map < Element, String > nelementim = new TreeMap < Element, String > ();

		// A link is matched to the first type whose text appears in its href as
		// portlet.action=<type> followed by '&'; links that match no type are left out.
		for (Element ul : uls){
			List < Element > as = ul.getAllElements("a");
			for (Element a : as) {

				ElementAttr ah = new ElementAttr (a);

				String url = ah.getattributo("href");

				/*
				 * Scorro l'elenco dei tipi ricavato al passaggio precedente
				 * per vedere se l'url vi fa riferimento
				 */
				for (String dt : EvterexUrl.mydoctype)
					if (url.contains("portlet.action=" + dt + "&")) {
						nelementim.put(a, dt);
						break;
					}
			}
		}
		
		String descrizione = null, nelementi = null, href = null;
		for (Map.Entry < Element, String > entry : nelementim.entrySet()) {

			descrizione = entry.getKey().getTextExtractor().toString().trim();
			href = entry.getKey().getAttributeValue("href");
			nelementi = MappaValori.get( entry.getValue() ).toString();

			TreeMap < String, String > riferimenti = new TreeMap < String, String > ();

			// Both parts are padded to 64 columns, so a link text "Summary" with type "prospetti"
			// gives "Summary" padded to 64 characters followed by "prospetti" padded to 64.
			riferimenti.put("descrizione", String.format("%-64s%-64s",
				descrizione, entry.getValue()));
			riferimenti.put("elementi", nelementi);
			// The href is resolved against the connector's current page, as in the other rows.
			riferimenti.put("href", ElementUty.normalizzarichiesta(co, href));

			ritorno.add(riferimenti);

		}

		return ritorno;
	}
	
	/*
	 * Restituisce una lista di treemap, ognuna con 3 voci: la descrizione
	 * della voce, il numero di elementi e il riferimento href
	 */
	public static List < TreeMap < String, String > > conta() throws Throwable {
		
		// MyPage users take a separate path, so nothing below runs for them.
		if ( RigaComando.isMypage() )
			return contamypage();
		
		List < TreeMap < String, String > > ritorno = new ArrayList < TreeMap < String, String > > ();
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();

		rc.settalabel("Recupero numero documenti");
		
		// The summary URL is put in the map only by recuperaurlsdocumenti, so that method must
		// have run on this connection.
		if (!EvterexUrl.mapurldocumenti.containsKey(EvterexUrl.patterndocriepilogo)) {
			TsException e = new TsException(TsException.eErrori.NO_MAP_URL);
			e.setMessage(e.getMessage(), EvterexUrl.patterndocriepilogo);
			throw e;
		}

		co.generaget(EvterexUrl.mapurldocumenti.get(EvterexUrl.patterndocriepilogo));
		
		// Each request's parsed page source is printed to standard output for tracing.
		System.out.println("Sorgente HTML Documenti.conta " + "patterndocriepilogo: " + co.s );
		
		ElementAttr ea = new ElementAttr(co.s,
			EvterexUrl.patternidformriepilogo);

		String action = null;

		if ((action = ea.getattributo("action")) == null) {
			TsException err = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
			err.setMessage(err.getMessage(), " (Form: riform Attributo : action)");
			throw err;
		}

		FormEntity fe = new FormEntity();

		String name = null, value = null;

		// Only hidden inputs that have both a value and a name are copied into the form that is
		// resent to its action.
		for (Element e : ElementUty.getallelements(ea.getelement(), "input",
			"type", "hidden")) {

			ea.setelement(e, "");

			if ((value = ea.getattributo("value")) != null
				&& (name = ea.getattributo("name")) != null)
				fe.addnvps(name, value);

		}
		
		co.generapost(ElementUty.normalizzarichiesta(co, action), fe.generaentity());

		System.out.println("Sorgente HTML Documenti.conta " + "post fe.generaentity(): " + co.s );
		
		// The reply must contain the summary frame, and the frame's src is then fetched to reach
		// the page that holds the counts.
		Element e = ElementUty.getelement(co.s, "frame", "name",
			EvterexUrl.patternframeriepilogo);

		if (e == null) {
			TsException err = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage() + " (" + EvterexUrl.patternframeriepilogo + ")");
			throw err;
		}

		ea.setelement(e, EvterexUrl.patternframeriepilogo);

		action = null;

		if ((action = ea.getattributo("src")) == null) {
			TsException err = new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
			err.setMessage(err.getMessage(), " (Frame: count_download Attributo : src)");
			throw err;
		}

		co.generaget(ElementUty.normalizzarichiesta(co, action));
		
		System.out.println("Sorgente HTML Documenti.conta " + "post action: " + co.s );

		ea = new ElementAttr(co.s, EvterexUrl.patterndivriepilogo);

		// This anchor list only tests whether the summary block holds any link; the rows are then
		// taken by class.
		List < Element > elementi = ElementUty.getallelements(ea.getelement(),
			"a", "href", null);

		if (elementi.isEmpty()) {
			
			// nessun documento: lista vuota senza errore
			return ritorno;
		}
		
		elementi = ea.getelement().getAllElementsByClass(EvterexUrl.patternclassriepilogo);
		
		String descrizione = null, nelementi = null, href = null;
		Element desc = null;
		
		for ( Element conta : elementi ) {
			
			// Rows without a bold element have no description and are skipped.
			if ((desc = conta.getFirstElement("b")) == null)
				continue;
			
			descrizione = desc.getTextExtractor().toString();
			
			// testo dell'elemento escluse ancore e grassetti: contiene il numero
			TextExtractor te = new TextExtractor(conta) {
				@Override
				public boolean excludeElement(StartTag startTag) {
					String name = startTag.getElement().getName();
					return (name.equalsIgnoreCase("a") || name.equalsIgnoreCase("b"));
				}
			};
			
			// ea is pointed at the row's first anchor with an href to read the document link.
			ea.setelement(
				ElementUty.getelement(conta, "a" ,"href", null)
				, "");
			
			href = ea.getattributo("href");
			
			// Every non-digit is removed, so a remaining text " (12 documents)" yields "12".
			nelementi = te.toString().replaceAll("\\D+", "");

			TreeMap < String, String > riferimenti = new TreeMap < String, String > ();

			riferimenti.put("descrizione", descrizione);
			riferimenti.put("elementi", nelementi);
			riferimenti.put("href", ElementUty.normalizzarichiesta(co, href));

			ritorno.add(riferimenti);
			
		}

		return ritorno;
	}

	public static void recuperaurlsdocumenti() throws Throwable {

		// MyPage users get their document URLs during login, so nothing is collected here.
		if ( RigaComando.isMypage() )
			return;
		
		RigaComando rc = RigaComando.getInstance();
		Connettore co = RigaComando.getCo();

		rc.settalabel("Recupero Urls");

		rc.videolog("Recupero Urls documenti...");
		
		System.out.println("Sorgente HTML recuperaurlsdocumenti: " + co.s );
		
		/*
		 * A questo punto ho bisogno del frame menu che é già in memoria
		 */

		ElementAttr ea = new ElementAttr(co.s, EvterexUrl.iddivdocumenti);

		Element e = null;

		// Inside the documents block, the menu anchor is found by its title, and its name
		// attribute plus patternulsfx identifies the submenu.
		if ((e = ElementUty.getelement(ea.getelement(), "a", "title",
			EvterexUrl.patternadocumenti)) == null) {
			TsException err = new TsException(
				TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()
				+ " (Voce Menù documenti non rilevata)");
			throw err;
		}

		ea.setelement(e, EvterexUrl.patternadocumenti);

		String nomeelemento = "";

		if ((nomeelemento = e.getAttributeValue("name")) == null) {
			TsException err = new TsException(
				TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()
				+ " (Voce Menù documenti non rilevata)");
			throw err;
		}

		ea = new ElementAttr(co.s, nomeelemento + EvterexUrl.patternulsfx);

		List < Element > as = ElementUty.getallelements(ea.getelement(), "a",
			"href", null);

		if (as.isEmpty()) {
			TsException err = new TsException(
				TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()
				+ " (Voci di sottomenù documenti non rilevate)");
			throw err;
		}

		String content = null, chiave = null;

		// Each submenu link's text, lower-cased and trimmed, is tested against the seven patterns
		// in the order shown; the first suffix that matches gives the key, and links that match
		// none are skipped.
		for (Element a : as) {

			content = a.getTextExtractor().toString().toLowerCase().trim();

			if (content.endsWith(EvterexUrl.patterndocriepilogo))
				chiave = EvterexUrl.patterndocriepilogo;
			else if (content.endsWith(EvterexUrl.patterndocviblat))
				chiave = EvterexUrl.patterndocviblat;
			else if (content.endsWith(EvterexUrl.patterndoccert))
				chiave = EvterexUrl.patterndoccert;
			else if (content.endsWith(EvterexUrl.patterndocribuild))
				chiave = EvterexUrl.patterndocribuild;
			else if (content.endsWith(EvterexUrl.patterndocrimap))
				chiave = EvterexUrl.patterndocrimap;
			else if (content.endsWith(EvterexUrl.patterndocaltri))
				chiave = EvterexUrl.patterndocaltri;
			else if (content.endsWith(EvterexUrl.patterndocregeu))
				chiave = EvterexUrl.patterndocregeu;
			else
				continue;

			ea.setelement(a, chiave);

			// A later link with the same key overwrites the URL stored by an earlier one.
			EvterexUrl.mapurldocumenti.put(chiave,
				ElementUty.normalizzarichiesta(co, ea.getattributo("href")));
		}

		// Fails only if the map holds no key at all; a menu that yields just some categories still
		// passes, and conta then checks for the summary key itself.
		if (EvterexUrl.mapurldocumenti.isEmpty()) {
			TsException err = new TsException(
				TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()
				+ " (Riferimenti alle voci di menù non rilevate)");
			throw err;
		}

		rc.settalabel("");
	}

}
