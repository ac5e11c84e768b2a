/*
 * Applies an MDM_T02 notification to a POP3 mailbox: each OBX segment names a message UID and a
 * code, and unseen messages whose UIDs match are handled by code. NO marks the message deleted, ER
 * saves its raw content to the error directory and then marks it deleted, and DN only logs.
 * Deletions take effect when the folder is closed with expunge. Errors from reading the OBX list
 * or the mailbox become truncated stack text in errorCondition. The reply template is filled with
 * the time and an AA/SUCCESS or AE/error result. setmainService and setTemplateResponseMailRemove
 * must be called first, and setMailErrorNotifyDir as well when ER codes can arrive.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.utils.IdMessage;
import com.calnodex.sarr.utils.MailUtils;
import com.sun.mail.pop3.POP3Folder;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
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

public class MailMessageRemove extends MailService
{

	/**
	 * Source of provider, host, port and log file name; it is null until setmainService, and send
	 * dereferences it first.
	 */
	private MailListQuery listQuery;

	private String templateResponseMailRemove;

	/**
	 * Directory for ER copies; notifyError creates it on demand, and completaPath adds the
	 * trailing separator.
	 */
	private String  mailErrorNotifyDir;

	protected String logFileName;

	public	MailMessageRemove() throws Exception
	{
		super();

		mailutils = MailUtils.getInstance (log);
	}


	@Override
	public String send  ( 
		String msgout
		, String cdaDocument) throws Exception
	{
		if ( "".equals (msgout) || msgout==null){
			throw new Exception ("Empty message to send. exit!");
		}

		myLogger = getLogger (listQuery.getLogFileName());

		log.info ("MailMessageRemove begin");

		myLogger.info ("MailMessageRemove begin");

		printHeapSize();

		this.providertype = listQuery.providertype;

		this.mailHostServer = listQuery.mailHostServer;

		this.inputpopport = listQuery.inputpopport;

		errorCondition = null;

		findCredentials();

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

		// Malformed XML throws here, outside the try, so the caller gets the exception rather than
		// an AE reply.
		Document doc = db.parse(inStream); 

		try
		{

			// OBX reading and mailbox changes run only when errorCondition is still null at this
			// point.
			if (errorCondition == null){
			
				ArrayList<ObxElement> listaObx = getObxData (doc);

				findAndRemoveMailMessage(user,password,listaObx);

			}

		}
		catch (Exception e) 
		{
			StringWriter wr = new StringWriter(); 

			e.printStackTrace(new PrintWriter(wr) ); 

			// The stack trace is cut to at most 256 characters, so a 900-character trace keeps its
			// first 256, and this text fills RESULT.
			errorCondition = wr.toString().substring(0, Math.min (256, wr.toString().length() ));
		}
		

		StringBuffer sbFirst = new StringBuffer ( filesystemutils.readFile (templateResponseMailRemove));

		StringBuffer sbSecond = new StringBuffer();



		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		String now = sdf.format(cal.getTime()) ;

		// Unlike the query reply, this template gets only NOW, RETURN and RESULT; NOW is 14 digits
		// of local time.
		sbSecond.append( sbFirst.toString().replaceAll ("\\$\\{NOW\\}",now));




		String sreturn = null;

		String sresult = null;

		if (errorCondition == null){
			sreturn = "AA";

			sresult = "SUCCESS";
		}
		else
		{
			sreturn = "AE";

			sresult = errorCondition;
		}

		sbFirst.delete(0,sbFirst.length());

		sbFirst.append( sbSecond.toString().replaceAll ("\\$\\{RETURN\\}",sreturn));


		sbSecond.delete(0,sbSecond.length());

		sbSecond.append( sbFirst.toString().replaceAll ("\\$\\{RESULT\\}",Matcher.quoteReplacement(sresult)));


		myLogger.info ("MailMessageRemove end");

		return sbSecond.toString();

	}

	/**
	 * Builds one ObxElement per OBX segment in document order, with XPath indexes counted from
	 * one: a count of 2 reads OBX.3/CE.1 and OBX.5 under /MDM_T02/OBX[1], then under OBX[2]. A
	 * count of zero gives an empty list, so the mailbox is still opened but no message is marked.
	 */
	private ArrayList<ObxElement> getObxData (Document doc) throws Exception
	{
		ArrayList<ObxElement> lista = new ArrayList<ObxElement>();

		int number = xpathutils.getCount (doc,xpath, "/MDM_T02/OBX");

		log.info (" numero di oggetti OBX : " + number);

		StringBuffer temp = new StringBuffer();

		ObxElement obx =null;

		for (int i=1;i<=number;i++){

			// The buffer is cleared first so each pass builds its own prefix instead of appending
			// to the previous one.
			temp.delete(0,temp.length());

			temp.append("/MDM_T02/OBX");

			temp.append('[');

	
			temp.append(Integer.toString (i));

			temp.append(']');

			String mailuid = xpathutils.getTextFromTag (doc, xpath, 
				temp.toString() + "/OBX.3/CE.1");

			String tiponotifica = xpathutils.getTextFromTag (doc, xpath, 
				temp.toString() + "/OBX.5");

			log.debug (" letto obx " + i + " mailuid " + mailuid + " tipo notifica " + tiponotifica );

			obx = new ObxElement();

			obx.mailuid =mailuid;

			obx.notifica = tiponotifica;

			lista.add (obx);
		}


		return lista;
	}

    public MailListQuery getmainService()
	{
		return listQuery;
	}


	public void setmainService(MailListQuery mainService)
	{
		this.listQuery = mainService;
	}


	/**
	 * Opens INBOX read-write and passes every unseen message, with its UID, to markByNotification;
	 * close(true) then expunges, so the DELETED flags set in this pass remove those messages from
	 * the server.
	 */
	private IdMessage findAndRemoveMailMessage(String username, String password,ArrayList<ObxElement> listaObx)  throws Exception
	{
		Properties props = new Properties();

		IdMessage current_message = null;

		Store store = null;

		try {
			log.info ("findAndRemoveMailMessage Avvio ");

			Session session = Session.getDefaultInstance(props, null);

			store = session.getStore(providertype);

			int port = Integer.parseInt(this.inputpopport);

			log.debug ("host =" + mailHostServer + " port=" + port + " username=" + username);

			store.connect (mailHostServer, port, username  ,  password);

			Folder f = store.getFolder("INBOX");

			if ( f == null)
			{
				log.debug ("No INBOX ");

				return current_message;
			}

			POP3Folder inbox = (POP3Folder)f;

			// READ_WRITE is needed for the DELETED flags set in markByNotification to be kept.
			inbox.open (Folder.READ_WRITE);

			FetchProfile fp = new FetchProfile();

			fp.add (UIDFolder.FetchProfileItem.UID);

			// Messages already flagged SEEN are skipped, so an OBX that names one of them has no
			// effect.
			Message[] messages = inbox.search (new FlagTerm( new Flags(Flags.Flag.SEEN) , false));

			inbox.fetch (messages, fp);

			log.debug ("trovati  " + messages.length + " messaggi " );

			String mailuid = null;

			for(int i = 0; i<messages.length; i++) 
			{
				mailuid = inbox.getUID(messages[i]);

				log.debug ("lettura messaggio i="+i + " mailuid =" + mailuid);

				//marca il messaggio secondo la notifica OBX corrispondente
				markByNotification (
					 mailuid
					, messages[i]
					, listaObx);


			}

			inbox.close (true);

			log.debug ("findAndRemoveMailMessage Fine ");

			return current_message;

		}
		catch(Exception e) 
		{
			throw e;
		}
		finally
		{
			// closed on every path; after a failure the folder is not expunged, so no message
			// is deleted
			if (store != null) store.close();
		}
	}


	/**
	 * Scans the whole list for each message, so several OBX entries with the same UID are each
	 * applied; codes other than DN, NO and ER change nothing.
	 */
	private void markByNotification (
		 String uid
		, Message mailmessage
		, ArrayList<ObxElement> listaObx 
		) throws Exception
	{
		Iterator<ObxElement> iter = listaObx.iterator();

		ObxElement obx=null;

		while (iter.hasNext())
		{
			obx = iter.next();

			if ( obx.mailuid.equals (uid) ) 
			{
				if (obx.notifica.equals ("DN") ){

					myLogger.info (" mailuid =" + uid + " tipo notifica=" + obx.notifica );

				}

				else if (obx.notifica.equals ("NO")){

					mailmessage.setFlag(Flags.Flag.DELETED , true);

					myLogger.info (" mailuid =" + uid + " tipo notifica=" + obx.notifica + " cancellato ");

				}
				else if (obx.notifica.equals ("ER")){

					myLogger.info (" mailuid =" + uid + " tipo notifica=" + obx.notifica + " cancellato e salvato messaggio ");

					// The raw copy is written before the DELETED flag is set, so if saving fails
					// the exception leaves the message unflagged and nothing is expunged.
					notifyError (uid, mailmessage);

					mailmessage.setFlag(Flags.Flag.DELETED , true);

				}


			}


		}


	}
	

	/**
	 * Writes the raw message to <dir>/<uid>.mail, overwriting any earlier file with the same UID.
	 */
	private void  notifyError (
		String mailuid
		, Message mailmessage
		) throws Exception
	{
		// The directory is created before the path is built; completaPath then adds the separator,
		// so directory "err" and UID 42 give err/42.mail on Linux.
		filesystemutils.createDir (mailErrorNotifyDir);

		StringBuffer sbPathName = new StringBuffer();

		String pathname = completaPath (mailErrorNotifyDir);

		sbPathName.append (pathname);

		sbPathName.append (mailuid);

		sbPathName.append (".mail");

		// try-with-resources closes the stream even when writeTo throws.
		try (FileOutputStream fos = new FileOutputStream (sbPathName.toString()))
		{
			mailmessage.writeTo (fos);
		}
	}

	
	/**
	 * Holds one OBX segment: mailuid from OBX.3/CE.1, and notifica, the code from OBX.5 that
	 * markByNotification compares with DN, NO and ER.
	 */
	class  ObxElement
	{
		String mailuid;
		String notifica;
	}

	public String getTemplateResponseMailRemove ()
	{
		return templateResponseMailRemove;
	}

	public void setTemplateResponseMailRemove (String templateResponseMailRemove)
	{
		this.templateResponseMailRemove = templateResponseMailRemove;
	}

	public String getMailErrorNotifyDir ()
	{
		return mailErrorNotifyDir;
	}

	public void setMailErrorNotifyDir (String mailErrorNotifyDir)
	{
		this.mailErrorNotifyDir = mailErrorNotifyDir;
	}


	/**
	 * Adds the platform's separator when it is missing; "err" becomes "err/" on Linux and "err\\" on
	 * Windows. An empty string throws StringIndexOutOfBoundsException, and null is returned as is.
	 */
	private String completaPath (String pathname)
	{
		if (pathname!=null)
		{
			StringBuffer newfilename = new StringBuffer (pathname);

			if (java.io.File.separatorChar != pathname.charAt (pathname.length ()-1))
			{
				newfilename.append (java.io.File.separator);
			}

			return newfilename.toString();

		}

		return pathname;

	}

}
