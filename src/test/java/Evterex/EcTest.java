/*
 * Runs GetEc with the requests written to dacbl and compares the acbl records field by field, for
 * a classic account and a MyPage one. The records cover annual totals, the monthly versamenti,
 * consumi and saldo, and the single versamento and consumo lines. The last test checks the errors
 * when there is nothing to do.
 */
package Evterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** GetEc through the stand-in: the requests of dacbl, the records in acbl. */
public class EcTest extends PortaleBase {

	/** The records with the padding shown as one "|", to compare their fields. */
	private static List<String> estratto(String utente, String password, String dacbl) throws Exception {
		File dir = riuscito("GetEc", utente, password, dacbl);
		List<String> ritorno = new ArrayList<>();
		for (String riga : acbl(dir)) {
			// Lengths are checked before the padding is folded: A records are 763 characters, C
			// records 796 and the others 795. On failure, the message is the record itself.
			assertEquals(riga, riga.startsWith("A") ? 763 : riga.startsWith("C") ? 796 : 795, riga.length());
			// Runs of two or more spaces become one |, trailing spaces are dropped, and single
			// spaces inside a field stay, as in SALDO DEL MESE.
			ritorno.add(riga.replaceAll(" {2,}", "|").replaceAll(" +$", ""));
		}
		return ritorno;
	}

	@Test
	public void estrattoContoClassico() throws Exception {
		List<String> r = estratto("CLA0001", "segreta1", "A2026\nM202603\nV202603\nC202603\n");
		// A gives five records and M three. V and C each give the same fifteen, twelve V records
		// then three C records, which the last assertion compares.
		assertEquals(5 + 3 + 12 + 3 + 12 + 3, r.size());
		assertEquals("A202600MARZO|0013260000002600|", r.get(1));
		assertEquals("A202600TOTALE ANNO|0013260000126956|", r.get(4));
		assertEquals("M202603VERSAMENTI|00126600000060001|", r.get(5));
		assertEquals("M202603CONSUMI|00000850000012002|", r.get(6));
		// Each monthly amount is eight digits of cents, and the saldo is versamenti less consumi:
		// 126600 - 850 = 125750 and 6000 - 1200 = 4800.
		assertEquals("M202603SALDO DEL MESE|00125750000048000|", r.get(7));
		assertEquals("V20260311BONIFICO 11|0001100000000500|", r.get(18));
		assertEquals("C20260320Visura ordinaria|ROSSI SRL|CLA0001|PRATICA 3|20/03/2026|ICONTO|-00000350-00000200I", r.get(22));
		assertEquals(r.subList(8, 23), r.subList(23, 38));
	}

	@Test
	public void mesiConSoliConsumiSoloIcontoENessunMovimento() throws Exception {
		List<String> r = estratto("CLA0001", "segreta1", "M202604\nM202605\nM202606\n");
		// April has consumi only, so its versamenti are zero. May's only consumo is ICONTO, which
		// brings no M records, though its C record is listed. June brings nothing.
		assertEquals(List.of("M202604VERSAMENTI|00000000000000000|", "M202604CONSUMI|00123456000000002|", "M202604SALDO DEL MESE|00123456000000000|",
				"C20260415Fascicolo|VERDI SNC|CLA0001|PRATICA 4|15/04/2026|ACCOUNT|-00123456+00000000",
				"C20260504Visura storica|NERI SAS|CLA0001|PRATICA 5|04/05/2026|ICONTO|-00000700-00000200I"), r);
	}

	@Test
	public void estrattoContoMyPage() throws Exception {
		List<String> r = estratto("MYP0001", "segreta8", "A2026\nM202603\n");
		assertEquals(List.of("A202600MOVIMENTI DELL'ANNO|0000000100000002|", "A202600MARZO|0002600000000850|", "A202600TOTALE ANNO|0002600000000850|",
				"M202603VERSAMENTI|00025000000010001|", "M202603CONSUMI|00000350000002002|", "M202603SALDO DEL MESE|00024650000008000|",
				"V20260301BONIFICO 1|0002500000001000|", "C20260312Visura ordinaria|ROSSI SRL|MYP0001|PRATICA 1|12/03/2026|ACCOUNT|-00000350-00000200",
				"C20260313Bilancio|ROSSI SRL|MYP0001|PRATICA 2|13/03/2026|ICONTO|-00000300+00000000I"), r);
	}

	@Test
	public void nessunaRichiestaENessunDacbl() throws Exception {
		assertTrue(leggi(esegui("GetEc", "CLA0001", "segreta1", "\n   \n"), "esito").startsWith(errore("Nessuna operazione da eseguire")));
		assertTrue(leggi(esegui("GetEc", "CLA0001", "segreta1", null), "esito").startsWith(errore("File \"dacbl\" non trovato")));
	}
}
