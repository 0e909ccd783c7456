package uty;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;

/**
 * Writes the records for the calling program into the output file acbl, one a line.
 */
public class Datainout 
{
	public static void scriviout(List<String> righe) throws IOException
	{
		// acbl is cleared by puliscifuori at start, so the lines are appended to it.
		BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Environment.getAcbl(),true),"ISO-8859-1"));
		for ( String riga : righe )
		{
			bw.write(riga);
			bw.newLine();
		}
		bw.close();
	}
	public static void scriviout(String riga) throws IOException
	{
		scriviout(Collections.singletonList(riga));
	}
}
