package uty;

import java.util.TreeMap;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Keeps a sorted map of one element's attributes. The map is rebuilt on every setelement.
 */
public class ElementAttr {

	private Element runelement = null;
	private TreeMap<String,String> mapattrelement = new TreeMap<String,String>();
	private Attributes attrelement = null;
	private String elementid = null;
	
	public ElementAttr() {
	}

	public ElementAttr(Source s,String elementid) throws TsException {
		// Creatore elemento e popola attributi
		this.elementid = elementid;
		runelement = s.getElementById(this.elementid);
		// If no element has this id, the first element whose name attribute matches is used
		// instead, ignoring case.
		if (runelement == null) {
			// sei sicuro sia id ?? magari è un nome. cerca il primo
			runelement = s.getFirstElement("name", elementid, false);
		}
		runattr();
	}

	public ElementAttr(Element e) throws TsException {
		// Creatore elemento e popola attributi
		runelement = e;
		runattr();
	}
	
	/**
	 * Setta l'oggetto elemento
	 * @param e
	 * @throws TsException 
	 */
	public void setelement(Element e) throws TsException {
		// Setta l'elemento e popola gli attributi
		runelement = e;
		runattr();
	}
	
	/**
	 * Setta l'oggetto elemento
	 * @param e
	 * @param elemento
	 * @throws TsException 
	 */
	public void setelement(Element e,String elemento) throws TsException {
		// Setta l'elemento e popola gli attributi
		runelement = e;
		elementid = elemento;
		runattr();
	}
	
	/**
	 * Ritorna l'oggetto costitutivo l'elemento
	 */
	public Element getelement() {
		return runelement;
	}

	/**
	 * Impostera la mappa att con tutti gli attributi dell'elemento
	 * @throws TsException 
	 */
	public void runattr() throws TsException {
		// Pulisci contenitore da analisi con elemento precendete...
		mapattrelement.clear();
		// The map is already cleared here, so after this exception haveattr answers false for
		// every key.
		if (runelement == null) {
			TsException e = new TsException(TsException.eErrori.ELEMENT_NOT_FOUND);
			e.setMessage(e.getMessage()+" ("+elementid+")");
			throw(e);
		}
		// Salva l'elenco degli attributi in Attributes
		attrelement = runelement.getAttributes();
		// Carica nella mappa attributi
		for (Attribute att : attrelement) {
			// If a key repeats, the later value replaces the earlier one.
			mapattrelement.put(att.getKey(), att.getValue());
		}
	}
	
	/**
	 * Ritorna la classe attributi Attributes
	 */
	public Attributes getattr() {
		return attrelement;
	}

	/**
	 * Ritorna true se l'elemento ha l'attributo passato
	 * @param attributo
	 * @return 
	 */
	public boolean haveattr(String attributo) {
		if (mapattrelement.containsKey(attributo)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ritorna il valore dell'attributo passato
	 * @param attributo
	 * @return String
	 */
	public String getattributo(String attributo) {
		// Lookups are exact on the key. A missing attribute gives null.
		if (haveattr(attributo)) {
			return mapattrelement.get(attributo);
		} else {
			return null;
		}
	}
}
