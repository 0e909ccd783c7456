package Evterex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The X1 sample ends, and prints the two substrings that GetEc uses. */
public class X1Test {

	@Test
	public void stampa() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream prima = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			X1.main(new String[0]);
		} finally {
			System.setOut(prima);
		}
		assertEquals(String.join(System.lineSeparator(), "-00000060", "0123456789", "012345678", ""), out.toString());
	}
}
