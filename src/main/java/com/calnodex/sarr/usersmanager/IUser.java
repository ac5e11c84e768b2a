/*
 * Read-only contract with five getters, each returning one of a user's string fields.
 */
package com.calnodex.sarr.usersmanager;

public interface IUser {
	public String GetNome();
	public String GetCognome();
	public String GetCodicefiscale ();
	public String GetUtentemail();
	public String GetPasswordmail();
}
