package com.calnodex.sarr.referto;

public class Paziente {
    public String nome = null;
    public String cognome = null;
    public String codicefiscale = null;
    public String codiceregionale = null;
    public String datavisita = null;
}
