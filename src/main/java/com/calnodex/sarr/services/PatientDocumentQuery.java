/*
 * Answers one patient document request and returns the filled-in response text. send parses the
 * incoming XML, splits the pipe-separated id in the 14th QRF.5 element and asks the client for the
 * document. It uses the XCA operations when the list query's useXCA flag is "true" in any case.
 * The document becomes the MIME message, either Base64-decoded text or output of buildMimeMessage,
 * and goes into the response template with the other placeholders. A failed retrieval sets the
 * shared errorCondition field and yields an "AE" response instead of an exception. setmainService
 * and setTemplateResponsePatientDocument must both be called before send.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocument;
import com.calnodex.sarr.aritclient.Base64;
import com.calnodex.sarr.xmlparser.RegStoRequestManager;
import com.calnodex.sarr.xmlparser.RetDocRequestManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PatientDocumentQuery extends MailService{

	private MailListQuery listQuery;
	private String templateResponsePatientDocument;
	private RetDocRequestManager retDoc;
	private RegStoRequestManager regSto;
	private AritClient aritClient;
	private String DEFAULT_ENCODING="ISO-8859-1";
	
	/**
	 * Builds both request managers with the inherited log and gets the client through getInstance
	 * with an empty home directory; any failure goes to the caller unchanged.
	 */
	public PatientDocumentQuery() throws Exception{
		try{
		retDoc = new RetDocRequestManager(log);
		regSto = new RegStoRequestManager(log);
		aritClient = AritClient.getInstance(log,"");
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	@Override
	public String send(String msgout,String cdaDocument) throws Exception
	{
		try {
			log.debug("Inizio PatientDocumentQuery send");
			printHeapSize();
			String usexca = listQuery.useXCA;
			// Null or any value other than "true" in any case selects the plain registry
			// operations and a 4-part id.
			Boolean busexca = (usexca!=null)&&(usexca.toUpperCase().equals("TRUE"));
			// "".equals(null) is false, so a null message still reaches the second test; both
			// empty and null end with this exception.
			if(("".equals(msgout)) || (msgout==null))
				throw new Exception("Empty message to send. exit!");
			myLogger = getLogger(listQuery.getLogFileName());
			myLogger.info("PatientDocumentQuery begin");
			// errorCondition is a field kept between calls, so it is cleared here; otherwise a
			// stale error would turn this request into an "AE" response.
			errorCondition=null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// niente entita' esterne nel messaggio ricevuto
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(msgout));
			Document doc = db.parse(inStream);

			// The id has the form document id | repository id | [home community id |] LOINC
			// classification | CDA classification; for example "D1|R1|L1|C1" gives 4 parts in
			// non-XCA mode.
			String idCompleto = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.5[14]");
			int numelem=4;
			if(busexca) numelem=5;
			String[] idS = idCompleto.split("\\|");
			// A wrong count is only logged. split drops trailing empty strings, so "D1|R1|L1|"
			// yields 3 parts and the index reads below throw, which send rethrows.
			if(idS.length!=numelem)
			{
				log.debug("errore id malformato");
			}
			String operazioneRegistryStoredQuery = "RegistryStoredQuery";
			String operazioneRetrieveDocumentSetRequest="RetrieveDocumentSetRequest";
			String document_id=idS[0];
			String repository_id=idS[1];
			String homecommunity_id=null;
			String loincclassification = null;
			String cdaclassification = null;

			// In XCA mode the home community id takes the third slot, so both classifications move
			// one place to the right.
			if(busexca)
			{
				homecommunity_id=idS[2];
				operazioneRegistryStoredQuery = "XCA_QUERY";
				operazioneRetrieveDocumentSetRequest="XCA_RETRIEVE";
				loincclassification=idS[3];
				cdaclassification=idS[4];
			}
			else
			{
				loincclassification=idS[2];
				cdaclassification=idS[3];
			}
			String idrichiesta = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRD/QRD.4");
			String chirichiede = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.4");
			String wheresubjectfilter = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.1");
			log.info(" idrichiesta : "+idrichiesta);
			log.info(" codice fiscale richiedente : "+chirichiede);
			log.info(" wheresubjectfilter : "+wheresubjectfilter);
			log.info(" id messsaggio richiesto : "+document_id);
			AritDocument aritdoc=null;
			String mimemessage="";
			try {
			if(errorCondition==null)
			{
				// homecommunity_id stays null outside XCA mode and is passed to composeRequest as
				// null.
				String requestxml = retDoc.composeRequest(homecommunity_id,document_id, repository_id);
				log.debug(" request xml=" + requestxml);
				// If the returned error field is set, its text becomes errorCondition; otherwise
				// getMimemessage builds the body from the returned document.
				aritdoc = aritClient.getDocument(operazioneRetrieveDocumentSetRequest,requestxml, false);
				//getDocument vedi client arit								
				if (aritdoc.error == null) 
					mimemessage =  getMimemessage(aritdoc, cdaclassification);
				else
					errorCondition = aritdoc.error+" : vedi anche file di log ";
			}

			} catch (Exception e)
			{
				// Any exception while retrieving becomes a response error rather than a failure of
				// send. The stack trace is kept to its first 256 characters, so a 1000-character
				// trace is cut to 256.
				StringWriter wr = new StringWriter();
				e.printStackTrace(new PrintWriter(wr));
				errorCondition=wr.toString().substring(0,Math.min(256, wr.toString().length()));
			}
			// Each placeholder is replaced in a fixed order by copying the text back and forth
			// between two buffers; replaceAll replaces every occurrence of a placeholder, not just
			// the first.
			StringBuffer sbFirst = new StringBuffer(filesystemutils.readFile(templateResponsePatientDocument));
			StringBuffer sbSecond = new StringBuffer();
			// mimemessage is quoted, since a decoded document can hold '$' or '\', which a regex
			// replacement would read as a group reference.
			sbSecond.append(sbFirst.toString().replaceAll("\\$\\{MIMEMESSAGE\\}", Matcher.quoteReplacement(mimemessage)));
			// definisco uuid e timestamp da inserire nel document
			sbFirst.delete(0, sbFirst.length());
			UUID uuid = UUID.randomUUID();
			// A UUID string holds only hex digits and hyphens, so it needs no quoting as a
			// replacement.
			sbFirst.append(sbSecond.toString().replaceAll("\\$\\{UUID\\}", uuid.toString()));
			Calendar cal = Calendar.getInstance();
			// Gives a 14-digit local timestamp from year down to seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String now = sdf.format(cal.getTime());
			sbSecond.delete(0, sbSecond.length());
			sbSecond.append(sbFirst.toString().replaceAll("\\$\\{NOW\\}", now));
			// definisco il risultato e l'eventuale motivo dell'errore
			String returntype=null; 
			String returnvalue=null;
			// The result code is "AA" only when no retrieval error was recorded, and the error
			// text becomes the RESULT value.
			if (errorCondition == null)
			{
				returntype = "AA"; //AA = OK 
				returnvalue="SUCCESS";
				
			} 
			else 
			{
				returntype = "AE"; //AE = KO
				returnvalue = errorCondition;
			}
			sbFirst.delete(0, sbFirst.length());
			sbFirst.append(sbSecond.toString().replaceAll("\\$\\{RETURN\\}", returntype));
			sbSecond.delete(0, sbSecond.length());
			// The error text is quoted too, because it is free text such as a stack trace that
			// can hold '$' or '\'.
			sbSecond.append(sbFirst.toString().replaceAll("\\$\\{RESULT\\}", Matcher.quoteReplacement(returnvalue)));
			sbFirst.delete(0, sbFirst.length());
			//reinserisco nel messaggio di ritorno l'id richiesta originale
			sbFirst.append(sbSecond.toString().replaceAll("\\$\\{QUERYID\\}", idrichiesta));
			sbSecond.delete(0, sbSecond.length());
			sbSecond.append(sbFirst.toString().replaceAll("\\$\\{LOINCCLASSIFICATION\\}", loincclassification));
			sbFirst.delete(0, sbFirst.length());
			sbFirst.append(sbSecond.toString().replaceAll("\\$\\{CDACLASSIFICATION\\}", cdaclassification));
			myLogger.info("PatientDocumentQuery end");
			// The last replacement wrote into sbFirst, so it holds the fully substituted response.
			return sbFirst.toString();
				
		} catch (Exception e) {
			throw e;
		}

	}
	
	/**
	 * The two classifications in the table mark a document whose Base64 content is itself the
	 * body. It is decoded, read as ISO-8859-1 and also written back into aritdoc.document. Any
	 * other classification goes through buildMimeMessage.
	 */
	private String getMimemessage(AritDocument aritdoc,String cdaclassification) throws Exception,UnsupportedEncodingException
	{
		// Only key membership is checked, so the mapped values have no effect.
		Hashtable <String,Integer> tipitrattamenti = new Hashtable<String,Integer>();
		tipitrattamenti.put("urn:ad:10120:CDA/PDF",1);
		tipitrattamenti.put("CDAR2/XSL-FO",1);

		String mimemessage;
		if(tipitrattamenti.containsKey(cdaclassification))
		{
		    	      byte[] decoded_doc= Base64.decode(aritdoc.document);
				      aritdoc.document=new String(decoded_doc,DEFAULT_ENCODING);
				      mimemessage = aritdoc.document;
		}
		else				      
				      mimemessage =  buildMimeMessage(aritdoc);
		return mimemessage;
	}

	/**
	 * send reads useXCA and the log file name from this object, so it must be set first.
	 */
	public MailListQuery getmainService() {
		return listQuery;
	}


	public void setmainService(MailListQuery mainService) {
		this.listQuery = mainService;
	}


	public String getTemplateResponsePatientDocument() {
		return templateResponsePatientDocument;
	}


	public void setTemplateResponsePatientDocument(
			String templateResponsePatientDocument) {
		this.templateResponsePatientDocument = templateResponsePatientDocument;
	}
}
