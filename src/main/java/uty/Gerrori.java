/*
 * Turns a throwable into one pipe-separated status record and keeps it in a static field that is
 * shared by every instance, so the record from the last one built wins. scrivierrore writes that
 * record to the esito file named by Environment, and opok writes a success record before ending
 * the process. When a window exists, each error is also echoed there with its stack frames.
 */
package uty;

import java.io.File;
import java.io.PrintStream;

import javax.swing.JOptionPane;

public class Gerrori 
{
	private static String Serrore="";
	/**
	 * Default severity 90; a TsException supplies its own level, 91 unless changed.
	 */
	private int level=90;
	public Gerrori() 
	{
	}
	public void logvideo(StackTraceElement st[],String avideo,String messaggio)
	{
		if (Environment.getInstance().getVi()==null)
			return;
		Environment.getInstance().getVi().videolog(avideo);
		for ( StackTraceElement elemento : st)
		Environment.getInstance().getVi().videolog("\t"+elemento.toString());
		Environment.getInstance().getVi().videolog(messaggio);
		if (Environment.getStoponerror())
			JOptionPane.showConfirmDialog(null, messaggio, Environment.getInstance().getVi().getTitle(), JOptionPane.DEFAULT_OPTION ,JOptionPane.ERROR_MESSAGE);
	}
	public Gerrori(Throwable t,Class c) 
	{
		String pack=c.getPackage().getName();
		String classe="";
		int linea=0;
		String metodo="";
		
		// Takes the first stack frame whose class belongs to c's package. If none matches, the
		// class and method stay empty and the line stays 0.
		StackTraceElement st[]= t.getStackTrace();
		for( int k=0;k<=st.length-1;k++)
		{
			if (st[k].getClassName().startsWith(pack) )
			{
				classe= st[k].getClassName();
				linea= st[k].getLineNumber();
				metodo=st[k].getMethodName();
				break;
			}
		}
		
		if ( t instanceof TsException )
		   level=((TsException)t).getLevel();
			
		Serrore=String.format("%02d|%-50s|%-256s|%-50s|%-20s|%05d",level, t.getClass().getSimpleName(),t.getMessage(),classe,metodo,linea) ;
		logvideo(st,t.toString(),"Errore: "+t.getClass().getSimpleName()+"\nMessaggio: "+t.getMessage()+"\nClasse: "+classe+"\nMetodo: "+metodo+"\nLinea: "+linea);
	}
	
	public Gerrori(Throwable t,Class c,String errore) 
	{
		String pack=c.getPackage().getName();
		String classe="";
		int linea=0;
		String metodo="";
		
		StackTraceElement st[]= t.getStackTrace();
		for( int k=0;k<=st.length-1;k++)
		{
			if (st[k].getClassName().startsWith(pack) )
			{
				classe= st[k].getClassName();
				linea= st[k].getLineNumber();
				metodo=st[k].getMethodName();
				break;
			}
		}
		
		if ( t instanceof TsException )
		   level=((TsException)t).getLevel();
			
		Serrore=String.format("%02d|%-50s|%-256s|%-50s|%-20s|%05d",level, t.getClass().getSimpleName(),errore,classe,metodo,linea) ;
		logvideo(st,errore,"Errore:"+t.getClass().getSimpleName()+"\nMessaggio: "+t.getMessage()+"\nClasse: "+classe+"\nMetodo: "+metodo+"\nLinea: "+linea);
	}
	
	public String geterrore() 
	{
		return Serrore;
	}
	public static  void  seterrore(String errore) 
	{
		Serrore=errore;
	}
	public static void  scrivierrore()
	{
		File ferrore = new File( Environment.getEsito());
		PrintStream ps=null;
		try
		{
			ps=new PrintStream(ferrore);
		}
		catch(Throwable t){t.printStackTrace();System.exit(91);}
		ps.print(Serrore);
		ps.flush();
		ps.close(); 
	}
	public static void opok(){	 seterrore("00|Operazione completata" );scrivierrore(); System.exit(0); }
}
