/*
 * Checks that ChkPwd ends with esito 00 for each kind of login the Portale data offers, and with
 * an authentication error for a wrong password. riuscito itself asserts the esito line.
 */
package Evterex;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** ChkPwd, login then logout, through the stand-in. */
public class ChkPwdTest extends PortaleBase {

	@Test
	public void accessoClassico() throws Exception {
		riuscito("ChkPwd", "CLA0001", "segreta1", null);
		// home page at the root, frames with relative addresses
		riuscito("ChkPwd", "RAD0001", "segreta11", null);
	}

	@Test
	public void domandaSegretaEMyPage() throws Exception {
		riuscito("ChkPwd", "DOM0001", "segreta2", null);
		riuscito("ChkPwd", "MYP0001", "segreta8", null);
	}

	@Test
	public void passwordErrata() throws Exception {
		assertTrue(leggi(esegui("ChkPwd", "CLA0001", "sbagliata", null), "esito").startsWith(errore("Autenticazione fallita")));
	}

	@Test
	public void sessioneRimastaAperta() throws Exception {
		// This account starts with a session left open, so the login goes through the form that
		// asks to close it.
		riuscito("ChkPwd", "APE0001", "segreta3", null);
	}

	@Test
	public void debugScriveLogEPagine() throws Exception {
		// DEBUG sends the wire log of the HTTP client to logfile.txt in TEMPDIR and saves each
		// fetched page there, numbered from 00001.html; that first page holds the login form.
		File dir = riuscito("ChkPwd", "CLA0001", "segreta1", null, "DEBUG");
		assertTrue(leggi(dir, "logfile.txt").contains("[DEBUG] DefaultClientConnection - Sending request: CONNECT mypage.infocamere.it:443"));
		assertTrue(leggi(dir, "00001.html").contains("eaco_form"));
	}
}
