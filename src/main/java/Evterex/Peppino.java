package Evterex;

import java.io.IOException;

import uty.Environment;

public class Peppino {

	public Peppino() {
		
	}
	
	public void autentica() throws IOException {
		try {
			// An IOException goes to the caller.
			Environment.getCo().generaget("http://www.teamsystem.com");
		} catch (IOException e) {
			throw e;
		}
	}
}
