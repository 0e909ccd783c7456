/*
 * Downloads statement data from a web portal over one shared session and turns HTML table rows and
 * CSV lines into fixed-width text records, each starting with a type letter: A for annual, M for
 * monthly, V for payments, C for consumption. main reads the requested periods, logs in and finds
 * the statement URL, then getecform scrapes the menu frame's forms into EvterexUrl.mapecaction and
 * EvterexUrl.mapechiddenfield, which every fetch method reads afterwards. Each fetch posts a form
 * through the Connettore from RigaComando and parses the reply in co.s. Every request replaces
 * co.s, so a page must be fully read before the next call. getecmensile chains the payment and
 * consumption fetches according to the detail links it finds.
 */
package Evterex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.TextExtractor;

import uty.Connettore;
import uty.Datainout;
import uty.ElementAttr;
import uty.ElementUty;
import uty.Environment;
import uty.FormEntity;
import uty.Gerrori;
import uty.TsException;

/**
 * Holds only static methods; they share state through RigaComando's connection and the static maps
 * in EvterexUrl rather than through fields.
 */
public class GetEc {
	
	
	/**
	 * Starting from the page in co.s, follows the frame named selettoreUserid and builds one
	 * FormEntity per option of the element with id utente whose value equals
	 * Environment.getUser(), ignoring case; each carries every hidden input of form listaUserid,
	 * the select's name paired with the option value, and the form's normalized action as URL. The
	 * option "tutti" and empty values are never chosen; a missing frame, form or select, or no
	 * match, yields an empty list.
	 */
	public static List<FormEntity> icontouserform(Connettore co) throws Throwable {
		List<FormEntity> fe = new ArrayList<FormEntity>();
		String geturl="";
		ElementAttr ea = new ElementAttr();
		ElementAttr ea1 = new ElementAttr();
		Element frameiconto=ElementUty.getelement(co.s, "frame", "name", "selettoreUserid");
		if (frameiconto!=null){
			ElementAttr ef=new ElementAttr(frameiconto);
			String icontosel=ef.getattributo("src");
			// This GET replaces co.s with the frame content, so every lookup below searches the
			// selector page, not the page passed in.
			co.generaget(ElementUty.normalizzarichiesta(co, icontosel));
			Element selutenteiconto=ElementUty.getelement(co.s,"form","name","listaUserid");
			ef.setelement(selutenteiconto);
			geturl=ElementUty.normalizzarichiesta(co, ef.getattributo("action"));
			if (selutenteiconto!=null){
				List<Element> hfields = new ArrayList<Element>(ElementUty.getallelements(selutenteiconto, "input", "type", "hidden"));
				Element select=co.s.getElementById("utente");
				if (select!=null){
					List<Element> options=select.getAllElements("option");
					ea.setelement(select);
					// The select's name is read before ea is reused for the hidden fields inside
					// the loop.
					String nome=ea.getattributo("name");
					for (Element option : options) {
						FormEntity fe1 = new FormEntity();
						ea1.setelement(option);
						String valore=ea1.getattributo("value");
						if (valore!=null &&
								!valore.equalsIgnoreCase("tutti") &&
								!valore.isEmpty() && 
								valore.toUpperCase().equals(Environment.getUser().toUpperCase())){
							for (Element hfield : hfields) {
								ea.setelement(hfield);
								fe1.addnvps(ea.getattributo("name"), ea.getattributo("value"));
							}
							fe1.addnvps(nome, ea1.getattributo("value"));
							fe1.setUrl(geturl);
							fe.add(fe1);
						}
					}
					return fe;
				}
			}
		}
		return fe;
	}

	/**
	 * Fetches one month's consumption list and returns one record per CSV data line. With iconto
	 * false a missing form mapping throws NO_MAP_URL, while with iconto true it just yields an
	 * empty list; a reply without the CSV download link also gives an empty list.
	 */
	public static List<String> getecconsumi(String anno,String mese,boolean iconto)throws Throwable{
		List<String> ritorno=new ArrayList<String>();
		List<FormEntity> feiconto = new ArrayList<FormEntity>(); 
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("Consumi  ("+anno+"/"+mese+")");
		if (!iconto && !EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecconsumi)){
			TsException err=new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecconsumi);
			throw err;			
		}
		FormEntity fe=null;
		if (iconto && !EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecconsumiidp)){
			return ritorno;
		}
		if (iconto){
			fe=new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecconsumiidp));
		}else{
			fe=new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecconsumi));
		}
		fe.clearnvps();
		fe.addnvps("Context", "consumiacc");
		fe.addnvps("utente", RigaComando.getUser());
		// A seven-character user loses its last character for the account field, e.g. ABCD123
		// becomes ABCD12; any other length is sent unchanged.
		fe.addnvps("account", (RigaComando.getUser().length()==7 ? RigaComando.getUser().substring(0,RigaComando.getUser().length()-1) : RigaComando.getUser()));
		fe.addnvps("operazione", "T");
		fe.addnvps("contatore", "0");
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.YEAR, Integer.parseInt(anno));
        // mese is taken as 1 to 12 and shifted to Calendar's zero-based month.
        c1.set(Calendar.MONTH, Integer.parseInt(mese)-1);
        c1.set(Calendar.DAY_OF_MONTH, 1);
		fe.addnvps("dal", df.format(c1.getTime()));
		Calendar c2 = Calendar.getInstance();
		c2.set(Calendar.YEAR, Integer.parseInt(anno));
        c2.set(Calendar.MONTH, Integer.parseInt(mese)-1);
        // The last day comes from c1, already set to day 1 of the target month: anno 2024, mese 2
        // gives dal 01/02/2024 and al 29/02/2024.
        c2.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
		fe.addnvps("al", df.format(c2.getTime()));
		if (iconto){
			// Here the first reply is a user selector; icontouserform reads it from co.s, and only
			// the first matching user's form is submitted. If none matches, co.s keeps the
			// selector page and the link search below runs on it.
			co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecconsumiidp), fe.getNvps());
			feiconto.addAll(icontouserform(co));	
			if (!feiconto.isEmpty())
				co.generaget(feiconto.get(0).getUrl(),feiconto.get(0).getNvps()); 
		}else{
			co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecconsumi), fe.getNvps());			
		}
		String csv_download_url;
		String csv_file;
		// The link is searched in whatever page co.s holds last, then made absolute by prefixing a
		// fixed host path.
		Pattern p1 = Pattern.compile("servlet/ConsumiDispServlet\\?Context=dwconsumiacc\\&nFile=Consumi\\&mod=csv", Pattern.MULTILINE);
		Matcher m1 = p1.matcher(co.s.toString());
		if (m1.find()) {
            csv_download_url = "http://disp.infocamere.it/disp/" + m1.group();
            co.generaget(csv_download_url);
            csv_file=co.s.toString();
            // \R splits on any line break style, and trailing empty lines are dropped by split.
            String[] sa1 = csv_file.split("\\R");
            // first line is the CSV header
            for (int i = 1; i < sa1.length; i++) {
				StringBuilder out=new StringBuilder("C"+anno+mese);
				// Each data line needs at least 20 semicolon-separated fields; fields 4, 5, 10,
				// 12, 17, 13, 15, 18 and 19 are used in that order, and field 4 must parse as an
				// integer.
				String[] sa2 = sa1[i].split(";");
				out.append(String.format("%02d", Integer.parseInt(sa2[4].trim())));
				// Text fields are cut to 128 characters and right-padded, so each fills exactly
				// 128 columns.
				out.append(String.format("%-128s", sa2[5].trim().substring(0, Math.min(sa2[5].trim().length(),128))));
				out.append(String.format("%-128s", sa2[10].trim().substring(0, Math.min(sa2[10].trim().length(),128))));
				out.append(String.format("%-128s", sa2[12].trim().substring(0, Math.min(sa2[12].trim().length(),128))));
				out.append(String.format("%-128s", sa2[17].trim().substring(0, Math.min(sa2[17].trim().length(),128))));
				out.append(String.format("%-128s", sa2[13].trim().substring(0, Math.min(sa2[13].trim().length(),128))));
				out.append(String.format("%-128s", sa2[15].trim().substring(0, Math.min(sa2[15].trim().length(),128))));
				// Amounts keep only their digits and take the sign from a leading minus: "-12,50"
				// gives 1250 times -1, written by %+09d as -00001250, while a positive value gets
				// a plus.
				int st=sa2[18].trim().startsWith("-") ? -1 : 1;
				out.append(String.format("%+09d", Integer.parseInt(sa2[18].trim().replaceAll("\\D+",""))*st));
				int sd=sa2[19].trim().startsWith("-") ? -1 : 1;
				out.append(String.format("%+09d", Integer.parseInt(sa2[19].trim().replaceAll("\\D+",""))*sd));
				// With a four-digit anno, a two-digit mese and field 4 below 100, the record is
				// 796 columns: 7 prefix, 2 number, 768 text, 18 amounts and this flag.
				out.append(String.format("%s", iconto ? "I" : " "));
            	ritorno.add(out.toString());        
            }
		}
		return ritorno;
	}
	
	
	/**
	 * Posts the payments form for anno and mese and walks the result pages, returning one V record
	 * per qualifying row. Throws NO_MAP_URL when getecform stored no form under
	 * patternecversamenti.
	 */
	public static List<String> getecversamenti(String anno,String mese) throws Throwable {
		List<String> ritorno=new ArrayList<>();
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("Versamenti  ("+anno+"/"+mese+")");
		if (!EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecversamenti)){
			TsException err=new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecversamenti);
			throw err;			
		}

		FormEntity fe= new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecversamenti));
		fe.addnvps("anno", anno);
		fe.addnvps("mese", mese);
		co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecversamenti), fe.getNvps());

		// Each pass parses the page in co.s and then loads the next page into co.s; the loop ends
		// only when a page has no table, no result table or no next-page link, returning the
		// records gathered so far.
		while (true){
			List<Element> tables= co.s.getAllElements("table"); 
			if (tables.isEmpty())
				return ritorno;
			ElementAttr ea = new ElementAttr();
			StringBuilder out=null;
			String descrizioneop="";
			int numero=0;
			List<Element> risultati=null;
			List<Element> cifre=null;
			// Only the first table containing a result div is parsed on each page.
			for (Element table : tables) {
				if (ElementUty.containelement(table, "div", "id", EvterexUrl.patternecrigarisultato)){
					ea.setelement(table,"");
					break;
				}
			}
			if (ea.getelement()==null)
				return ritorno;
			List<Element> trs=ea.getelement().getAllElements("tr");
			for (Element tr : trs) {
				if (!ElementUty.containelement(tr, "div", "id", EvterexUrl.patternecrigacifre)) continue;
				if (!ElementUty.containelement(tr, "div", "id", EvterexUrl.patternecrigarisultato)) continue;
				risultati=ElementUty.getallelements(tr, "div", "id", EvterexUrl.patternecrigarisultato);
				cifre=ElementUty.getallelements(tr, "div", "id", EvterexUrl.patternecrigacifre);
				// Rows with any other count of result or amount divs are skipped silently.
				if (risultati.size()==3 && cifre.size()==2){
					out=new StringBuilder("V"+anno+mese);
					TextExtractor te = new TextExtractor(risultati.get(1));
					te.setConvertNonBreakingSpaces(true);
					te.setExcludeNonHTMLElements(true);
					descrizioneop=te.toString().toUpperCase().replaceAll("^\\s+", "").replaceAll("\\s+", " ");
					te = new TextExtractor(risultati.get(0));
					te.setConvertNonBreakingSpaces(true);
					te.setExcludeNonHTMLElements(true);
					try{
						// The sequence number is the leading digits of the first result div; text
						// starting with a non-digit makes split yield an empty first piece, the
						// parse fails and the row is dropped.
						numero=Integer.parseInt(te.toString().split("\\D")[0]);
					}catch(NumberFormatException inf){ continue; }
					// %-256s pads but never truncates, so a description longer than 256 characters
					// lengthens the record.
					out.append(String.format("%02d%-256s", numero,descrizioneop));
					for (Element cifra : cifre) {
						try{
							// Only digits are kept, so signs and separators vanish: 1.234,56
							// becomes 123456, written as 00123456. Text with no digits, or too
							// many for an int, becomes 0.
							numero=Integer.parseInt(cifra.getTextExtractor().toString().replaceAll("\\D+",""));
						}catch(NumberFormatException inf){ numero=0; }
						out.append(String.format("%08d",numero));	
					}
					// With a four-digit anno, two-digit mese and a description within 256
					// characters, the record is 7+2+256+16+514 = 795 columns.
					ritorno.add(out.toString()+String.format("%-514s",""));
				}
			}
			// look for the "next page" link; the last table holding one wins
			ea = new ElementAttr();
			tabella:for (Element table : tables) {
				for (Element td : table.getAllElements("td")) {
					// After the first anchor of a matching cell is kept, the label jumps to the
					// next table, skipping that table's remaining cells.
					if (ElementUty.containelement(td, "img", "src", EvterexUrl.patternecimgpagefw) && ElementUty.containelement(td, "a", "href", null)){
						ea.setelement(ElementUty.getelement(td, "a", "href", null),"");
						continue tabella;
					}
				}
			}
			if (ea.getelement()==null) return ritorno;
			// The href is resolved against the connection before the GET that replaces co.s for
			// the next pass.
			co.generaget(ElementUty.normalizzarichiesta(co, ea.getattributo("href")));
		}
	}

	/**
	 * Posts the monthly statement form, turns its summary rows into M records, then appends the
	 * detail records the page points to. With no table the result is empty; when no table holds a
	 * div whose id starts with the result prefix, payments and both consumption variants are
	 * fetched directly instead.
	 */
	public static List<String> getecmensile(String anno,String mese) throws Throwable {
		List<String> ritorno=new ArrayList<>();
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("EC mensile ("+anno+"/"+mese+")");
		if (!EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecmensile)){
			TsException err=new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecmensile);
			throw err;			
		}
		FormEntity fe= new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecmensile));
		fe.addnvps("anno", anno);
		fe.addnvps("mese", mese);
		co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecmensile), fe.getNvps());

		List<Element> tables= co.s.getAllElements("table"); 
		if (tables.isEmpty())
			return ritorno;
		ElementAttr ea = new ElementAttr();
		StringBuilder out=null;
		int numero=0;
		int dett=0,downdett=0;
		boolean trovato=false;
		Element risultato=null;
		List<Element> cifre=null;
		for (Element table : tables) {
			if (ElementUty.containelementStartwith(table, "div", "id", EvterexUrl.patternecrigarisultatobase)){
				ea.setelement(table,"");
				break;
			}
		}
		if (ea.getelement()==null){
			ritorno.addAll(getecversamenti(anno, mese));
			ritorno.addAll(getecconsumi(anno, mese, false));
			ritorno.addAll(getecconsumi(anno, mese, true));
			return ritorno;
		}
		List<Element> trs=ea.getelement().getAllElements("tr");
		// dett records which detail link a row carries: 1 for payments, 2 for consumption, and 2
		// wins when both appear, while downdett still collects both bits.
		for (Element tr : trs) {
			dett=0;
			if (ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecrigacifrebase) && ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecrigarisultatobase)){
				risultato=ElementUty.getelementstartwith(tr, "div", "id", EvterexUrl.patternecrigarisultatobase);
				if (ElementUty.getelementstartwith(risultato, "a", "href", EvterexUrl.patternecmensilehrefversamenti)!=null){
					dett=1;
					downdett|=dett;
					trovato=true;
				}
				if (ElementUty.getelementstartwith(risultato, "a", "href", EvterexUrl.patternecmensilehrefconsumi)!=null){
					dett=2;
					downdett|=dett;
					trovato=true;
				}
				cifre=ElementUty.getallelementsStartWith(tr, "div", "id", EvterexUrl.patternecrigacifrebase);
			}else if(ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecvaloritotalim) && ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecvaloritotalimsub) && trovato) {
				risultato=ElementUty.getelementstartwith(tr, "div", "id", EvterexUrl.patternecvaloritotalim);
				cifre=ElementUty.getallelementsStartWith(tr, "div", "id", EvterexUrl.patternecvaloritotalimsub);
			}else{
				continue;
			}
			out=new StringBuilder("M"+anno+mese);
			TextExtractor te = new TextExtractor(risultato);
			te.setConvertNonBreakingSpaces(true);
			te.setExcludeNonHTMLElements(true);
			// The label is uppercased, loses leading whitespace and every "</", has whitespace
			// runs collapsed to one space, and is padded to at least 50 columns.
			out.append(String.format("%-50s",te.toString().toUpperCase().replaceAll("^\\s+", "").replaceAll("</","").replaceAll("\\s+", " ")));
			for (Element cifra : cifre) {
				try{
					numero=Integer.parseInt(cifra.getTextExtractor().toString().replaceAll("\\D+",""));
				}catch(NumberFormatException inf){ numero=0; }
				out.append(String.format("%08d",numero));	
			}
			// Each row ends with the one-digit dett flag followed by 721 spaces.
			ritorno.add(out.toString()+String.format("%1d%-721s", dett,""));
		}
		// downdett: bit 1 when a versamenti detail was found, bit 2 when a consumi detail was found
		switch (downdett){
			// The detail fetches run only after the loop has finished with co.s, because each one
			// replaces the page; downdett can only be 0 to 3, and the iconto consumption variant
			// is fetched in all four cases.
			case 0:
				ritorno.addAll(getecconsumi(anno, mese, true));
				break;
			case 1:
				ritorno.addAll(getecversamenti(anno, mese));
				ritorno.addAll(getecconsumi(anno, mese, true));
				break;
			case 2:
				ritorno.addAll(getecconsumi(anno, mese, false));
				ritorno.addAll(getecconsumi(anno, mese, true));
				break;
			case 3:
				ritorno.addAll(getecversamenti(anno, mese));
				ritorno.addAll(getecconsumi(anno, mese, false));
				ritorno.addAll(getecconsumi(anno, mese, true));
				break;
		}
		return ritorno;
	}
	
	
	/**
	 * Posts the annual form for anno and returns one A record per recognised row of the first
	 * table holding a patternecrigarisultato div; the month slot is filled with 00.
	 */
	public static List<String> getecannuale(String anno) throws Throwable {
		List<String> ritorno=new ArrayList<>();
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("EC annuale ("+anno+")");
		if (!EvterexUrl.mapechiddenfield.containsKey(EvterexUrl.patternecannuale)){
			TsException err=new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.patternecannuale);
			throw err;			
		}
		FormEntity fe= new FormEntity(EvterexUrl.mapechiddenfield.get(EvterexUrl.patternecannuale));
		fe.addnvps("anno", anno);
		co.generapost(EvterexUrl.mapecaction.get(EvterexUrl.patternecannuale), fe.getNvps());

		List<Element> tables= co.s.getAllElements("table"); 
		if (tables.isEmpty())
			return ritorno;
		ElementAttr ea = new ElementAttr();
		StringBuilder out=null;
		int numero=0;
		Element risultato=null;
		List<Element> cifre=null;
		for (Element table : tables) {
			if (ElementUty.containelement(table, "div", "id", EvterexUrl.patternecrigarisultato)){
				ea.setelement(table,"");
				break;
			}
		}
		if (ea.getelement()==null)
			return ritorno;
		List<Element> trs=ea.getelement().getAllElements("tr");
		for (Element tr : trs) {
			// Three row shapes are tried in this order: parameter rows, result rows and totals
			// rows; any other row is skipped.
			if (ElementUty.containelementStartwith(tr, "div", "id", "valoreParametriE")){
				risultato=ElementUty.getelement(tr, "div", "id", "valoreParametriE");
				cifre=ElementUty.getallelementsStartWith(tr, "div", "id", "valoreParametriE");
				// The first div whose id starts with valoreParametriE is dropped, so only the
				// remaining ones become amounts.
				cifre.remove(0);
			}else if (ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecrigacifrebase) && ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecrigarisultatobase)){
				risultato=ElementUty.getelement(tr, "div", "id", EvterexUrl.patternecrigarisultato);
				cifre=ElementUty.getallelementsStartWith(tr, "div", "id", EvterexUrl.patternecrigacifrebase);
			}else if(ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecetichettetotali) && ElementUty.containelementStartwith(tr, "div", "id", EvterexUrl.patternecvaloritotali)){
				risultato=ElementUty.getelement(tr, "div", "id", EvterexUrl.patternecetichettetotali);
				cifre=ElementUty.getallelementsStartWith(tr, "div", "id", EvterexUrl.patternecvaloritotali);
			}else{
				continue;
			}
			out=new StringBuilder("A"+anno+"00");
			// Unlike the monthly method, the label keeps its original whitespace; it is padded to
			// at least 50 columns, and each record closes with 690 spaces.
			out.append(String.format("%-50s",risultato.getTextExtractor().toString().toUpperCase()));
			for (Element cifra : cifre) {
				try{
					numero=Integer.parseInt(cifra.getTextExtractor().toString().replaceAll("\\D+",""));
				}catch(NumberFormatException inf){ numero=0; }
				out.append(String.format("%08d",numero));	
			}
			ritorno.add(out.toString()+String.format("%-690s",""));
		}
		return ritorno;	
	}


	/**
	 * Loads the statement page, follows the menu frame and records every named form there:
	 * mapecaction gets its normalized action URL and mapechiddenfield its hidden inputs, both
	 * keyed by form name. The fetch methods look these maps up, so this must run after login and
	 * before them. Throws NO_MAP_URL, ELEMENT_NOT_FOUND or ATTRIBUTE_NOT_FOUND when the URL, the
	 * frame or its src is missing.
	 */
	public static void getecform() throws Throwable {
		RigaComando rc=RigaComando.getInstance();
		Connettore co=RigaComando.getCo();
		rc.settalabel("Recupero Urls Ec");
		rc.videolog("Recupero dati form per interrogazione Estratto Conto...");

		if (!EvterexUrl.mapurldatipersonali.containsKey(EvterexUrl.textaec)){
			TsException err=new TsException(TsException.eErrori.NO_MAP_URL);
			err.setMessage(err.getMessage(), EvterexUrl.textaec);
			throw err;			
		}
		co.generaget(EvterexUrl.mapurldatipersonali.get(EvterexUrl.textaec));

		Element e=null;
		if((e=ElementUty.getelement(co.s, "frame", "name", EvterexUrl.patternecmenusx))==null){
			TsException err=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			err.setMessage(err.getMessage(), EvterexUrl.patternecmenusx);
			throw err;			
		}
		ElementAttr ea = new ElementAttr();
		ea.setelement(e, EvterexUrl.patternecmenusx);
		String src=null;
		if((src=ea.getattributo("src"))==null){
			TsException err=new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
			err.setMessage(err.getMessage(), "Elemento : sinistra - Attributo: src");
			throw err;			
		}
		// The menu URL is also kept in EvterexUrl.urlecmenusx.
		EvterexUrl.urlecmenusx=ElementUty.normalizzarichiesta(co, src);
		co.generaget(EvterexUrl.urlecmenusx);

		List<Element> forms=co.s.getAllElements("form");
		List<Element> hfields=new ArrayList<Element>();
		TreeMap<String,String> hfieldvalues=new TreeMap<>();
		String action=null;
		String name=null;
		String hfieldname=null;
		String hfieldvalue=null;
		for (Element form : forms) {
			ea.setelement(form);
			// Forms lacking an action or a name are skipped entirely; a later form with an already
			// seen name replaces the earlier entries.
			if ((action=ea.getattributo("action"))!=null && (name=ea.getattributo("name"))!=null){
				EvterexUrl.mapecaction.put(name, ElementUty.normalizzarichiesta(co, action));
				hfields.addAll(ElementUty.getallelements(ea.getelement(), "input", "type", "hidden"));
				// A fresh map per form keeps each form's values separate; inputs without a name or
				// value are left out, and a repeated name keeps its last value.
				hfieldvalues=new TreeMap<>();
				for (Element hfield : hfields) {
					ea.setelement(hfield, "");
					if ((hfieldvalue=ea.getattributo("value"))!=null && (hfieldname=ea.getattributo("name"))!=null){
						hfieldvalues.put(hfieldname, hfieldvalue);
					}
				}
				EvterexUrl.mapechiddenfield.put(name, hfieldvalues);
				// Clearing hfields stops one form's inputs from being counted again under the next
				// form.
				hfields.clear();
			}
		}
		rc.settalabel("");

	}


	/**
	 * Sets up RigaComando with the arguments and an argument count of 3, opens its display and a
	 * new Connettore, then reads requests from Ecdacbl.popolainput, each a map with tipo, anno and
	 * mese. After login and getecform each request runs by tipo: A annual, M monthly, V payments,
	 * C both consumption variants; other tipo values are ignored. Any Throwable is printed between
	 * [DEBUG] markers, recorded by Gerrori, and the process exits with status 0, so only
	 * Gerrori.opok marks success.
	 */
	public static void main(String[] args) {
		RigaComando.getInstance().setCheckdacbl(true);
		RigaComando.getInstance().setArgomenti(args);
		RigaComando.getInstance().setNarg(3);
		RigaComando.getInstance().go();
		RigaComando.getInstance().getVi("Accesso sito Evterex","");
		RigaComando.getInstance().attivavideo();
		RigaComando.getInstance().setCo(new Connettore());
		try {
			List<TreeMap<String,String>> datain=Ecdacbl.popolainput();
			if (datain.isEmpty()) throw new TsException(TsException.eErrori.NO_TODO);
			Accesso.autentica();
			// getecform needs the statement URL under textaec, taken either from the fixed mypage
			// URL or from GetSaldo's scan of the personal-data pages.
			if (RigaComando.isMypage()) 
				EvterexUrl.mapurldatipersonali.put(EvterexUrl.textaec, EvterexUrl.mypageurlec);
			else
				GetSaldo.recuperaurlsdatipersonali();
			getecform();
			List<String> rit=new ArrayList<>();
			for (TreeMap<String,String> a : datain) {
				if (a.get("tipo").equals("A")){
					rit.addAll(getecannuale(a.get("anno")));
				}else if (a.get("tipo").equals("M")){
					rit.addAll(getecmensile(a.get("anno"), a.get("mese")));
				} else if (a.get("tipo").equals("V")) {
					rit.addAll(getecversamenti(a.get("anno"), a.get("mese")));
				} else if (a.get("tipo").equals("C")) {
					rit.addAll(getecconsumi(a.get("anno"), a.get("mese"), false));
					rit.addAll(getecconsumi(a.get("anno"), a.get("mese"), true));
				}
			}
			// Logout comes before the empty check, so an empty result still ends the session
			// before NO_DATA is raised.
			Accesso.logout();
			if (rit.isEmpty()) throw new TsException(TsException.eErrori.NO_DATA);
			Datainout.scriviout(rit);
		} catch (Throwable x) {
			System.err.println("[DEBUG]");
			x.printStackTrace();
			System.err.println("[/DEBUG]");
			new Gerrori(x, new GetEc().getClass());
			Gerrori.scrivierrore();
			System.exit(0);
		}
		Gerrori.opok();
	}

}
