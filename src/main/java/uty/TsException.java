/*
 * Checked exception whose message is chosen from an enum of error kinds and can later be replaced,
 * optionally with extra detail appended in parentheses. Its public level field is the severity
 * that Gerrori writes as the first field of the status record.
 */
package uty;

public class TsException extends Exception 
{
	public enum eErrori { ARGNV,INVALID_DIR,INVALID_DACBL,INVALID_PHOST,INVALID_PPORT,
		TIMEOUT_NOT_NUMERIC, ELEMENT_NOT_FOUND,AUTH_FAIL,ATTRIBUTE_NOT_FOUND,NORMALIZE_ERROR,
		MAPPA_RIFERIMENTI_MENU_NOT_FOUND,NO_FIELD_SALDO_FOUND,NO_MAP_URL,NO_TODO,NO_DATA,SALDO_SIZE,JSON_PARSE};
	/**
	 * Gerrori uses this in place of its own default of 90.
	 */
	public int level=91;
	public String smotivo;
	public TsException(eErrori errore)
	{
		// Every current enum value has a case here; the default branch would leave smotivo null.
		switch (errore)
		{
			case ARGNV : 				smotivo="Numero di argomenti non valido";break;
			case INVALID_DIR : 			smotivo="Direttorio Temporaneo non valido";break;
			case INVALID_DACBL :		smotivo="File \"dacbl\" non trovato";break;
			case INVALID_PHOST :		smotivo="Proxy Host non valido";break;
			case INVALID_PPORT : 		smotivo="Proxy Port non valida";break;
			case TIMEOUT_NOT_NUMERIC:	smotivo="Timeout non numerico";break;
			case ELEMENT_NOT_FOUND: 	smotivo="Elemento non trovato";break;
			case AUTH_FAIL: 			smotivo="Autenticazione fallita";break;
			case ATTRIBUTE_NOT_FOUND: 	smotivo="Attributo non trovato";break;
			case NORMALIZE_ERROR: 		smotivo="Errore normalizzazione url";break;
			case MAPPA_RIFERIMENTI_MENU_NOT_FOUND: 	smotivo="Mappa Url men\u00f9 vuota";break;
			case NO_FIELD_SALDO_FOUND: 	smotivo="Impossibile determinare saldo residuo - Label testata o Label dettaglio non trovate";break;
			case NO_MAP_URL: 	smotivo="Url per la funzione richiesta non disponibile";break;
			case NO_TODO: 	smotivo="Nessuna operazione da eseguire";break;
			case NO_DATA: 	smotivo="Nessun dato recuperato";break;
			case SALDO_SIZE: 	smotivo="Numero Elementi \"saldoTesto\" divero da numero Element \"saldoCifra\"";break;
			case JSON_PARSE: 	smotivo="Parsing Json error";break;
				
			default:
		}
	}
	public String getMessage()
	{
		return smotivo;
	}
	public void setMessage( String messaggio)
	{
		smotivo=messaggio;
	}
	/**
	 * For example, the message "Elemento non trovato" with ext "login" becomes "Elemento non
	 * trovato (login)".
	 */
	public void setMessage( String messaggio,String ext)
	{
		smotivo=messaggio+ " ("+ext+")";
	}
	public int getLevel()
	{
		return level;
	}
}
