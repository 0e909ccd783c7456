package Evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the programs as a user does: each main in its own JVM (the mains end in System.exit),
 * against the portal stand-in stubs/Portale.java with its sample data, started once.
 */
public abstract class PortaleBase {

	private static int porta = 0;
	private static String trust = null;

	static synchronized int porta() throws Exception {
		if (porta == 0) {
			Process p = new ProcessBuilder(java(), "stubs/Portale.java", "0", "stubs/portale.txt", "target/portale").redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			String riga = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			Matcher m = Pattern.compile("localhost:(\\d+) trustStore (.+)").matcher(String.valueOf(riga));
			assertTrue("stand-in non avviato: " + riga, m.find());
			porta = Integer.parseInt(m.group(1));
			trust = m.group(2);
		}
		return porta;
	}

	static String java() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	/** Runs Evterex.programma with these arguments in the working directory dir. */
	static void lancia(File dir, String programma, String... argomenti) throws Exception {
		List<String> comando = new ArrayList<>(Arrays.asList(java(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
		if (trust != null)
			comando.addAll(Arrays.asList("-Djavax.net.ssl.trustStore=" + trust, "-Djavax.net.ssl.trustStorePassword=changeit"));
		comando.add("Evterex." + programma);
		comando.addAll(Arrays.asList(argomenti));
		Process p = new ProcessBuilder(comando).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.txt")).start();
		assertTrue(programma + " non termina", p.waitFor(120, TimeUnit.SECONDS));
	}

	static File cartella(String nome) throws IOException {
		Files.createDirectories(Paths.get("target"));
		return Files.createTempDirectory(Paths.get("target").toAbsolutePath(), nome).toFile();
	}

	/** Runs programma for the user against the stand-in, with the file dacbl when given; returns TEMPDIR. */
	static File esegui(String programma, String utente, String password, String dacbl, String... opzioni) throws Exception {
		File dir = cartella(programma);
		File tempdir = new File(dir, "tmp");
		tempdir.mkdir();
		if (dacbl != null)
			Files.write(new File(tempdir, "dacbl").toPath(), dacbl.getBytes(StandardCharsets.ISO_8859_1));
		List<String> argomenti = new ArrayList<>(Arrays.asList(utente, password, tempdir.getPath(), "PROXY=localhost:" + porta(), "NOWIN"));
		argomenti.addAll(Arrays.asList(opzioni));
		lancia(dir, programma, argomenti.toArray(new String[0]));
		return tempdir;
	}

	/** Runs programma as esegui does and checks that it ends with esito 00; returns TEMPDIR. */
	static File riuscito(String programma, String utente, String password, String dacbl, String... opzioni) throws Exception {
		File dir = esegui(programma, utente, password, dacbl, opzioni);
		assertEquals(OK, leggi(dir, "esito"));
		return dir;
	}

	static String leggi(File dir, String nome) throws IOException {
		return new String(Files.readAllBytes(new File(dir, nome).toPath()), StandardCharsets.ISO_8859_1);
	}

	static List<String> acbl(File dir) throws IOException {
		return Files.readAllLines(new File(dir, "acbl").toPath(), StandardCharsets.ISO_8859_1);
	}

	/** The record Gerrori writes for a TsException with this message. */
	static String errore(String messaggio) {
		return String.format("91|%-50s|%-256s|", "TsException", messaggio);
	}

	static final String OK = "00|Operazione completata";
}
