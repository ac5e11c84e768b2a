package com.calnodex.sarr.aritclient;

public class AritDocumentListElem {
	public String documentid;
	public String repositoryid;
	public String homecommunityid;
	public String creationtime;
	public String loincclassification;
	public String cdaclassification;
	public String codiceFiscalePaziente;
}
