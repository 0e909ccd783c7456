/*
 * Runs GetSaldo for accounts whose saldo pages differ and checks the one acbl line. Where there is
 * no saldo, it checks the error instead and that no acbl is written.
 */
package Evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** GetSaldo through the stand-in: tariffa, diritti and ICONTO, each eight digits and a sign. */
public class SaldoTest extends PortaleBase {

	private static String saldo(String utente, String password) throws Exception {
		File dir = riuscito("GetSaldo", utente, password, null);
		// trim drops the line end after the record.
		return leggi(dir, "acbl").trim();
	}

	@Test
	public void saldoClassico() throws Exception {
		// 00123456+ is 1.234,56 in cents, with a plus sign.
		assertEquals("00123456+00007890+00000000+", saldo("CLA0001", "segreta1"));
	}

	@Test
	public void pagineDelSaldoClassico() throws Exception {
		assertEquals("00020000+00003050+00054321+", saldo("IDP0001", "segreta5"));
		assertEquals("00000000+00000000+00000987+", saldo("IDS0001", "segreta6"));
		assertEquals("00005000+00002500+00000000+", saldo("CON0001", "segreta4"));
		// Negative diritti and ICONTO amounts carry a minus as their sign.
		assertEquals("00020000+00003050-00054321-", saldo("NEG0001", "segreta10"));
	}

	@Test
	public void saldoMyPageArrotondatoEDistributore() throws Exception {
		assertEquals("00123456+00000105+00001230-", saldo("MYP0001", "segreta8"));
		assertEquals("00099900+00000000+00004500+", saldo("DIS0001", "segreta9"));
	}

	@Test
	public void nessunSaldo() throws Exception {
		File dir = esegui("GetSaldo", "NOS0001", "segreta7", null);
		assertTrue(leggi(dir, "esito").startsWith(errore("Elemento non trovato (saldoIDP)")));
		// The failed run leaves no acbl behind.
		assertFalse(new File(dir, "acbl").exists());
	}
}
