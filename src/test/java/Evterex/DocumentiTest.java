/*
 * Checks the acbl records of Numdoc and GetDoc, for a classic account and a MyPage one. Numdoc
 * writes one record per document type with its count, and GetDoc one per listed document with the
 * file it downloaded into TEMPDIR. It also checks the error when an account has nothing.
 */
package Evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** Numdoc and GetDoc through the stand-in, classic and MyPage. */
public class DocumentiTest extends PortaleBase {

	private static final String VISURE = "VISURE, FASCICOLI E BLOCCHI";

	/**
	 * Builds a GetDoc record: eight fields left-aligned and padded to 128, 128, 64, 64, 64, 10, 32
	 * and 256 characters, 776 in all. The last field is the full path of the downloaded file in
	 * TEMPDIR, or blank when the document has no file.
	 */
	private static String record(File dir, String ragsoc, String documento, String provnrea, String stato, String id, String data, String giorni, String file) {
		return String.format("%-128s%-128s%-64s%-64s%-64s%-10s%-32s%-256s", ragsoc, documento, provnrea, stato, id, data, giorni, file.isEmpty() ? "" : dir + File.separator + file);
	}

	@Test
	public void numdocClassico() throws Exception {
		File dir = riuscito("Numdoc", "CLA0001", "segreta1", null);
		// A classic type line is the name padded to 128, then the count in three digits, so 23
		// gives 023.
		assertEquals(List.of(String.format("%-128s023", VISURE), String.format("%-128s002", "CERTIFICATI")), acbl(dir));
	}

	@Test
	public void numdocMyPage() throws Exception {
		File dir = riuscito("Numdoc", "MYP0001", "segreta8", null);
		// A MyPage line has the name and the prospetti code padded to 64 each, before the
		// three-digit count.
		assertEquals(List.of(String.format("%-64s%-64s012", VISURE, "prospetti.imprese.visure"), String.format("%-64s%-64s001", "CERTIFICATI", "prospetti.imprese.certificati")), acbl(dir));
	}

	@Test
	public void getdocClassicoTrePagine() throws Exception {
		File dir = riuscito("GetDoc", "CLA0001", "segreta1", null);
		List<String> righe = acbl(dir);
		// 23 documents over three pages; VO 1022/26 is Disponibile with no file to download, so it is skipped
		assertEquals(22, righe.size());
		// Records follow the listing order across pages, so index 21 is the last document of the
		// third page.
		assertEquals(record(dir, "ROSSI SRL", "Visura ordinaria", "RM/123400", "Pronto", "VO 1001/26", "01/12/2026", "30", "VO1001_26_vo1001.pdf"), righe.get(0));
		// An Evaso document has no file, so its last field is blank.
		assertEquals(record(dir, "VERDI SNC", "Visura ordinaria", "RM/123407", "Evaso", "VO 1008/26", "08/12/2026", "23", ""), righe.get(7));
		assertEquals(record(dir, "VERDI SNC", "Visura ordinaria", "RM/123422", "Disponibile", "VO 1023/26", "23/12/2026", "8", "VO1023_26_vo1023.pdf"), righe.get(21));
		assertEquals("visura 1023", leggi(dir, "VO1023_26_vo1023.pdf"));
		// Only 20 PDF files are written for the 22 records, since records such as the Evaso one
		// carry no file.
		assertEquals(20, dir.list((d, n) -> n.endsWith(".pdf")).length);
	}

	@Test
	public void getdocMyPageFigliEDuePagine() throws Exception {
		File dir = riuscito("GetDoc", "MYP0001", "segreta8", null);
		List<String> righe = acbl(dir);
		assertEquals(15, righe.size());
		assertEquals(record(dir, "ROSSI SRL", "Fascicolo", "MI/765400", "Disponibile - 20 giorni", "P2001", "01/11/2026", "20", "p2001.pdf"), righe.get(0));
		// A child document follows its parent with the parent's company, number, state, id, date
		// and days; only its name and file differ.
		assertEquals(record(dir, "ROSSI SRL", "Statuto", "MI/765400", "Disponibile - 20 giorni", "P2001", "01/11/2026", "20", "st2001.pdf"), righe.get(1));
		// The state text is joined with the days, as the listing shows it, and this record has no
		// file.
		assertEquals(record(dir, "GIALLI SRL", "Fascicolo", "MI/765404", "Evaso - 16 giorni", "P2005", "05/11/2026", "16", ""), righe.get(6));
		assertEquals(record(dir, "BIANCHI SPA", "Atto costitutivo", "MI/765411", "Disponibile - 9 giorni", "P2012", "12/11/2026", "9", "ac2012.pdf"), righe.get(14));
		assertEquals("bilancio 2001", leggi(dir, "bi2001.pdf"));
		assertEquals("atto 2012", leggi(dir, "ac2012.pdf"));
	}

	@Test
	public void nessunDocumento() throws Exception {
		// An account with no documents gives this error in either program, rather than an empty
		// acbl.
		assertTrue(leggi(esegui("Numdoc", "NOS0001", "segreta7", null), "esito").startsWith(errore("Nessun dato recuperato")));
		assertTrue(leggi(esegui("GetDoc", "DIS0001", "segreta9", null), "esito").startsWith(errore("Nessun dato recuperato")));
	}
}
