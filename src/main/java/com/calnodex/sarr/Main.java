package com.calnodex.sarr;

import com.deda.arit.client.AritServices;
import com.calnodex.sarr.aritclient.AritClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class Main {

    static AritClient aritClient;
    static String aritServicesHomedir;
    static Log logger = null;
    static String aritpassword;
    static String aritlogin;

    public static void main(String[] args) throws Exception {
        try {

    		PropertyConfigurator.configure("sarr.properties");
    		logger = LogFactory.getLog(Main.class.getName());
    		logger.info("Inizio");

            getProperties();
            logger.info(" AritClient.getInstance");
            aritClient = AritClient.getInstance(logger, aritServicesHomedir);

            logger.info(" AritClient.start");
            aritClient.start();
            aritClient.login(aritlogin, aritpassword);

        } catch (Exception e) {
        	StringWriter wr = new StringWriter();
        	e.printStackTrace(new PrintWriter(wr));
        	logger.fatal(wr.toString());
        	System.out.println(" Errore :"+wr.toString());

            throw e;
        }
    }

    private static void mailServerQuery() throws
                                          AxisFault,
                                          IllegalAccessException,
                                          InstantiationException {
        String operazione = "MailServerQuery";
        logger.debug("init ");
        String dataxml = "richiestamail";
        String cda = "cda";
        AritServices aritServices;
        aritServices = AritServices.getInstance();
        aritServices.sendMsg(operazione, dataxml, cda);

        aritClient.stop();
        logger.debug("Fine ");
    }

    /**
     * Legge le proprietà dal file di configurazione sarr.properties.
     */
    private static void getProperties() throws Exception {
	  try (InputStream file = new FileInputStream("sarr.properties")) {
		Properties properties = new Properties();
		properties.load(file);
		aritServicesHomedir = properties.getProperty("AritServicesHomeDir");
	    aritlogin = properties.getProperty("aritlogin");
	    aritpassword  = properties.getProperty("aritpassword");

		logger.trace(" AritServicesHomeDir ="+aritServicesHomedir);
		logger.trace(" aritlogin ="+aritlogin);
		logger.trace(" aritpassword =****");
	} catch (Exception e) {
		throw e;
	}
   }

}
