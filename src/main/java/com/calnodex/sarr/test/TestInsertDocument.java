/*
 * Integration test that submits a document to the server under the user allowed to insert. setUp
 * logs in with the insert credentials instead of the read ones. The test reads the insert request
 * template and the document file, and takes the patient ids from the request XML. It then builds
 * the patient and user and calls putDocument with the submit template. A result that is not ok
 * fails the test with the server's error text.
 */
package com.calnodex.sarr.test;

import com.deda.arit.client.AritServices;
import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritSubmitReturnStamp;
import com.calnodex.sarr.referto.Paziente;
import com.calnodex.sarr.usersmanager.User;
import com.calnodex.sarr.utils.FileSystemUtils;
import com.calnodex.sarr.utils.XpathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TestInsertDocument extends GenericTest {
	
	/**
	 * The path is relative, so the test must run from the project root; forward slashes work on
	 * every platform.
	 */
	private String submitDocumentTemplateName ="./Arit/template/submitDocument-template.xml";
	
	/**
	 * super.setUp is skipped, so the heap size is not logged. The other GenericTest steps are
	 * repeated, but login uses aritinsertlogin and aritinsertpassword.
	 */
	@Override
	protected void setUp() throws Exception {
	//override solo perche' vogliamo usare utente aritinsertlogin che puo' inserire documenti
		PropertyConfigurator.configure("sarr.properties");
		logger = LogFactory.getLog(getClass());
		logger.debug("Inizio ");
		getProperties();
		fsutils = FileSystemUtils.getInstance(logger);
		aritServices = AritServices.getInstance();
		logger.debug(" AritClient.getInstance");
		aritClient = AritClient.getInstance(logger,aritServicesHomedir);
		aritClient.start();

		aritClient.login(aritinsertlogin, aritinsertpassword);
		logger.debug("Fine ");

	}

	public void testInsertDocument() throws Exception 
	{
		logger.debug("Inizio ");
		String dataxml;
		
		dataxml = fsutils.readFile(templatePatientDocumentInsert);
		// Richiesta di inserimento di un referto nella sezione di referti pubblicabili del paziente
		//caricare referto 
		String sReferto = fsutils.readFile(patientDocumentToBeInserted);
		XpathUtils xpathutils = XpathUtils.getInstance(logger);
		XPathFactory xfactory = XPathFactory.newInstance();
		XPath xpath = xfactory.newXPath();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		InputSource inStream = new InputSource();
		inStream.setCharacterStream(new StringReader(dataxml));
		Document doc = db.parse(inStream);
		// QRF.5[1] and QRF.5[2] supply the patient's ids for the submit call; the request id,
		// requester and search date are only logged.
		String idrichiesta = xpathutils.getTextFromTag(doc, xpath,
		"/QRY_T12/QRD/QRD.4");
		String chirichiede = xpathutils.getTextFromTag(doc, xpath,
		"/QRY_T12/QRF/QRF.4");
		String cfis_paziente = xpathutils.getTextFromTag(doc, xpath,
		"/QRY_T12/QRF/QRF.5[1]");
		String csan_paziente = xpathutils.getTextFromTag(doc, xpath,
		"/QRY_T12/QRF/QRF.5[2]");
		String dataricerca = xpathutils.getTextFromTag(doc, xpath,
		"/QRY_T12/QRF/QRF.5[6]");
		logger.info(" idrichiesta : " + idrichiesta);
		logger.info(" codice fiscale richiedente : " + chirichiede);
		logger.info(" cfis_paziente : " + cfis_paziente);
		logger.info(" csan_paziente : " + csan_paziente);
		logger.info(" data di ricerca da : " + dataricerca);
		Paziente paziente =new Paziente();
		paziente.codicefiscale=cfis_paziente;
		paziente.codiceregionale=csan_paziente;
		User user = new User();
		// The submitting user is identified by the insert login stored as its codice fiscale.
		user.codicefiscale=aritinsertlogin;
		// The submission is stamped with the current time.
		Calendar time_last = Calendar.getInstance();

		String submitDocumentTemplate=readSubmitTemplate();
		AritSubmitReturnStamp ritorno = aritClient.putDocument(sReferto,user,time_last,paziente,submitDocumentTemplate);
		// A result with ok false is turned into an exception carrying the server's error, which
		// fails the test.
		if (!ritorno.ok)		
		{
			Exception e = new Exception(" Errore putDocument server Arit "+ritorno.error);
			throw e;
		}
	logger.debug("ReadMessage : invio con successo di documento a server Arit");
	logger.debug("Fine ");

	}
	/**
	 * Reads the file with the platform default charset and joins its lines without separators, so
	 * lines "a" and "b" become "ab".
	 */
	public String readSubmitTemplate() throws Exception
	{
		logger.info("caricamento submit template :"+submitDocumentTemplateName);
		String sTemp=null;
		File f = new File(submitDocumentTemplateName);
		FileInputStream fis = new FileInputStream(f);
		InputStreamReader isr = new InputStreamReader(fis);   
		BufferedReader br = new BufferedReader(isr);   
		StringBuffer sRetrieve = new StringBuffer();
		sTemp = br.readLine();
		while (sTemp != null) {
			// in case our file breaks on several lines							
			sRetrieve.append(sTemp);
			sTemp = br.readLine();
		}			
		br.close();         
		isr.close();        
		fis.close();   
		return sRetrieve.toString();
	}


			
}
