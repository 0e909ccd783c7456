package Evterex;

import java.io.IOException;

import uty.Environment;

public class Peppino {

	public Peppino() {
		
	}
	
	public void autentica() {
		try {
			// An IOException here is swallowed, and nothing is reported.
			Environment.getCo().generaget("http://www.teamsystem.com");
		} catch (IOException e) {
		}
	}
}
