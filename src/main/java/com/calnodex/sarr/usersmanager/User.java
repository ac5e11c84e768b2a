/*
 * Plain holder that implements IUser: each getter returns its matching public field unchanged, so
 * callers may set the fields directly, and any field left unset reads as null.
 */
package com.calnodex.sarr.usersmanager;

public class User implements IUser {
	public String nome;
	public String cognome;
	public String codicefiscale;
	public String utentemail;
	public String passwordmail;
	
	public String GetCodicefiscale() {
		return codicefiscale;
	}
	public String GetCognome() {
		return cognome;
	}
	public String GetNome() {
		return nome;
	}
	public String GetPasswordmail() {
		return passwordmail;
	}
	public String GetUtentemail() {
		return utentemail;
	}
}
