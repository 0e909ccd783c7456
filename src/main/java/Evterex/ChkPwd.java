/*
 * Command-line credential check: it configures RigaComando with three expected arguments, opens
 * the display and a new connector, then logs in and out, reporting any failure through Gerrori.
 */
package Evterex;

import uty.Connettore;
import uty.Gerrori;

public class ChkPwd {

	public static void main(String[] args) {

		RigaComando.getInstance().setCheckdacbl(false);
		RigaComando.getInstance().setArgomenti(args);
		RigaComando.getInstance().setNarg(3);
		RigaComando.getInstance().go();
		RigaComando.getInstance().getVi("Accesso sito Evterex", "");

		RigaComando.getInstance().attivavideo();
		RigaComando.getInstance().setCo(new Connettore());

		try {
			Accesso.autentica();
			Accesso.logout();
		} catch (Throwable t) {
			new Gerrori(t, new ChkPwd().getClass());
			Gerrori.scrivierrore();
			
			System.exit(0);
		}
		
		Gerrori.opok();
	}
}
