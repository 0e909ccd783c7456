/*
 * Runs ChkPwd with malformed arguments or options. Each test checks the start of the esito record
 * that the run leaves, which is a TsException record carrying the message for that error.
 */
package Evterex;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The argument and option errors of Environment.elabora and setTempdir: the record goes to ./esito. */
public class ArgomentiTest extends PortaleBase {

	private static String esito(String... argomenti) throws Exception {
		File dir = cartella("argomenti");
		lancia(dir, "ChkPwd", argomenti);
		return leggi(dir, "esito");
	}

	@Test
	public void troppoPochiArgomenti() throws Exception {
		// With too few arguments, the record goes on after the message with the class and the
		// method, padded to 50 and 20 characters.
		assertTrue(esito("onlyone").startsWith(errore("Numero di argomenti non valido") + String.format("%-50s|%-20s|", "Evterex.RigaComando", "go")));
	}

	@Test
	public void tempdirInesistente() throws Exception {
		// The path is relative to the fresh working directory, where it does not exist.
		assertTrue(esito("u", "p", "non/esiste").startsWith(errore("Direttorio Temporaneo non valido")));
	}

	@Test
	public void portaProxyNonNumerica() throws Exception {
		// abc stands where the proxy port is read.
		assertTrue(esito("u", "p", ".", "PROXY=host:abc").startsWith(errore("Proxy Port non valida")));
	}

	@Test
	public void timeoutNonNumerico() throws Exception {
		assertTrue(esito("u", "p", ".", "TIMEOUT=abc").startsWith(errore("Timeout non numerico")));
	}
}
