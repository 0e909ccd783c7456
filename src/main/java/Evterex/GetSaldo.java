/*
 * Reads the account balances (tariff, rights and ICONTO) from the site after login and returns
 * them as one record of three signed amounts, each made of 8 digits plus a sign. main runs a fixed
 * order: autentica, recuperaurlsdatipersonali, recuperasaldo, logout, and then writes the record
 * out. recuperaurlsdatipersonali walks the personal-data menu and stores the saldo, statement and
 * invoice-archive URLs in EvterexUrl.mapurldatipersonali, which recuperasaldo needs before it can
 * load the saldo page. When RigaComando.isMypage() is true, URL discovery is skipped and
 * recuperasaldomypage reads the amounts straight from the saldo page.
 */
package Evterex;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.Datainout;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.Gerrori;
import uty.TsException;

public class GetSaldo {
	
	/**
	 * Loads the saldo page and pairs each saldoTesto label with the saldoCifra value at the same
	 * index. Unknown labels and values that do not parse are ignored, and an amount that is not
	 * found stays 0. The result has the same layout as recuperasaldo's.
	 */
	public static String recuperasaldomypage() throws Throwable {
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("Recupero Saldo");
		rc.videolog("Recupero saldo in corso (MyEvterex) ...");
		
		co.generaget(EvterexUrl.mypagesaldo);
		List<Element> vocisaldo=co.s.getAllElementsByClass(EvterexUrl.myvocisaldoclass);
		// No container means the page is not the expected one, so the run fails instead of
		// returning zeros.
		if (vocisaldo==null || vocisaldo.isEmpty()) throw new TsException(TsException.eErrori.NO_FIELD_SALDO_FOUND);
		int tariffa=0;
		int diritti=0;
		int icontosaldo=0;
		List<Element> saldotesto=new ArrayList<Element>();
		List<Element> saldocifra=new ArrayList<Element>();
		for(Element e:vocisaldo) {
			saldotesto.addAll(e.getAllElementsByClass("saldoTesto"));
			saldocifra.addAll(e.getAllElementsByClass("saldoCifra"));
		}
		// Pairing is by index, so unequal counts would attach values to the wrong labels; that
		// case is an error.
		if (saldotesto.size()!=saldocifra.size()) throw new TsException(TsException.eErrori.SALDO_SIZE);
		for (int k=0;k<saldotesto.size();k++) {
			String s=saldotesto.get(k).getTextExtractor().toString().trim().replace("\\s","");
			// Drops the trailing run of non-blank characters, removes the dots and turns the comma
			// into a decimal point. For example, "1.234,56 EUR" becomes "1234.56 ", which parses
			// to 1234.56 and ends up as 123456 cents.
			String c=saldocifra.get(k).getTextExtractor().toString().trim().replaceAll("\\S+$","").replaceAll("\\.","").replaceAll(",","\\.");
			float f=0;
			try { f=Float.parseFloat(c); } catch (NumberFormatException ex) { continue; }
			f=f*100;
			// Rounded to the nearest cent, so 1,05 (104.99998 in float) becomes 105 cents.
			int i=Math.round(f);
			// Only these three exact labels are used; a label seen twice keeps its last value.
			if (s.equals("Saldo ICONTO")) icontosaldo=i; else if (s.equals("TARIFFE")) tariffa=i; else if (s.equals("DIRITTI")) diritti=i;
		}
		return formatsign(tariffa,9)+formatsign(diritti,9)+formatsign(icontosaldo,9);
	}
	
	/**
	 * Zero-pads the absolute value to size-1 digits and appends the sign. With size 9, 1234
	 * becomes "00001234+" and -50 becomes "00000050-". Longer numbers are not cut, so the field
	 * grows.
	 */
	private static String formatsign(int i,int size) {
		String segno="+";
		if (i<0) {
			segno="-";
			i=i*-1;
		}
		size--;
		return String.format("%0"+size+"d%s",i,segno);
	}

	/**
	 * Loads the saldo page found by recuperaurlsdatipersonali, posts its form1 back with all
	 * hidden inputs, then reads the result page in one of two layouts. Amounts keep only digits
	 * and the minus sign, so "12,34" is read as 1234 cents.
	 */
	public static String recuperasaldo() throws Throwable {
		if (RigaComando.isMypage()) return recuperasaldomypage();
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("Recupero Saldo");
		
		// The key is stored from the lowercased menu text.
		if (EvterexUrl.mapurldatipersonali.isEmpty() || !EvterexUrl.mapurldatipersonali.containsKey(EvterexUrl.textasaldo)) {
			// Without a saldo entry there is no page to load, so recuperaurlsdatipersonali must
			// have run first in this process.
			TsException err=new TsException(TsException.eErrori.MAPPA_RIFERIMENTI_MENU_NOT_FOUND);
			err.setMessage(err.getMessage()+" (Voci Menù dati personali non rilevate lista: "+EvterexUrl.idulmenudatipersonali+")");
			throw err;
		}
		rc.videolog("Recupero saldo in corso ...");
		co.generaget(EvterexUrl.mapurldatipersonali.get(EvterexUrl.textasaldo));
		
		System.out.println("Sorgente HTML recuperasaldo: "+co.s);
		
		Element formsaldo=ElementUty.getelement(co.s, "form", "name", EvterexUrl.attnameformsaldo);
		if (formsaldo==null) {
			TsException err=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()+" ("+EvterexUrl.attnameformsaldo+")");
			throw err;
		}
		ElementAttr ea=new ElementAttr();
		ea.setelement(formsaldo, EvterexUrl.attnameformsaldo);
		String action=ElementUty.normalizzarichiesta(co, ea.getattributo("action"));
		// Only hidden inputs are copied, with the values they were served with.
		List<Element> hiddens=ElementUty.getallelements(formsaldo, "input", "type", "hidden");
		FormEntity fe=new FormEntity();
		for (Element hidden : hiddens) {
			ea.setelement(hidden, "");
			fe.addnvps(ea.getattributo("name"), ea.getattributo("value"));
		}
		// After this call co.s holds the result page that both strategies below parse.
		co.generapost(action, fe.generaentity());

		ea=null;
		ElementAttr eaidp=null;
		ElementAttr eaboel=null;
		int tariffa=0;
		int diritti=0;
		int icontosaldo=0;
		// Strategy 1: the ElementAttr constructor throws TsException when the record div is
		// absent, which leaves ea null and selects strategy 2.
		try { 
			ea=new ElementAttr(co.s, EvterexUrl.divcontentsaldo);
			icontosaldo=0;
		} catch (TsException te) { rc.videolog("Div record no rilevata, tento con dati iconto"); }
		if (ea==null) {
			// Strategy 2: saldoIDP is required, and its exception goes to the caller. saldoBOEL is
			// optional; without it, tariff and rights stay 0.
			eaidp=new ElementAttr(co.s, EvterexUrl.icontodividp);
			try { eaboel=new ElementAttr(co.s, EvterexUrl.icontodivboel); } catch (Throwable t) {rc.videolog("Div saldoBOEL non rilevata, dati tariffa, diritti non disponibili");}
		}
		if (ea!=null) {
			Element divrecord=ElementUty.getelement(ea.getelement(),"div","id",EvterexUrl.divdettagliosaldo);
			List<Element> testate=ElementUty.getallelements(divrecord, "label","id",EvterexUrl.labelidsaldotestata,2);
			List<Element> dettagli=ElementUty.getallelements(divrecord, "label","id",EvterexUrl.labelidsaldodettaglio,2);
			// Requires exactly two header labels and two detail labels, with headers reading
			// "saldo tariffa" then "saldo diritti" once lowercased. The detail at the same index
			// gives the amount, and ICONTO stays 0 in this layout.
			if (testate.size()!=2 || dettagli.size()!=2 || !testate.get(0).getTextExtractor().toString().toLowerCase().equals(EvterexUrl.patternsaldotariffa) || !testate.get(1).getTextExtractor().toString().toLowerCase().equals(EvterexUrl.patternsaldodiritti)) throw new TsException(TsException.eErrori.NO_FIELD_SALDO_FOUND);
			// Cuts from the first "&#" to the end, then keeps only the digits and the minus sign.
			// "12,34" becomes 1234, "-12,34" becomes -1234.
			tariffa=Integer.parseInt(dettagli.get(0).getTextExtractor().toString().replaceAll("&#.+$","").replaceAll("[^\\d-]+",""));
			diritti=Integer.parseInt(dettagli.get(1).getTextExtractor().toString().replaceAll("&#.+$","").replaceAll("[^\\d-]+",""));
		}
		if (eaidp!=null) {
			// MIN_VALUE marks the ICONTO amount as not yet read.
			icontosaldo=Integer.MIN_VALUE;
			Element pidp=ElementUty.getelement(eaidp.getelement(),"p","style",null);
			if (pidp==null) {
				TsException e=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
				e.setMessage("Impossibile recuperare dati ICONTO o altri dati relativi a Tariffa / Diritti");
				throw e;
			}
			icontosaldo=Integer.parseInt(pidp.getTextExtractor().toString().replaceAll("&#.+$","").replaceAll("[^\\d-]+",""));
			if (eaboel!=null) {
				Element tableboel=ElementUty.getelement(eaboel.getelement(),"table","style",null);
				List<Element> tdboel=tableboel.getAllElements("font");
				// In this table the first font element holds rights and the second holds tariff,
				// the reverse of strategy 1. With any other count, both stay 0.
				if (tdboel.size()==2) {
					diritti=Integer.parseInt(tdboel.get(0).getTextExtractor().toString().replaceAll("&#.+$","").replaceAll("[^\\d-]+",""));
					tariffa=Integer.parseInt(tdboel.get(1).getTextExtractor().toString().replaceAll("&#.+$","").replaceAll("[^\\d-]+",""));
				}
				if (icontosaldo==Integer.MIN_VALUE) {
					TsException e=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
					e.setMessage("Impossibile recuperare dati ICONTO o altri dati relativi a Tariffa / Diritti");
					throw e;
				}
			}
		}
		String st="+";
		String sd="+";
		String si="+";
		// A negative amount becomes its absolute value plus "-".
		if (tariffa<0) { tariffa=tariffa*-1;st="-";}
		if (diritti<0) { diritti=diritti*-1;sd="-";}
		if (icontosaldo<0) { icontosaldo=icontosaldo*-1;si="-";}
		
		// Each amount becomes at least 8 zero-padded digits followed by its sign, in the order
		// tariff, rights, ICONTO. For amounts up to 8 digits this gives 27 characters, the same
		// layout formatsign builds.
		return String.format("%08d%s%08d%s%08d%s",tariffa,st,diritti,sd,icontosaldo,si);
	}

	/**
	 * Fills EvterexUrl.urlilmioconto or urldatipersonali, plus the mapurldatipersonali entries.
	 * It does nothing on MyPage.
	 */
	public static void recuperaurlsdatipersonali() throws Throwable {
		if (RigaComando.isMypage()) return;
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("Recupero Urls");
		rc.videolog("Recupero Urls dati Personali...");
		ElementAttr ea=new ElementAttr(co.s, EvterexUrl.iddivdatipersonali);
		Element e=null;
		// The menu link is looked up by title, first the personal-data text and then the user-area
		// text. e keeps whichever one matched and is used below when no contract link exists.
		if ((e=ElementUty.getelement(ea.getelement(),"a","title",EvterexUrl.patterndatipersonali))==null && (e=ElementUty.getelement(ea.getelement(),"a","title",EvterexUrl.patternareautente))==null) {
			TsException err=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()+" (Voci Menù dati personali non rilevate)");
			throw err;
		}
		
		// Scans every anchor in the body selected by its onclick attribute, in document order.
		List<Element> menu3s=ElementUty.getallelements(co.s.getFirstElement("body"),"a","onclick",null);
		String comp="";
		boolean contratto=false;
		for (Element menu3 : menu3s) { 
			comp=menu3.getTextExtractor().toString().trim().replaceAll("\r\n", "").toLowerCase();
			// The contract link has to come first: an account link seen before it is ignored, and
			// the first account link after it wins.
			if (comp.equals(EvterexUrl.textilmiocontratto)) { contratto=true; continue; }
			if (contratto && comp.equals(EvterexUrl.textilmioconto))  {
				ea.setelement(menu3, EvterexUrl.textilmioconto);
				EvterexUrl.urlilmioconto=ElementUty.normalizzarichiesta(co, ea.getattributo("href"));
				break;
			}
		}
		// A contract menu with no account link after it cannot be followed, so the method fails
		// here.
		if (contratto && EvterexUrl.urlilmioconto.isEmpty()) {
			TsException err=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()+" (Voci Menù dati personali non rilevate per la configurazione 'Contratto')");
			throw err;
		}
		if (!EvterexUrl.urlilmioconto.isEmpty()) {
			co.generaget(EvterexUrl.urlilmioconto);
		} else {
			ea.setelement(e, EvterexUrl.patterndatipersonali);
			// Takes the URL from the last quoted argument of the onclick call.
			// "apri('x','/path/page')" loses everything up to the last ",'" and then the closing
			// "')", leaving "/path/page".
			String onclick=ea.getattributo("onclick").replaceAll("^.+,'", "").replaceAll(".\\)$", "");
			EvterexUrl.urldatipersonali=ElementUty.normalizzarichiesta(co, onclick);
			co.generaget(EvterexUrl.urldatipersonali);
		}
		// Whichever page was loaded, its list with id terzomenulist supplies the saldo, statement
		// and invoice-archive links.
		ea=new ElementAttr(co.s, EvterexUrl.idulmenudatipersonali);
		List<Element> menuitems=ea.getelement().getAllElements("a");
		if (menuitems.isEmpty()) {
			TsException err=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage()+" (Voci Menù dati personali non rilevate)");
			throw err;
		}
		String comparatore="";
		for (Element menuitem : menuitems) {
			String chiave=null;
			comparatore=menuitem.getTextExtractor().toString().trim().replaceAll("\r\n", "").toLowerCase();
			// Menu text must equal one of the lowercase constants after trimming and removing CRLF
			// pairs; other entries are skipped.
			ea.setelement(menuitem, comparatore);
			if (comparatore.equals(EvterexUrl.textasaldo)) chiave=EvterexUrl.textasaldo; else
				if (comparatore.equals(EvterexUrl.textaec)) chiave=EvterexUrl.textaec; else
					if (comparatore.equals(EvterexUrl.textaaf)) chiave=EvterexUrl.textaaf;
			if (chiave==null) continue;
			EvterexUrl.mapurldatipersonali.put(chiave, ElementUty.normalizzarichiesta(co, ea.getattributo("href")));
		}
		// The only test is for an empty map, so finding just one of the three links passes here;
		// recuperasaldo checks for its own key later.
		if (EvterexUrl.mapurldatipersonali.isEmpty()) {
			TsException err=new TsException(TsException.eErrori.MAPPA_RIFERIMENTI_MENU_NOT_FOUND);
			err.setMessage(err.getMessage()+" (Voci Menù dati personali non rilevate lista: "+EvterexUrl.idulmenudatipersonali+")");
			throw err;
		}
		rc.settalabel("");
	}
	
	/**
	 * Expects three arguments, which RigaComando.go reads as user, password and temporary
	 * directory.
	 */
	public static void main(String[] args) {
		RigaComando.getInstance().setCheckdacbl(false);
		RigaComando.getInstance().setArgomenti(args);
		RigaComando.getInstance().setNarg(3);
		RigaComando.getInstance().go();
		RigaComando.getInstance().getVi("Accesso sito Evterex","");
		RigaComando.getInstance().attivavideo();
		RigaComando.getInstance().setCo(new Connettore());
		try {
			Accesso.autentica();
			recuperaurlsdatipersonali();
			Datainout.scriviout(recuperasaldo());
			Accesso.logout();
		} catch (Throwable t) {
			new Gerrori(t, new GetSaldo().getClass());
			Gerrori.scrivierrore();
			// Any failure is written through Gerrori, and the process still exits with status 0,
			// so the status alone does not show failure.
			System.exit(0);
		}
		Gerrori.opok();
	}

}
