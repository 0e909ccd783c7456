package Evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** ChkPwd, login then logout, through the stand-in. */
public class ChkPwdTest extends PortaleBase {

	@Test
	public void accessoClassico() throws Exception {
		assertEquals(OK, leggi(esegui("ChkPwd", "CLA0001", "segreta1", null), "esito"));
	}

	@Test
	public void domandaSegretaEMyPage() throws Exception {
		assertEquals(OK, leggi(esegui("ChkPwd", "DOM0001", "segreta2", null), "esito"));
		assertEquals(OK, leggi(esegui("ChkPwd", "MYP0001", "segreta8", null), "esito"));
	}

	@Test
	public void passwordErrata() throws Exception {
		assertTrue(leggi(esegui("ChkPwd", "CLA0001", "sbagliata", null), "esito").startsWith(errore("Autenticazione fallita")));
	}

	@Test
	public void sessioneRimastaAperta() throws Exception {
		assertEquals(OK, leggi(esegui("ChkPwd", "APE0001", "segreta3", null), "esito"));
	}

	@Test
	public void debugScriveLogEPagine() throws Exception {
		File dir = esegui("ChkPwd", "CLA0001", "segreta1", null, "DEBUG");
		assertEquals(OK, leggi(dir, "esito"));
		assertTrue(leggi(dir, "logfile.txt").contains("[DEBUG] DefaultClientConnection - Sending request: CONNECT mypage.infocamere.it:443"));
		assertTrue(leggi(dir, "00001.html").contains("eaco_form"));
	}
}
