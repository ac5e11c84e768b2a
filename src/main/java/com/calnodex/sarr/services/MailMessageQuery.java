/*
 * Answers a QRY_T12 request for one mailbox message: send reads the message UID and request id
 * from the XML, findMailMessage downloads the unseen POP3 message with that UID, and
 * mimecdaFromServer uses its attachment to fetch a document through AritClient. The document is
 * found in two steps: a stored query maps the attachment's reference to registry document and
 * repository ids, then a retrieve uses those ids, and buildMimeMessage turns the result into MIME
 * text. Lookup failures are kept in the inherited errorCondition instead of being thrown. The
 * reply is built from a template file either way, carrying AA and SUCCESS or AE and the error
 * text. setmainService and setTemplateResponseMailMessage must be called before send.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocument;
import com.calnodex.sarr.aritclient.AritDocumentListElem;
import com.calnodex.sarr.utils.IdMessage;
import com.calnodex.sarr.utils.MailUtils;
import com.calnodex.sarr.xmlparser.RegStoRequestManager;
import com.calnodex.sarr.xmlparser.RetDocRequestManager;
import com.sun.mail.pop3.POP3Folder;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.search.FlagTerm;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MailMessageQuery extends MailService
{

	/**
	 * Supplies provider type, host, port, log file name and the useXCA switch; it is null until
	 * setmainService runs, and send dereferences it almost at once.
	 */
	private MailListQuery listQuery;

	private boolean ifwriteemailattachment;


	private RetDocRequestManager retDoc;

	private RegStoRequestManager regSto;

	
	private AritClient aritClient;

	/**
	 * Path of the reply template, which is read from disk again on every send; it must be set
	 * before send.
	 */
	private String templateResponseMailMessage ;


	public	MailMessageQuery() throws Exception
	{
		super();

		mailutils = MailUtils.getInstance (log);
		
		ifwriteemailattachment=false;
		
		retDoc = new RetDocRequestManager (log);
		
		regSto = new RegStoRequestManager (log);
		

		aritClient = AritClient.getInstance (log, "");

	}


	@Override
	public String send  ( 
		String msgout
		, String cdaDocument
	) throws Exception
	{
		// A null msgout passes the first test, since "".equals(null) is false, and is caught by
		// the second, so both null and empty input throw before any logging or connection.
		if ( "".equals (msgout) || msgout==null){
			throw new Exception ("Empty message to send. exit!");
		}

		log.info ("MailMessageQuery begin");

		printHeapSize();

		myLogger = getLogger (listQuery.getLogFileName());

		myLogger.info ("MailMessageQuery begin");

		errorCondition = null;

		findCredentials();

		this.providertype = listQuery.providertype;

		this.mailHostServer = listQuery.mailHostServer;

		this.inputpopport = listQuery.inputpopport;

		log.info ("send  mail server: " + mailHostServer);

		log.info ("send  login: " + user);

		log.info ("send  password: ********");


		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// niente entita' esterne nel messaggio in ingresso
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		factory.setExpandEntityReferences(false);

		DocumentBuilder db = factory.newDocumentBuilder();

		InputSource inStream = new InputSource(); 

		inStream.setCharacterStream(new StringReader(msgout)); 

		// Parse errors are thrown from here, before the try block below, so malformed XML reaches
		// the caller instead of producing an AE reply.
		Document doc = db.parse(inStream); 

		// [14] selects the fourteenth QRF.5 element, counting from one as XPath does; an empty
		// value sets errorCondition, and the mailbox is then never contacted.
		String mailuid = xpathutils.getTextFromTag (doc, xpath, "/QRY_T12/QRF/QRF.5[14]");

		if(mailuid == null || mailuid.length() == 0) 
		{
			errorCondition = "id messaggio non valorizzato o non trovato in " ;
		}

		String idrichiesta = xpathutils.getTextFromTag (doc, xpath, "/QRY_T12/QRD/QRD.4");

		String chirichiede = xpathutils.getTextFromTag (doc, xpath, "/QRY_T12/QRF/QRF.4");

		String wheresubjectfilter = xpathutils.getTextFromTag (doc, xpath, "/QRY_T12/QRF/QRF.1");

		log.info (" idrichiesta : " + idrichiesta);

		log.info (" codice fiscale richiedente : " + chirichiede);

		log.info (" wheresubjectfilter : " + wheresubjectfilter);

		log.info (" id messsaggio richiesto : " + mailuid);

		myLogger.info (" id messsaggio richiesto : " + mailuid);


		String mimecda = "";

		try
		{
			if ( errorCondition == null){

				mimecda = findData (
					user
					, password
					,mailuid
				);

			}

		}
		catch (Exception e) 
		{
			StringWriter wr = new StringWriter(); 

			e.printStackTrace(new PrintWriter(wr) ); 

			// The failure becomes at most the first 180 characters of its stack trace, so a
			// 500-character trace is cut to 180 and a 120-character one is kept whole; this text
			// later fills RESULT.
			errorCondition = wr.toString().substring(0, Math.min (180, wr.toString().length()) );
		}


		log.debug (" preparazione della risposta  ");

		// Placeholders are replaced one at a time, alternating between two buffers. With
		// replaceAll, a '$' or '\\' in a replacement value is read as a group reference, so the
		// document and the error text, which can hold them, are quoted.
		StringBuffer sbFirst = new StringBuffer (filesystemutils.readFile (templateResponseMailMessage ));

		StringBuffer sbSecond = new StringBuffer();


		sbSecond.append( sbFirst.toString().replaceAll ("\\$\\{MIMEMESSAGE\\}",Matcher.quoteReplacement(mimecda)));



		sbFirst.delete(0,sbFirst.length());

		UUID uuid = UUID.randomUUID();

		// A UUID string holds only hex digits and hyphens, so unlike the document it needs no
		// quoting for replaceAll.
		sbFirst.append( sbSecond.toString().replaceAll ("\\$\\{UUID\\}", uuid.toString()));


		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		String now = sdf.format(cal.getTime()) ;

		sbSecond.delete(0,sbSecond.length());

		sbSecond.append( sbFirst.toString().replaceAll ("\\$\\{NOW\\}",now));




		String returntype = null;

		String returnvalue = null;

		// The result pair depends only on errorCondition: null gives AA and SUCCESS, while an
		// empty UID, a missing message or a caught exception gives AE with that text.
		if (errorCondition == null){
			returntype = "AA";

			returnvalue = "SUCCESS";
		}
		else
		{
			returntype = "AE";

			returnvalue = errorCondition;

		}

		sbFirst.delete(0,sbFirst.length());

		sbFirst.append( sbSecond.toString().replaceAll ("\\$\\{RETURN\\}",returntype));


		sbSecond.delete(0,sbSecond.length());

		sbSecond.append( sbFirst.toString().replaceAll ("\\$\\{RESULT\\}",Matcher.quoteReplacement(returnvalue)));

		sbFirst.delete(0,sbFirst.length());

		// A missing QRD.4 gives an empty idrichiesta, since getTextFromTag answers "" for no match.
		sbFirst.append( sbSecond.toString().replaceAll ("\\$\\{QUERYID\\}",idrichiesta));



		log.info ("MailMessageQuery end");

		myLogger.info ("MailMessageQuery end");

		return sbFirst.toString();
	}

    private String findData (
         String user
        , String password
		,String mailuid
        ) throws Exception
    {
		IdMessage message = findMailMessage(user,password,mailuid);

		String mimecda = "";

		// A null result means no unseen message carried the UID; this is recorded in
		// errorCondition instead of thrown, so send still returns an AE reply with an empty
		// MIMEMESSAGE.
		if(message !=null){

			mimecda = mimecdaFromServer  (message);
		}
		else
		{
			errorCondition = " Non trovato messaggio di email di id = " + mailuid;
		}

		return mimecda;
	}



	public MailListQuery getmainService()
	{
		return listQuery;
	}


	public void setmainService(MailListQuery mainService)
	{
		this.listQuery = mainService;
	}

	private IdMessage findMailMessage(String username, String password,String mailuid)  throws Exception
	{
		Properties props = new Properties();
		
		IdMessage current_message = null;

		Store store = null;

		try {
			log.info ("findMailMessage Avvio ");

			// getDefaultInstance returns one JVM-wide shared Session, so the empty properties
			// matter only on the first call; the provider is chosen per store below.
			Session session = Session.getDefaultInstance(props, null);

			store = session.getStore(providertype);

			// A non-numeric port throws NumberFormatException, which send catches and reports as
			// AE.
			int port = Integer.parseInt(this.inputpopport);

			log.debug ("host =" + mailHostServer + " port=" + port + " username=" + username);

			store.connect (mailHostServer, port, username  ,  password);

			Folder f = store.getFolder("INBOX");

			if ( f == null)
			{
				log.debug ("No INBOX ");

				return current_message;
			}

			// The cast ties this method to the POP3 provider: getUID comes from POP3Folder, and
			// any other store type ends in ClassCastException.
			POP3Folder inbox = (POP3Folder)f;

			inbox.open (Folder.READ_ONLY);

			FetchProfile fp = new FetchProfile();
			
			fp.add (UIDFolder.FetchProfileItem.UID);



			// Only messages without the SEEN flag are searched, so a UID that belongs to an
			// already seen message is reported as not found.
			Message[] messages = inbox.search (new FlagTerm( new Flags(Flags.Flag.SEEN) , false));

			// UIDs are fetched for the whole array in one step, so the getUID calls in the loop
			// read values already loaded.
			inbox.fetch (messages, fp);

			log.debug ("trovati  " + messages.length + " messaggi " );


			for(int i = 0; i<messages.length; i++) 
			{
				log.debug ("lettura messaggio i="+i+" ----------------------");

				String uid = inbox.getUID(messages[i]);

				// The first message with an equal UID is read into an IdMessage and the loop
				// stops; with no match current_message stays null.
				if ( uid.equals(mailuid) )
				{
		
					current_message = mailutils.readMessage (messages[i], uid);
					break;
				}
			}

			// The store is closed in finally, so an exception leaves no POP3 connection open.
			inbox.close (true);

			log.debug ("findMailMessage Fine ");

			return current_message;
		}
		catch(Exception e) 
		{
			throw e;
		}
		finally
		{
			if (store != null) store.close();
		}
	}

	
	
	/**
	 * Turns the attachment of the found message into MIME text through two registry calls;
	 * exceptions from the parsers or AritClient propagate to send, which records them.
	 */
	private String mimecdaFromServer  (IdMessage message) throws Exception
	{
		String mimemessage = "";
		
		log.trace ("Letto messaggio di mail ");

		log.trace  (" filename=" + message.attachment_filename);
		log.trace  (" content="  + message.attachment_content);
				
		String usexca =  listQuery.useXCA;

		// The test ignores case, so "true" or "TRUE" select the XCA operation names, while null or
		// any other text keeps the plain registry ones.
		Boolean busexca = usexca != null && usexca.toUpperCase().equals("TRUE");

		String operazione_query_document = "RetrieveDocumentSetRequest";

		String operazioneRequest = "RegistryStoredQuery";

		if ( busexca ) {
			operazioneRequest = "XCA_QUERY";
			operazione_query_document = "XCA_RETRIEVE";
		}

		String homecommunity_id =null;
		String document_id =null;
		String document_id2 =null;
		String repository_id =null;
		String repository_id2 =null;
		String requestxml  =null;
		String storedqueryxml =null;

		if(ifwriteemailattachment) {

			filesystemutils.writeFile (message.attachment_content,".\\temp\\"+message.attachment_filename);
		}

		//parsing 
		retDoc.parse (message.attachment_content); 

		document_id = retDoc.getReferenceUri();

		repository_id = retDoc.getRepositoryId();

		homecommunity_id = retDoc.getHomeCommunityId();

		storedqueryxml = regSto.composeRequest (
				 homecommunity_id
				,document_id
				, "$XDSDocumentEntryEntryUUID"
				);

		log.debug (" richiesta storedqueryxml=" + storedqueryxml);

		
		//trova l'id documento dall'id pubblico
		AritDocumentListElem  elem = aritClient.getDocumentIdentification (
			 operazioneRequest
			, storedqueryxml
			, false
			);
			
		// The stored query's answer replaces the ids read from the attachment, so the retrieve
		// request below uses the document and repository ids the registry reports rather than the
		// public reference.
		repository_id2 = elem.repositoryid;

		document_id2 = elem.documentid;

		document_id = document_id2;

		repository_id = repository_id2;

		requestxml = retDoc.composeRequest (
			 homecommunity_id
			, document_id
			, repository_id
			);

		log.debug (" request xml=" +requestxml);

		//recupera il documento con l'id documento interno
		AritDocument aritdoc = aritClient.getDocument (
				operazione_query_document 
				,requestxml
				, true
				);
				
		mimemessage = buildMimeMessage(aritdoc);
	
		return mimemessage;
	}

	
	public String getTemplateResponseMailMessage ()
	{
		return templateResponseMailMessage;
	}


	public void setTemplateResponseMailMessage (String templateResponseMailMessage)
	{
		this.templateResponseMailMessage = templateResponseMailMessage;
	}
}
