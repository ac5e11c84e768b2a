package com.calnodex.sarr.aritclient;

public class AritRequestReturnStamp {
	public boolean ok;
	public String status;
	public String error;
}
