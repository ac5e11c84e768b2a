package com.calnodex.sarr.aritclient;

public class AritDocument {
	public String documentid;
	public String document;
	public String windocumentid;
	public String error;
}
