/*
 * Static helpers that search a Jericho element tree for tags of one name whose attribute equals a
 * value or starts with it, and resolve form actions against a Connettore's last request. Each
 * search takes every descendant tag of that name and loads its attributes into one reused
 * ElementAttr. A null value matches any element that merely has the attribute. Any exception on a
 * single element is swallowed, so that element is skipped. normalizzarichiesta reads co.req and
 * co.targethost, so a request must have run first.
 */
package uty;

import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class ElementUty {

	
	/**
	 * Returns all matches in document order with an exactly equal value; the list is empty, never
	 * null, when nothing matches.
	 */
	public static List<Element> getallelements(Element elemento,String tipoelemento,String attributo,String value) {
		List<Element> ritorno = new ArrayList<Element>();
		List<Element> elements = elemento.getAllElements(tipoelemento);
		ElementAttr ea = new ElementAttr();
		if (! elements.isEmpty()) {
			for (Element e:elements) {
				try {
					ea.setelement(e);
					if (ea.haveattr(attributo)) {
						if (value != null) {
							if (ea.getattributo(attributo).equals(value)) {
								ritorno.add(e);
							}
						} else {
							ritorno.add(e);
						}
					}
				} catch (Throwable e1) {}
			}
			return ritorno;
		} else {
			return ritorno;
		}
	}
	
	/**
	 * Same as getallelements, but the attribute only needs to begin with value.
	 */
	public static List<Element> getallelementsStartWith(Element elemento,String tipoelemento,String attributo,String value) {
		List<Element> ritorno = new ArrayList<Element>();
		List<Element> elements = elemento.getAllElements(tipoelemento);
		ElementAttr ea = new ElementAttr();
		if (! elements.isEmpty()) {
			for (Element e:elements) {
				try {
					ea.setelement(e);
					if (ea.haveattr(attributo)) {
						if (value != null) {
							if (ea.getattributo(attributo).startsWith(value)) {
								ritorno.add(e);
							}
						} else {
							ritorno.add(e);
						}
					}
				} catch (Throwable e1) {}
			}
			return ritorno;
		} else {
			return ritorno;
		}
	}
	
	/**
	 * Ritorna una lista di al piu limit elementi
	 * @param elemento
	 * @param tipoelemento
	 * @param attributo
	 * @param value
	 * @param limit
	 * @return
	 */
	public static List<Element> getallelements(Element elemento,String tipoelemento,String attributo,String value,int limit) {
		// With 5 matches and limit 2 the first two come back as a subList view of the full list; a
		// limit of 0 or less returns every match.
		List<Element> ritorno = getallelements(elemento, tipoelemento, attributo, value);
		if (limit > 0) {
			if (ritorno.size() > limit) {
				return ritorno.subList(0, limit);
			} else {
				return ritorno;
			}
		} else {
			return ritorno;
		}
	}
	
	
	/**
	 * Accepts an Element or a whole Source; any other type, null included, gives null. Returns the
	 * first match in document order.
	 */
	public static Element getelement(Object elemento,String tipoelemento,String attributo,String value) {
		List<Element> elements = new ArrayList<Element>();
		Element ritorno = null;
		if (elemento instanceof Element) {
			elements = ((Element) elemento).getAllElements(tipoelemento);
		} else if (elemento instanceof Source) {
			elements = ((Source) elemento).getAllElements(tipoelemento);
		} else {
			return ritorno;
		}
		ElementAttr ea = new ElementAttr();
		if (! elements.isEmpty()) {
			for (Element e:elements) {
				try {
					ea.setelement(e);
					if (ea.haveattr(attributo)) {
						if (value == null) {
							return e;
						} else if (ea.getattributo(attributo).equals(value)) {
							return e;
						}
					}
				} catch (Throwable e1) {}
			}
			return ritorno;
		} else {
			return ritorno;
		}
	}
	
	/**
	 * First element whose attribute starts with value, or null.
	 */
	public static Element getelementstartwith(Object elemento,String tipoelemento,String attributo,String value) {
		List<Element> elements = new ArrayList<Element>();
		Element ritorno = null;
		if (elemento instanceof Element) {
			elements = ((Element) elemento).getAllElements(tipoelemento);
		} else if (elemento instanceof Source) {
			elements = ((Source) elemento).getAllElements(tipoelemento);
		} else {
			return ritorno;
		}
		ElementAttr ea = new ElementAttr();
		if (! elements.isEmpty()) {
			for (Element e:elements) {
				try {
					ea.setelement(e);
					if (ea.haveattr(attributo)) {
						if (value == null) {
							return e;
						} else if (ea.getattributo(attributo).startsWith(value)) {
							return e;
						}
					}
				} catch (Throwable e1) {}
			}
			return ritorno;
		} else {
			return ritorno;
		}
	}
	
	/**
	 * True as soon as one element matches exactly; otherwise false.
	 */
	public static boolean containelement(Element elemento,String tipoelemento,String attributo,String value) {
		List<Element> elements = elemento.getAllElements(tipoelemento);
		ElementAttr ea = new ElementAttr();
		if (! elements.isEmpty()) {
			for (Element e:elements) {
				try {
					ea.setelement(e);
					if (ea.haveattr(attributo)) {
						if (value == null) {
							return true;
						} else if (ea.getattributo(attributo).equals(value)) {
							return true;
						}
					}
				} catch (Throwable e1) {}
			}
			return false;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Prefix version of containelement.
	 */
	public static boolean containelementStartwith(Element elemento,String tipoelemento,String attributo,String value) {
		List<Element> elements = elemento.getAllElements(tipoelemento);
		ElementAttr ea = new ElementAttr();
		if (! elements.isEmpty()) {
			for (Element e:elements) {
				try {
					ea.setelement(e);
					if (ea.haveattr(attributo)) {
						if (value == null) {
							return true;
						} else if (ea.getattributo(attributo).startsWith(value)) {
							return true;
						}
					}
				} catch (Throwable e1) {}
			}
			return false;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Turns a form action into an absolute URL. An action starting with http is kept, one starting
	 * with "/" gets the host prefixed, and any other action is resolved against the folder of the
	 * last request. A null action raises NORMALIZE_ERROR.
	 */
	public static String normalizzarichiesta(Connettore co,String action)  throws Throwable {
		if (action == null) {
			TsException e = new TsException(TsException.eErrori.NORMALIZE_ERROR);
			e.setMessage(e.getMessage()+" (action = null)");
			throw(e);
		}
		action = action.replaceAll("\n", "");
		action = action.replaceAll("\r", "");
		// Every space is removed, including those inside the path or query.
		action = action.replaceAll(" ", "");
		if (! action.startsWith("http")) {
			if (! action.startsWith("/")) {
				// A null request URI raises NORMALIZE_ERROR instead of guessing a base.
				if (co.req.getURI() != null) {
					// The folder is cut at the last "/" before any query, so "/p.php?x=a/b" gives the
					// root and "x.php" becomes host + "/x.php".
					String uri = co.req.getURI().toString().replaceAll("\\?.*$", "");
					// With no "/" in the request URI, the action is returned unchanged.
					if (uri.lastIndexOf("/") >= 0) {
						// An absolute request URI already has its host, so only its folder is
						// prefixed.
						if (uri.toLowerCase().startsWith("http")) {
							action = uri.substring(0, uri.lastIndexOf("/"))+"/"+action;
						} else {
							action = co.targethost.toURI()+uri.substring(0, uri.lastIndexOf("/"))+"/"+action;						
						}
					}
				} else {
					TsException e = new TsException(TsException.eErrori.NORMALIZE_ERROR);
					e.setMessage(e.getMessage()+" (Uri: "+co.req.getURI()+" - Action: "+action+")");
					throw(e);
				}
			} else {
				action = co.targethost.toURI()+action;
			}
		}
		return action;
	}
	
	
}
