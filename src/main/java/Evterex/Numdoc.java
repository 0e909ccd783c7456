/*
 * Command-line entry that logs in, counts the downloadable documents in each category and writes
 * one fixed-width line per category.
 */
package Evterex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import uty.Connettore;
import uty.Datainout;
import uty.Gerrori;
import uty.TsException;

public class Numdoc {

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
			Documenti.recuperaurlsdocumenti();
			List<TreeMap<String,String>> rit=Documenti.conta();
			// Logout comes before the emptiness check, so a run with no categories still closes
			// the session before failing with NO_DATA.
			Accesso.logout();
			if (rit.isEmpty()) throw new TsException(TsException.eErrori.NO_DATA);
			List<String> toout=new ArrayList<String>();
			for(TreeMap<String,String> ele:rit) {
				// The description is left-aligned in 128 characters, and longer text is not cut;
				// the count follows as 3 digits. For example, "Visure" with "7" becomes "Visure",
				// 122 spaces, then "007".
				toout.add(String.format("%-128s%03d",ele.get("descrizione"),Integer.parseInt(ele.get("elementi"))));
			}
			Datainout.scriviout(toout);
		} catch (Throwable t) {
			new Gerrori(t, new Numdoc().getClass());
			Gerrori.scrivierrore();
			System.exit(0);
		}
		Gerrori.opok();
	}

}
