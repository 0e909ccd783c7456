/*
 * Holds the addresses, form names, element ids, CSS classes and lowercased link texts that the
 * scraping code matches against fetched HTML pages, grouped by the page they belong to. The final
 * fields are fixed lookup keys. The non-final static fields start empty or null and hold values
 * found during a run, so they are state shared across the whole process. GetSaldo reads the saldo
 * constants and writes urlilmioconto, urldatipersonali and mapurldatipersonali, and recuperasaldo
 * needs those to be filled first.
 */
package Evterex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class EvterexUrl {
	/**
	 * Root address; auth below is built from it by concatenation.
	 */
	public static final String base="https://evterex.infocamere.it";
	public static final String mypagelogin="https://mypage.infocamere.it/c/portal/login";
	
	/* Autenticazione */
	public static final String auth=base+"/dama/login";
	public static final String auth2="https://login.infocamere.it/eacologin/loginProcess.action";   
	public static final String formauth="form1";
	public static final String formauth2="eaco_form";
	public static final String formdomandasegreta="domandaRispostaSegreta";
	/* Accesso */
	public static final String framecontent="content";
	public static final String framemenu="menu";
	public static final String formesci="esci";
	/**
	 * Starts as an empty string and means something only after it is assigned at runtime; the same
	 * holds for urlcontent and logoutpage.
	 */
	public static       String urlmenu="";
	public static       String urlcontent="";
	public static       String logoutpage="";
	
	/* Dati personali */
	public static final String iddivdatipersonali="MenuC";
	public static final String patterndatipersonali="Gestisci i tuoi dati personali";
	public static final String patternareautente="Area Utente";
	public static       String urldatipersonali="";
	/**
	 * GetSaldo treats a non-empty value as the contract layout and then loads this page instead of
	 * urldatipersonali. Nothing shown resets it, so within one process it keeps its first value.
	 */
	public static       String urlilmioconto="";
	public static final String idulmenudatipersonali="terzomenulist";
	/**
	 * Compared with the trimmed, lowercased text of menu links, and also used as the key under
	 * which the saldo page URL is stored in mapurldatipersonali.
	 */
	public static final String textasaldo="saldo";
	
	/* Saldo */
	public static final String attnameformsaldo="form1";
	/**
	 * recuperasaldo looks for this element first. Only when it is missing does it fall back to the
	 * saldoIDP element, which is required, and saldoBOEL, which is optional.
	 */
	public static final String divcontentsaldo="record";        // Strategia 1
	public static final String icontodividp="saldoIDP";         // Strategia 2
	public static final String icontodivboel="saldoBOEL";       // Strategia 2
	public static final String divdettagliosaldo="testo";
	public static final String labelidsaldotestata="testata";
	public static final String labelidsaldodettaglio="dettaglio";
	/**
	 * Must stay lowercase: the header labels are lowercased before the equality test, with tariff
	 * first and rights second.
	 */
	public static final String patternsaldotariffa="saldo tariffa";
	public static final String patternsaldodiritti="saldo diritti";
	
	/* Estratto Conto */
	public static final String textaec="estratto conto";
	
	/* Archivio delle Fatture */
	public static final String textaaf="archivio fatture";
	/**
	 * Matched exactly against lowercased, trimmed anchor text; once it is seen, a later link
	 * reading textilmioconto supplies urlilmioconto.
	 */
	public static final String textilmiocontratto="il mio contratto";
	public static final String textilmioconto="il mio conto";

	/**
	 * Maps the keys textasaldo, textaec and textaaf to normalized page URLs. Entries are added
	 * with put, so a repeated menu text overwrites the earlier URL, and the shown code never
	 * clears the map.
	 */
	public static TreeMap<String,String> mapurldatipersonali=new TreeMap<String,String>();
	
	/* Estartto Conto Presentazione */
	public static final String patternecmenusx="sinistra";
	public static final String patternecmenudx="destra";
	public static       String urlecmenusx="";
	public static final String patternecannuale="goplafond";
	public static final String patternecmensile="goplafond";
	public static final String patternecversamenti="goversamenti";
	public static final String patternecconsumi="goconsumi";
	public static final String patternecconsumiidp="goconsumiidp";
	public static TreeMap<String,TreeMap<String,String>> mapechiddenfield=new TreeMap<String,TreeMap<String,String>>();
	public static TreeMap<String,String> mapecaction=new TreeMap<String,String>();
	public static final String patternecrigarisultatobase="rigaRisultato";
	public static final String patternecrigarisultato="rigaRisultato";
	public static final String patternecrigacifrebase="rigaCifre";
	public static final String patternecrigacifre="rigaCifre";
	public static final String patternecetichettetotali="etichetteTotali";
	public static final String patternecvaloritotalibase="titoloColonne";
	public static final String patternecvaloritotali="titoloColonneCenter";
	public static final String patternecvaloritotalim="titoloColonneEC";
	public static final String patternecvaloritotalimsub="titolosubColonneEM";
	public static final String patternecmensilehrefconsumi="javascript:apriWindow('consumiacc'";
	public static final String patternecmensilehrefversamenti="javascript:apriWindow('versamenti'";
	public static final String patternecimgpagefw="images/forward.gif";

	// MyPage
	public static final String mypagebase="https://mypage.infocamere.it";
	public static final String mypagelogout="https://mypage.infocamere.it/c/portal/logout";
	public static final String mypageurlec="http://disp.infocamere.it/disp/servlet/ConsumiDispServlet?Context=inizio&id=1.4.1.4&idApp=plain";
	/**
	 * Unlike mypagebase this is not final; recuperasaldomypage passes it unchanged to the
	 * connector's GET.
	 */
	public static       String mypagesaldo="/saldo";
	/**
	 * Containers of this class hold elements of class saldoTesto and saldoCifra, which
	 * recuperasaldomypage pairs by position.
	 */
	public static final String myvocisaldoclass="contentVociSaldo";
	public static       String myurldocuments="/i-miei-prospetti";
	/**
	 * Starts as an empty mutable list shared by every user of the class.
	 */
	public static       List<String> mydoctype=new ArrayList<String>();
	public static final String mydowndocurl=mypagebase+"/c/portal/layout";
	
	// Documentazione
	public static final String iddivdocumenti="MenuC";
	public static final String patternadocumenti="Scarica i documenti richiesti";
	public static String       patternamemenu=null;
	public static       String patternulsfx="Child";
	public static final String patterndocriepilogo="riepilogo";
	public static final String patterndocviblat="visure,blocchi,atti";
	public static final String patterndoccert="certificati";
	public static final String patterndocribuild="ri.build";
	public static final String patterndocrimap="ri.map";
	public static final String patterndocaltri="altri documenti";
	public static final String patterndocregeu="registro europeo";
	public static final String patternidformriepilogo="riform";
	public static final String patternframeriepilogo="count_download";
	public static final String patterndivriepilogo="risultato";
	public static final String patternclassriepilogo="count";
	public static       TreeMap<String,String> mapurldocumenti=new TreeMap<String,String>();
	public static final String framedocrisultato="risultato_lista_down";
	public static final String formnamedownload="formDownload";
	public static final String dividdettagliorecord="record_dettaglio";
	public static final String patternnamefile="file";
	public static final String patternnamestringaInquiry="stringaInquiry";
	public static final String patternnameinquiry="inquiry";
	public static final String patternidfile="chkFile";
	public static final String patternclassragsoc="bkgcheckbox";
	public static final String patterniddettsx="bloccoSxDett";
	public static final String patterniddettct="bloccoCTDett";
	public static final String patterniddettdx="bloccoDxDett";
	public static final String patternidriga="riga";
}
