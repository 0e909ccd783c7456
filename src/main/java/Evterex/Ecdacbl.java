package Evterex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads the requests of GetEc from the file dacbl: column 1 the type (A annual, M monthly, V
 * versamenti, C consumi), columns 2-5 the year, 6-7 the month (blank or absent for A).
 */
public class Ecdacbl 
{
	public static List<TreeMap<String,String>> popolainput() throws Throwable
	{
		List<TreeMap<String,String>> ritorno=new ArrayList<TreeMap<String,String>>();
		BufferedReader br=new BufferedReader(new FileReader(RigaComando.getDacbl()));
		String riga=null;
		while ( (riga=br.readLine())!=null )
		{
			// Blank lines are skipped.
			if ( riga.trim().isEmpty() )
				continue;
			TreeMap<String,String> richiesta=new TreeMap<String,String>();
			richiesta.put("tipo", colonne(riga,0,1));
			richiesta.put("anno", colonne(riga,1,5));
			richiesta.put("mese", colonne(riga,5,7));
			ritorno.add(richiesta);
		}
		br.close();
		return ritorno;
	}
	private static String colonne(String riga,int da,int a)
	{
		// A short line gives an empty or shorter field, not an error.
		return riga.substring(Math.min(da,riga.length()), Math.min(a,riga.length())).trim();
	}
}
