/*
 * Scrapes a logged-in web area that lists requested documents, downloads the available ones to
 * files and returns one text row per document. main configures RigaComando, installs the shared
 * Connettore, authenticates and collects section links through Documenti. For each matching
 * section it calls either documentimypage or documenti, depending on RigaComando.isMypage(), then
 * logs out and writes the rows through Datainout. Both retrieval methods send requests one after
 * another through the Connettore from RigaComando.getCo() and read each response from its s field,
 * so they only work after setCo and Accesso.autentica. documentimypage pages by following a
 * "Successivo" link, while documenti submits a summary form, opens a results frame and pages by
 * posting an offset.
 */
package Evterex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import uty.Connettore;
import uty.Datainout;
import uty.ElementAttr;
import uty.ElementUty;
import uty.FormEntity;
import uty.Gerrori;
import uty.MyDoc;
import uty.TsException;

/**
 * Recupera i dettagli delle Visure e Fascicoli
 *
 */
public class GetDoc {
    /**
     * Each returned string is MyDoc.toString() for a parent row or one of its downloadable child
     * rows, gathered across every page reachable through the "Successivo" link; descrizione must
     * be non-null because it is trimmed for the status label.
     */
    public static List<String> documentimypage(String descrizione,String url) throws Throwable {
        List<String> ritorno = new ArrayList<String>();
        RigaComando rc= RigaComando.getInstance();
        Connettore co = RigaComando.getCo();
        rc.settalabel("Recupero "+descrizione.trim());
        co.generaget(url); 
        List<Element> scripts;
        List<Element> linkn;
        String plid="";
        // The plid found on the first page is reused for every row on every later page, since
        // scripts are not searched again inside the loop.
        scripts=co.s.getAllElements("script");
        // The page id is the digits between "getPlid:" and the next "},", so "getPlid:
        // function(){return '10180'}," gives "10180"; plid stays empty when no script holds it.
        for(Element s : scripts)
        { if(s.toString().contains("getPlid:")) { int sidx=s.toString().indexOf("getPlid:"); int lidx=s.toString().indexOf("},",sidx); plid=s.toString().substring(sidx,lidx).replaceAll("\\D+","").trim(); break;}
        }
        // Each pass reads the next-page link first and then the document tables of the current
        // page, so the href is taken before the downloads below issue new requests through co.
        while(true){
        Element nav=co.s.getElementById("_1_WAR_prospettiportlet_EBRPageIteratorBottom");
        String successivo=null;
        if(nav!=null)
        {   linkn=nav.getAllElements("a");
            for(Element e : linkn)
            {   
                if(e.getTextExtractor().toString().trim().equals("Successivo"))
                { 
                    ElementAttr ea = new ElementAttr(e);
                    String href=ea.getattributo("href");
                    if(href!=null) {
                        // A "Successivo" anchor whose href is "javascript:;" is not followed, so
                        // successivo stays null and the loop ends after this page.
                        if(!href.equals("javascript:;")) {
                            successivo=href;
                            break;
                        }
                    }
                }        
            }
        }
        List<Element> tbsdoc=co.s.getAllElementsByClass("tableProspettiDoc");
        // A page without any tableProspettiDoc table ends the method at once, including a later
        // page reached through paging, and the rows collected so far are returned.
        if(tbsdoc==null||tbsdoc.isEmpty()) return ritorno;
        List<Element> trpadri;
        List<Element> span1;
        for(Element tb : tbsdoc){
            trpadri=tb.getAllElementsByClass("rigaPadri");
            for(Element tr : trpadri) {
                span1=tr.getAllElementsByClass("span1");
                span1.addAll(tr.getAllElementsByClass("span2"));
                List<Element> phone=tr.getAllElementsByClass("visible-phone");
                phone.addAll(tr.getAllElementsByClass("visible-tablet"));
                // Cells that also carry visible-phone or visible-tablet are dropped, so only the
                // remaining span1 and span2 cells give the column order that indice counts.
                span1.removeAll(phone);
                Element link=null;
                int indice=-1;
                MyDoc md=new MyDoc();
                for(Element s : span1){
                    indice++;
                    String tosend="";
                    List<Element> le=s.getAllElementsByClass("hidden-phone");
                    // After retainAll, le holds only descendants marked both hidden-phone and
                    // hidden-tablet; the first of these supplies the cell text, otherwise the
                    // whole cell text is used.
                    le.retainAll(s.getAllElementsByClass("hidden-tablet"));
                    // link becomes the first anchor of the first cell that contains one; later
                    // anchors in the row are ignored.
                    if(link==null) link=s.getFirstElement("a");
                    if(!le.isEmpty()) tosend=le.get(0).getTextExtractor().toString().trim(); else tosend=s.getTextExtractor().toString().trim();
                    md.setField(tosend, indice);
                    } // for(Element s : span1){
                    // indice ends at cells minus one, so only rows with exactly nine kept cells
                    // (indices 0 to 8) are stored; other rows are skipped without a log.
                    if(indice==8) { 
                        md.setPlid(plid); 
                        md.setLink(link);
                        if(md.getFe()!=null) {
                            co.generaget(md.getFe().getUrl(), md.getFe().getNvps());
                            co.scrivifile(md.getNomefile());
                        }
                        // The parent row is added even when getFe() is null and nothing was
                        // downloaded.
                        ritorno.add(md.toString()); 
                        // Child rows are found by the class "figlio_" plus the parent's
                        // identificativo, so an identificativo of "123" selects elements of class
                        // "figlio_123".
                        List<Element> figli = tb.getAllElementsByClass("figlio_"+md.getIdentificativo());
                        for(Element e : figli) {
                            Element as = e.getFirstElement("a");
                            if(as==null) continue;
                            String tipodoc="Non rilevato";
                            Element bold=e.getFirstElement("b");
                            if(bold!=null) tipodoc=bold.getTextExtractor().toString().trim();
                            // The same MyDoc is reused for every child, so each child overwrites
                            // tipodoc and the link before being written; "Non rilevato" is kept
                            // when the child has no bold element.
                            md.setTipodoc(tipodoc);
                            md.setLinkChild(as);
                            if(md.getFe()!=null) {
                                co.generaget(md.getFe().getUrl(), md.getFe().getNvps());
                                co.scrivifile(md.getNomefile());
                                // Unlike the parent, a child row is added only when its link
                                // yields a form entity and the file has been written.
                                ritorno.add(md.toString()); 
                            }
                        }
                    }
                } // for(Element tr : trpadri) {
            } // for(Element tb : tbsdoc)
            if(successivo!=null) co.generaget(successivo); else break;
            }
            return ritorno;
        }
    /**
     * Recupera la lista delle Visure e Fascicoli
     * @param descrizione
     * @param url
     * @return List<String>
     * @throws Throwable 
     */
    public static List<String> documenti(String descrizione,String url) throws Throwable {
        // Rows are fixed-width strings built from the detail blocks of each results page;
        // available documents are saved under RigaComando.getTempdir() before their row is added.
        List<String> ritorno = new ArrayList<String>();
        RigaComando rc= RigaComando.getInstance();
        Connettore co = RigaComando.getCo();

        rc.settalabel("Recupero "+descrizione.trim());
        co.generaget(url); 
        ElementAttr ea = new ElementAttr(co.s,EvterexUrl.patternidformriepilogo);
        String action = null;
        
        // Missing the summary form's action attribute ends the run with ATTRIBUTE_NOT_FOUND, with
        // the form and attribute named in the message.
        if((action=ea.getattributo("action"))==null)
        {   TsException err=new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            err.setMessage(err.getMessage(),
                    " (Form: riform Attributo : action)");
            throw err;                    
        }
        FormEntity fe = new FormEntity();
        String name=null;
        String value=null;
        // Every hidden input that has both a value and a name is copied into the POST body, and
        // inputs missing either are skipped.
        List<Element> le = ElementUty.getallelements(ea.getelement(),"input","type","hidden");
        for(Element e : le){
            ea.setelement(e,"");
            if((value=ea.getattributo("value"))==null) continue;
            if((name=ea.getattributo("name"))==null) continue;
            fe.addnvps(name, value);
        } // for(Element e : le)
        
        co.generapost(ElementUty.normalizzarichiesta(co, action),fe.generaentity());
        Element frame=null;
        if((frame=ElementUty.getelement(co.s,"frame","name",EvterexUrl.framedocrisultato))==null)
        { 
            TsException err=new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
            err.setMessage(err.getMessage(),
                    " (Frame: risultato_lista_down)");
            throw err;
        }
        ea.setelement(frame,EvterexUrl.framedocrisultato);
        String src=null;
        if((src=ea.getattributo("src"))==null)
        {
            TsException err=new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
            err.setMessage(err.getMessage(),
                    " (Frame: risultato_lista_down Attributo : src)");
            throw err;
        }
        // The results list is loaded from the frame's src, so every lookup below reads the frame
        // page and not the frameset.
        co.generaget(ElementUty.normalizzarichiesta(co, src));
        Element paginazione=co.s.getElementById("paginazione");
        int pagine=0;
        int k=0;
        // The number of extra pages is the anchor count minus one: four anchors give pagine 3, and
        // no paginazione element leaves 0, so only one page is read.
        if(paginazione!=null) {List<Element> hpag=paginazione.getAllElements("a"); pagine=hpag.size()-1;}
        while(true){
            // The copy keeps this listing page for the pagination form read at the end of the
            // pass, after the per-record POSTs below have sent new requests through co.
            Source sapag = new Source(co.s);
            ea.setelement(ElementUty.getelement(co.s,"form","name",EvterexUrl.formnamedownload));
            if((action=ea.getattributo("action"))==null)
            {   TsException err=new TsException(TsException.eErrori.ATTRIBUTE_NOT_FOUND);
                err.setMessage(err.getMessage(),
                        " (Form: riform Attributo : action)");
                throw err;                    
            }
            action=ElementUty.normalizzarichiesta(co, action);
            fe=new FormEntity();
            le = ElementUty.getallelements(ea.getelement(),"input","type","hidden");
            for(Element e : le){
                ea.setelement(e,"");
                if((value=ea.getattributo("value"))==null) continue;
                if((name=ea.getattributo("name"))==null) continue;
                // The file and inquiry-string fields are left out of the shared form because each
                // record sets its own values for them below.
                if(name.equals(EvterexUrl.patternnamefile)||name.equals(EvterexUrl.patternnamestringaInquiry)) continue;
                fe.addnvps(name, value);
            }
            ea = new ElementAttr(co.s,"content");
            List<Element> dettagli = ElementUty.getallelements(ea.getelement(),"div","id",EvterexUrl.dividdettagliorecord);
            // A page with no detail records ends the method here and returns the rows gathered
            // from earlier pages.
            if(dettagli.isEmpty()) return ritorno;
            String documento="";
            String provnrea="";
            String stato="";
            String identificativo="";
            String datarichiesta="";
            String residuo="";
            String sragsoc=null;
            String nomefile="";
            Element eragsoc=null;
            Element bloccosxdett=null;
            Element bloccoctdett=null;
            Element bloccodxdett=null;
            List<Element> righe;

            for(Element dettaglio : dettagli){
                documento="";
                provnrea="";
                stato="";
                identificativo="";
                datarichiesta="";
                residuo="";
                nomefile="";
                // A record without the company-name block is skipped without a log, as is one
                // whose centre block is missing.
                if((eragsoc=ElementUty.getelement(dettaglio,"div","class",EvterexUrl.patternclassragsoc))==null) continue;
                sragsoc=eragsoc.getTextExtractor().toString().trim();
                if((bloccosxdett=ElementUty.getelement(dettaglio,"div","id",EvterexUrl.patterniddettsx))==null) 
                { rc.videolog("Blocco dettaglio sinistra non trovato.Scarto record"); continue; }
                righe=bloccosxdett.getAllElements("b");
                // The left and right blocks must each hold at least three bold elements, read by
                // position: document, provnrea and stato on the left; identificativo,
                // datarichiesta and residuo on the right.
                if(righe.isEmpty()||righe.size()<3)
                { rc.videolog("Numero elementi dettaglio sinistra non valido.Scarto record"); continue; }
                documento=righe.get(0).getTextExtractor().toString().trim();
                provnrea=righe.get(1).getTextExtractor().toString().trim();
                stato=righe.get(2).getTextExtractor().toString().trim();
                if((bloccoctdett=ElementUty.getelement(dettaglio,"div","id",EvterexUrl.patterniddettct))==null) continue;

                if((bloccodxdett=ElementUty.getelement(dettaglio,"div","id",EvterexUrl.patterniddettdx))==null) 
                { rc.videolog("Blocco dettaglio destra non trovato.Scarto record"); continue; }
                righe=bloccodxdett.getAllElements("b");
                if(righe.isEmpty()||righe.size()<3)
                { rc.videolog("Numero elementi dettaglio destra non valido.Scarto record"); continue; }
                identificativo=righe.get(0).getTextExtractor().toString().trim();
                datarichiesta=righe.get(1).getTextExtractor().toString().trim();
                residuo=righe.get(2).getTextExtractor().toString().trim();
                // Only records whose status is "Disponibile" or "Pronto" (case ignored) are
                // downloaded; others still give a row with an empty nomefile.
                if(stato.equalsIgnoreCase("Disponibile")||stato.equalsIgnoreCase("Pronto")) {
                    Element inquiry=ElementUty.getelementstartwith(dettaglio,"input","name",EvterexUrl.patternnameinquiry);
                    Element chkfile=ElementUty.getelementstartwith(dettaglio,"input","id",EvterexUrl.patternidfile);
                    if(inquiry==null||chkfile==null) continue;
                    FormEntity fe1=new FormEntity();
                    fe1.addallnvps(fe.getNvps());
                    ea.setelement(inquiry,"");
                    // The inquiry value is sent between dashes with a trailing comma, so a value
                    // of 42 is posted as "-42-,".
                    fe1.addnvps(EvterexUrl.patternnamestringaInquiry, "-"+ea.getattributo("value")+"-,");
                    ea.setelement(chkfile,"");
                    fe1.addnvps(EvterexUrl.patternnamefile, ea.getattributo("value"));
                    co.generapost(action,fe1.generaentity());  
                    // Whitespace is removed from identificativo and slashes or backslashes become
                    // underscores, so "AB 12/3" gives "AB12_3_" followed by co.cdfn.
                    String nomebase=(identificativo.replaceAll("\\s+", "")+"_"+co.cdfn).replaceAll("[/\\\\]", "_");
                    nomefile=RigaComando.getTempdir()+File.separator+nomebase;
                    if(co.entity!=null) co.scrivifile(nomefile);
                }
                // Each column is left-justified and padded to 128, 128, 64, 64, 64, 10, 32 and 256
                // characters; String.format pads but does not cut, so a longer value widens the
                // row.
                ritorno.add(String.format("%-128s%-128s%-64s%-64s%-64s%-10s%-32s%-256s",
                        sragsoc,
                        documento,
                        provnrea,
                        stato,
                        identificativo,
                        datarichiesta,
                        residuo,
                        nomefile));

                
            }
            if(pagine<=0) break;
            // k counts the extra pages already requested: with pagine 3 the loop reads the first
            // page and then offsets 10, 20 and 30 before k equals pagine and the loop stops.
            if(k<pagine) k++;else break;
            FormEntity fepag = new FormEntity();
            ElementAttr eapag = new ElementAttr();
            // The pagination form "form1" is taken from the saved listing page, and its hidden
            // fields are resent except the per-record file and inquiry fields.
            eapag.setelement(ElementUty.getelement(sapag, "form", "name", "form1"));
            fepag.setUrl(ElementUty.normalizzarichiesta(co,eapag.getattributo("action")));
            for(Element e : ElementUty.getallelements(eapag.getelement(), "input", "type", "hidden")){
                eapag.setelement(e,"");
                if((value=eapag.getattributo("value"))==null) continue;
                if((name=eapag.getattributo("name"))==null) continue;
                if(name.equals(EvterexUrl.patternnamefile)||name.equals(EvterexUrl.patternnamestringaInquiry)) continue;
                if((name=eapag.getattributo("name"))!=null) {
                    // il campo "prima" indica l'offset della pagina richiesta
                    if(name.equals("prima"))
                        fepag.addnvps("prima",String.valueOf(k*10));
                    else 
                        fepag.addnvps(name, value);
                }
            }
            // The response to this POST becomes the next page that the loop parses from co.s.
            co.generapost(fepag.getUrl(), fepag.generaentity());
        }
        return ritorno;
}


    public static void main( String[] args )
    {
        // The RigaComando settings and the new Connettore must be in place before authentication,
        // since both retrieval methods take their connection from RigaComando.getCo().
        RigaComando.getInstance().setCheckdacbl(false);
        RigaComando.getInstance().setArgomenti(args);
        RigaComando.getInstance().setNarg(3);
        RigaComando.getInstance().go();
        RigaComando.getInstance().getVi("Accesso sito Evterex","");
        RigaComando.getInstance().attivavideo(); 
        RigaComando.getInstance().setCo(new Connettore());
        List<String> toout;
       try{ Accesso.autentica();
            Documenti.recuperaurlsdocumenti();
            List<TreeMap<String,String>> rit=Documenti.conta();
            // With no sections found, the session is closed before NO_DATA is raised, because the
            // catch block exits without logging out.
            if(rit.isEmpty()) {
                Accesso.logout();
                throw new TsException(TsException.eErrori.NO_DATA);
            }
            toout=new ArrayList<String>();
            for(TreeMap<String,String> ele : rit) {
                // In mypage mode a section matches when its description starts with the label;
                // otherwise the whole description must equal it, case ignored.
                if(RigaComando.isMypage()) {
                    if(ele.get("descrizione").startsWith("VISURE, FASCICOLI E BLOCCHI")) 
                        toout.addAll(documentimypage(ele.get("descrizione"),ele.get("href")));
                }
                else {
                    if(ele.get("descrizione").equalsIgnoreCase("VISURE, FASCICOLI E BLOCCHI")) 
                        toout.addAll(documenti(ele.get("descrizione"),ele.get("href")));
                }
            }
            Accesso.logout();
            // NO_DATA is also raised when matching sections exist but none produced a row; logout
            // has already happened by then.
            if(toout.isEmpty()) throw new TsException(TsException.eErrori.NO_DATA);
            Datainout.scriviout(toout);
       }catch(Throwable t){
            System.err.println("[DEBUG]");
            t.printStackTrace();
            System.err.println("[/DEBUG]");
            new Gerrori(t,new GetDoc().getClass());
            Gerrori.scrivierrore();
            System.exit(0);
        }
        // opok is reached only on success, because every failure path leaves through System.exit
        // in the catch block.
        Gerrori.opok();
        
    }
}
