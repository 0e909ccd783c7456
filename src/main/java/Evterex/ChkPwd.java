package Evterex;

import uty.Connettore;
import uty.Gerrori;

public class ChkPwd {

	public static void main(String[] args) {

		RigaComando.getInstance_2().setCheckdacbl(false);
		RigaComando.getInstance_2().setArgomenti(args);
		RigaComando.getInstance_2().setNarg(3);
		RigaComando.getInstance_2().go();
		RigaComando.getInstance_2().getVi("Accesso sito Evterex", "");

		RigaComando.getInstance_2().attivavideo();
		RigaComando.getInstance_2().setCo(new Connettore());

		// Login followed at once by logout. Any failure is written through Gerrori, and the
		// process still exits with status 0.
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
