/*
 * Command-line environment kept as a singleton created on first use; go() parses the arguments and
 * stores the credentials and the work directory.
 */
package Evterex;

import uty.Environment;
import uty.Gerrori;
import uty.TsException;

public class RigaComando extends Environment {

	public static RigaComando rc=null;
	
    public RigaComando() { 
    	super(); 
    }

	public RigaComando(String[] args) { 
		super(args); 
	}

	public RigaComando(String[] args, int na) { 
		super(args,na); 
	}

    static public RigaComando getInstance() {
		if (rc==null) rc=new RigaComando();
		return rc;
	}

	public void go() {
		try {
			elabora();
			// Argument positions are fixed: 0 is the user, 1 the password and 2 the temporary
			// directory, each trimmed.
			setTempdir(getArgomenti()[2].trim());
			setUser(getArgomenti()[0].trim());
			setPasswd(getArgomenti()[1].trim());
			puliscifuori();
		} catch (TsException ts) {
			System.err.println("[DEBUG]");
			ts.printStackTrace();
			System.err.println("[/DEBUG]");
			new Gerrori(ts,getClass());
			Gerrori.scrivierrore();
			// A TsException ends the process with status 0 after the error is written.
			System.exit(0);
		}
	}
}
