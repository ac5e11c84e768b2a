package com.calnodex.sarr.aritclient;

public class AritSubmitReturnStamp {
	public boolean ok;
	public String status;
	public String error;
}
