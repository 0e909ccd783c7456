/*
 * Models one document row read from an HTML listing page and the download request for its file.
 * setField fills the display columns by column index. setLink or setLinkChild reads the element's
 * onclick text, splits it on '#', and builds a FormEntity whose parameters target the download
 * URL. plid must be set before the link, because the request copies it at that moment. The
 * nomifile list remembers base file names already seen, so reusing the object for a later row with
 * the same file name leaves fe null. toString renders the row as fixed-width columns.
 */
package uty;

import Evterex.EvterexUrl;
import Evterex.RigaComando;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;

public class MyDoc 
{
	private String  ragsoc="";
	private String tipodoc="";
	private String provnrea="";
	private String stato="";
	private String identificativo="";
	private String datarich="";
	private String tresiduo="";
	private String nomefile="";
	private Element link=null ;
	private String dati[]=null;
	private FormEntity fe=null;
	private String nomefilebase=null;
	/**
	 * Base names already requested through this object; used to drop duplicates.
	 */
	private List<String> nomifile= new ArrayList<String>(); 
	private String plid="";
	
	public String getRagsoc() 
	{
		return ragsoc;
	}
	public void setRagsoc(String ragsoc) 
	{
		this.ragsoc = ragsoc;
	}
	public String getTipodoc() 
	{
		return tipodoc;
	}
	public void setTipodoc(String tipodoc) 
	{
		this.tipodoc = tipodoc;
	}
	public String getProvnrea() 
	{
		return provnrea;
	}
	public void setProvnrea(String provnrea) 
	{
		this.provnrea = provnrea;
	}
	public String getStato() 
	{
		return stato;
	}
	public void setStato(String stato) 
	{
		this.stato = stato;
	}
	public String getIdentificativo() 
	{
		return identificativo;
	}
	public void setIdentificativo(String identificativo) 
	{
		this.identificativo = identificativo;
	}
	public String getDatarich() 
	{
		return datarich;
	}
	public void setDatarich(String datarich) 
	{
		this.datarich = datarich;
	}
	public String getTresiduo() 
	{
		return tresiduo;
	}
	public void setTresiduo(String tresiduo)
	{
		this.tresiduo = tresiduo;
	}
	public String getNomefile() 
	{
		return nomefile;
	}
	public void setNomefile(String nomefile) 
	{
		this.nomefile = nomefile;
	}
	public Element getLink() 
	{
		return link;
	}
		
	public String getPlid() {
		return plid;
	}
	public void setPlid(String plid) {
		this.plid = plid;
	}
	/**
	 * Reads onclick from the element itself, whereas setLink reads it from the element's first img
	 * child. In both methods, when the attribute is missing or unreadable, fe stays null, nomefile
	 * stays empty and the old dati array is kept.
	 */
	public void setLinkChild(Element link) {
		
		this.link = link;
		fe=null;
		setNomefile("");
		if (this.link==null)    
			   return;
		ElementAttr ea=null;
		try {ea=new ElementAttr(link);} catch (Throwable t) {return;}
		String oc=ea.getattributo("onclick");
		if ( oc==null ) return; 
			// Strips the callDownloadUrl(' prefix and the ') suffix, so
			// callDownloadUrl('a#b#c#d#e') yields the five parts a to e.
			oc=oc.replaceAll("callDownloadUrl\\(\\'", "").replaceAll("\\'\\)", "");
			dati=oc.split("#");
			generarichiesta();
	}
	public void setLink(Element link) 
	{
		
		this.link = link;
		fe=null;
		setNomefile("");
		if (this.link==null)    
			   return;
		Element img=this.link.getFirstElement("img");
			
		if (img!=null)
		{
			ElementAttr ea=null;
			try {ea=new ElementAttr(img);} catch (Throwable t) {return;}
			String oc=ea.getattributo("onclick");
			if ( oc==null ) return; 
				oc=oc.replaceAll("callDownloadUrl\\(\\'", "").replaceAll("\\'\\)", "");
				dati=oc.split("#");
				generarichiesta();
		}
		else 
			return;
	}
	private void generarichiesta()
	{
		// Fewer than five '#' parts produce no request, and fe stays null.
		if ( dati.length<5)
			return;
		fe= new FormEntity();
		fe.setUrl(EvterexUrl.mydowndocurl);
        fe.addnvps("p_l_id", plid);
        fe.addnvps("p_p_cacheability", "cacheLevelPage");
        fe.addnvps("p_p_id", "1_WAR_prospettiportlet");
        fe.addnvps("p_p_lifecycle", "2");
        fe.addnvps("p_p_mode", "view");
        fe.addnvps("p_p_state", "normal");
        fe.addnvps("_1_WAR_prospettiportlet_type", "singolo");
        fe.addnvps("_1_WAR_prospettiportlet_path", dati[0]);
        fe.addnvps("_1_WAR_prospettiportlet_documentoRich",dati[1]);
        fe.addnvps("_1_WAR_prospettiportlet_dettaglioRich",dati[2]);
        fe.addnvps("_1_WAR_prospettiportlet_inquiry",dati[3]);
        fe.addnvps("_1_WAR_prospettiportlet_fkInteInquiry",dati[4]);
        // Base name is the text after the last '/', for example "/x/y/doc.pdf" gives "doc.pdf". If
        // that name was seen before, the request is dropped and nomefile stays empty.
        if ( nomifile.contains(dati[0].substring( dati[0].lastIndexOf("/")+1)) )
        {	
        	fe=null;
        	return;
        }
        this.setNomefilebase(dati[0].substring( dati[0].lastIndexOf("/")+1));
        nomifile.add(this.getNomefilebase());
        this.setNomefile(RigaComando.getTempdir()+File.separator+this.getNomefilebase());
		return;
		
	}
	public String getNomefilebase() 
	{
		return nomefilebase;
	}
	public void setNomefilebase(String nomefilebase) 
	{
		this.nomefilebase = nomefilebase;
	}
	public String[] getDati() 
	{
		return dati;
	}
	public void setDati(String[] dati) 
	{
		this.dati = dati;
	}
	public FormEntity getFe() 
	{
		return fe;
	}
	public void setFe(FormEntity fe) 
	{
		this.fe = fe;
	}
	/**
	 * Indexes 3 and 5, and any others not listed, are ignored.
	 */
	public void setField(String valore,int indice)
	{
		switch (indice)
		{
			case 1:setIdentificativo(valore);  break;
			case 2:setDatarich(valore);break;
			case 4:
				   setStato(valore);
				   // Keeps only the digits of the status text, so "scade tra 12 gg" gives "12",
				   // and text without digits gives "0".
				   valore=valore.replaceAll("\\D+","").trim().equals("")  ? "0":valore.replaceAll("\\D+","")  ;
				   setTresiduo(valore);  break;
			case 6:setRagsoc(valore);break;
			case 7:setProvnrea(valore);break;
			case 8:setTipodoc(valore);break;	
			default:
		}
	}
	public String toString() {
		
	  // Widths are minimums: %-Ns pads shorter values with spaces but never truncates longer ones,
	  // so a row can exceed the nominal total width.
	  return String.format("%-128s%-128s%-64s%-64s%-64s%-10s%-32s%-256s", getRagsoc(),getTipodoc(),getProvnrea(),getStato(),getIdentificativo(),getDatarich(),getTresiduo(),getNomefile());	
	}

}
