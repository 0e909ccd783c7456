/*
 * Holds the process-wide run settings as static fields, so every Environment instance reads and
 * writes the same values, and getInstance only supplies a shared handle. Callers create it with
 * the command-line arguments and the count of leading positional ones, then call elabora to parse
 * the trailing options into proxy, timeout, debug and window flags. setTempdir then checks the
 * working directory and rebuilds the esito, log, acbl and dacbl paths under it. The optional Video
 * window is looked up once per construction, and every video helper becomes a no-op when that
 * lookup failed.
 */
package uty;

import java.io.File;

public class Environment 
{
	private static Environment instance=null;
	private static String argomenti[]=null;
	private static String proxyhost=null;
	private static int proxyport=0;
	private static boolean debug=false;
	private static boolean checkdacbl=false;
	private static int timeout=0;
	private static int sotimeout=0;
	private static String tempdir="";
	private static String dacbl="dacbl";
	private static String acbl="acbl";
	private static String esito="esito";
	private static int narg=0;
	private static Video video=null;
	private static String user="";
	private static String passwd="";
	private static String logfile="logfile.txt";
	private static boolean stoponerror=false; 
	private static Connettore co=null;
	private static boolean videoon=true;
	private static boolean mypage=false;
	public Environment() 
	{	
		setvideoinstance(); 
	}
	public Environment(String[] args) 
	{
		setvideoinstance();
		setArgomenti(args);
	}
	public Environment(String[] args,int argn)
	{
		setvideoinstance();
		setArgomenti(args); 
		setNarg(argn);
	}
	/**
	 * Lazily builds a no-argument instance, which keeps whatever arguments and flags an earlier
	 * constructor or setter already stored in the static fields.
	 */
	public static Environment getInstance()
	{
		if (instance==null)
			instance=new Environment();
		return instance;
	}
	/**
	 * Any failure to obtain the window leaves video null, which every display helper below checks
	 * before use.
	 */
	private void setvideoinstance()
	{
		
			try 
			{
				video=Video.getinstance( );	
			} 
			catch (Exception e) 
			{	
				video=null;
			}	 
	}
	public void setArgomenti( String[] inargomenti ) 
	{
		argomenti=inargomenti;
	}
	public static String[] getArgomenti()
	{
		return argomenti;
	}
	public static boolean getCheckdacbl() {
		return checkdacbl;
	}
	public void setCheckdacbl( boolean incheckdacbl ) {
		Environment.checkdacbl = incheckdacbl;
	}
	public static boolean getDebug() {
		return debug;
	}
	public void setDebug( boolean indebug ) {
		Environment.debug = indebug;
	}
	
	public static String getProxyhost() {
		return proxyhost;
	}
	public void setProxyhost(String inproxyhost ) {
		Environment.proxyhost = inproxyhost;
	}
	public static int getProxyport() {
		return proxyport;
	}
	public void setProxyport( int inproxyport ) {
		Environment.proxyport = inproxyport;
	}
	public static int getSotimeout() {
		return sotimeout;
	}
	public void setSotimeout( int insotimeout ) {
		Environment.sotimeout = insotimeout;
	}
	public static int getTimeout() {
		return timeout;
	}
	public void setTimeout( int intimeout ) {
		Environment.timeout = intimeout;
	}
	public static String getTempdir() {
		return tempdir;
	}
	/**
	 * Set checkdacbl before calling this: setDacbl runs last and throws INVALID_DACBL when the
	 * check is on and the file is missing, after the other three paths have already been rebuilt.
	 * A path that does not exist or is a plain file throws INVALID_DIR and changes nothing.
	 */
	public void setTempdir( String intempdir ) throws TsException {
		if ( ( new File( intempdir ) ).exists() && ( new File( intempdir ) ).isDirectory() )
		{	
			Environment.tempdir=intempdir;
			setEsito();
			
			setLogFile();
			setAcbl();
			setDacbl();
		}
		else throw new TsException(TsException.eErrori.INVALID_DIR  );
	}
	/**
	 * Prefixes the current value, so with tempdir "/tmp" the default "logfile.txt" becomes
	 * "/tmp/logfile.txt"; a second call would prefix the directory again. The setAcbl, setDacbl
	 * and setEsito methods below follow the same rule.
	 */
	public void setLogFile()
	{
		if ( getTempdir().trim().equals("") )
			return;
		logfile=getTempdir()+File.separator+logfile;
	}
	public static String getLogFile() {
		return logfile;
	}
	public static String getAcbl() {
		return acbl;
	}
	public void  setAcbl( ) {
		if ( getTempdir().trim().equals("") )
			return;
		acbl=getTempdir()+File.separator+getAcbl();
	}
	public static String getDacbl() {
		return dacbl;
	}
	public void  setDacbl( ) throws TsException {
		if ( getTempdir().trim().equals("") )
			return;
		dacbl=getTempdir()+File.separator+dacbl;
		if ( getCheckdacbl() && !new File(dacbl).exists() )
			throw new TsException(TsException.eErrori.INVALID_DACBL );
	}
	public static String getEsito() {
		return esito;
	}
	public void  setEsito() {
		if ( getTempdir().trim().equals("") )
			return;
		esito=getTempdir()+File.separator+esito;
	}
	public void setNarg( int innarg)
	{
		narg=innarg;
	}
	public static int getNarg() {
		return narg;
	}
	
	public static String getPasswd() {
		return passwd;
	}
	public void setPasswd(String inpasswd) {
		passwd = inpasswd;
	}
	public static String getUser() {
		return user;
	}
	public void setUser(String inuser) {
		user = inuser;
	}
	/**
	 * Removes the output files acbl, esito and log but leaves the dacbl input in place; each
	 * delete result is ignored.
	 */
	public void puliscifuori()
	{
		(new File(getAcbl())).delete();
		(new File(getEsito())).delete();
		(new File(getLogFile())).delete();
	}
	/**
	 * Sets the window title and label only when a window exists; the result can still be null.
	 */
	public  Video getVi(String Titolo,String label)
	{	
		if ( video!=null)
		{
			video.setTitle(Titolo );
			video.settalabel(label);
		}
		return video;	
	}
	public void settalabel(String label)
	{	
		if ( video!=null)
		{	
			video.settalabel(label);
		}
	}
	public void attivavideo()
	{
		if ( video!=null)
			video.setVisible(getVideoon());
	}
	public  Video getVi() 
	{
		return video;
	}
	public void videolog( String stringa )
	{
		if (video!=null)
			video.videolog(stringa);
	}
	public void avanza(int perc)
	{
		if (video!=null)video.avanza(perc);
	}
	public void  avanza(int numerorecord, float incremento)
	{
		if (video!=null)video.avanza(numerorecord,incremento);
	}
	public static boolean getStoponerror() 
	{
		return stoponerror;
	}
	public void setStoponerror( boolean instoponerror ) 
	{
		Environment.stoponerror = instoponerror;
	}
	public void setCo( Connettore inco )
	{
		co=inco;
	}
	public static Connettore getCo() 
	{
		return co;
	}
	public boolean getVideoon() {
		return videoon;
	}
	public void setVideoon(boolean invideoon) 
	{
		Environment.videoon = invideoon;
	}
	/**
	 * Options start at index narg, after the positional arguments; narg must be positive and no
	 * larger than the argument count, otherwise ARGNV is thrown. Keywords are matched without
	 * regard to case, and unrecognised options are skipped silently.
	 */
	public void elabora() throws TsException
	{
		  if ( getArgomenti().length  >= getNarg() && getNarg()>0 )
		  {
			  for ( int k = getNarg(); k < getArgomenti().length ; k++ )
			  {
				  String daprocessare = getArgomenti()[k].trim();
				  int indiceuguale = daprocessare.indexOf("=");
			   	   int indiceduepunti=daprocessare.indexOf(":"); 	   
			   	   // DEBUG also turns on stop-on-error, which makes Gerrori show a modal dialog
			   	   // for each logged error.
			   	   if(daprocessare.equalsIgnoreCase("DEBUG"))
			   		   {
			   		   	  setDebug ( true );
			   		   	  setStoponerror(true);
			   		   }
			   	   else 
			   		   if(daprocessare.equalsIgnoreCase("NOWIN"))
			   			   setVideoon(false);
			   		   else if(daprocessare.equalsIgnoreCase("MYPAGE"))
			   			   setMypage( true );	
			   		   else if(daprocessare.toUpperCase().startsWith("PROXY") && indiceduepunti!=-1)
			   		   {
	   		   			   // For "PROXY=host:8080" the '=' sits at index 5 and the ':' at index
	   		   			   // 10, so the host is "host" and the port is "8080". The port is parsed
	   		   			   // first, so an entry with both parts bad reports INVALID_PPORT.
	   		   			   String sproxyhost = daprocessare.substring( indiceuguale+1 , indiceduepunti );
				   		   String sproxyport= daprocessare.substring( indiceduepunti+1  );
				   		   try
				   		   {
					   		   int proxyp= Integer.parseInt( sproxyport.trim() ) ;
					   		   setProxyport( proxyp );
					   		   
				   		   }  
				   		   catch (Exception t){throw new TsException(TsException.eErrori.INVALID_PPORT );} 
				   		   if (sproxyhost.length()==0)
				   			   throw new TsException(TsException.eErrori.INVALID_PHOST );
				   		   else
				   			   setProxyhost( sproxyhost.trim() );
			   		  }   	
			   		   else if (daprocessare.toUpperCase().startsWith("TIMEOUT") && indiceuguale!=-1)
		   			   {
		   		   		   try
			   		   	   {
		   		   			   // TIMEOUT is tested before SOTIMEOUT, which is safe because
		   		   			   // "SOTIMEOUT" does not start with "TIMEOUT". A non-numeric value
		   		   			   // after '=' throws TIMEOUT_NOT_NUMERIC.
		   		   			   setTimeout( Integer.parseInt( daprocessare.substring( indiceuguale+1 ) ) );
			   		   	   }
		   		   		   catch (Exception t){ throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC ); }	   					  
		   		   } 
			   	   else if (daprocessare.toUpperCase().startsWith("SOTIMEOUT") && indiceuguale!=-1)
			   	   {
			   		   try
				   	   {
			   			   setSotimeout( Integer.parseInt( daprocessare.substring( indiceuguale+1 ) ) );
				   	   }
			   		   catch (Exception t){throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC ); }	   					  
			   		}
			  }
		  }
		  else
			  throw  new TsException(TsException.eErrori.ARGNV );
	}
	
	
	public static boolean isMypage() {	return mypage;	}
	public void setMypage(boolean amypage) { mypage =amypage;}
}
