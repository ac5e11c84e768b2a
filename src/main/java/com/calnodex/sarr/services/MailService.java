/*
 * Abstract base for the mail and registry services, each of which implements send to turn a
 * request message into a response string. It holds the mailbox settings that subclasses fill in,
 * plus the mailbox credentials that findCredentials copies from the user logged in on AritClient.
 * It also holds the utility singletons, obtained with the log named after the concrete class.
 * readMailMessages appends each unseen INBOX message, with its POP3 UID, to messageList, and
 * buildMimeMessage turns a retrieved registry document into the text of a MIME message.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocument;
import com.calnodex.sarr.aritclient.Base64;
import com.calnodex.sarr.usersmanager.IUser;
import com.calnodex.sarr.utils.FileSystemUtils;
import com.calnodex.sarr.utils.IdMessage;
import com.calnodex.sarr.utils.MailUtils;
import com.calnodex.sarr.utils.XpathUtils;
import com.sun.mail.pop3.POP3Folder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Base of the services: the mailbox settings, the session user's credentials, the helpers and the
 * mailbox reading that the services share.
 */
public abstract class MailService {

	protected Log log = LogFactory.getLog(getClass());
	protected Logger myLogger;
	protected XPath xpath = XPathFactory.newInstance().newXPath();
	/**
	 * getClass() runs on the runtime type, so these utilities receive the log named after the
	 * concrete subclass.
	 */
	protected XpathUtils xpathutils = XpathUtils.getInstance(log);
	protected FileSystemUtils filesystemutils = FileSystemUtils.getInstance(log);
	protected MailUtils mailutils = MailUtils.getInstance(log);
	/**
	 * Appended to by readMailMessages and never cleared there, so repeated reads on the same
	 * instance accumulate entries.
	 */
	protected ArrayList<IdMessage> messageList = new ArrayList<IdMessage>();
	/**
	 * Null means success; the subclass shown resets it at the start of send and sets it to the
	 * failure text.
	 */
	protected String errorCondition;
	protected String mailHostServer;
	protected String providertype;
	protected String inputpopport;
	protected String useXCA;
	protected String user;
	protected String password;

	public abstract String send(String msgout, String cdaDocument) throws Exception;

	protected void printHeapSize() {
		Runtime rt = Runtime.getRuntime();
		log.debug("Heap Size = " + rt.totalMemory() / (1024 * 1024) + " MB, libera = " + rt.freeMemory() / (1024 * 1024) + " MB");
	}

	/**
	 * Logger that appends to the file of the given name.
	 */
	protected Logger getLogger(String name) throws Exception {
		Logger logger = Logger.getLogger(name);
		// An appender named after the file is added only once per logger, so repeated calls do not
		// duplicate lines; the true flag appends to an existing file.
		if (logger.getAppender(name) == null) {
			FileAppender appender = new FileAppender(new PatternLayout("%d %-5p %m%n"), name, true);
			appender.setName(name);
			logger.addAppender(appender);
		}
		return logger;
	}

	/**
	 * Mailbox login and password of the user kept by AritClient.login.
	 */
	protected void findCredentials() {
		// The arguments matter only if this call is the first to create the client. If nobody has
		// logged in, getUser returns null and the next line throws a NullPointerException.
		IUser sessionUser = AritClient.getInstance(log, "").getUser();
		user = sessionUser.GetUtentemail();
		password = sessionUser.GetPasswordmail();
	}

	/**
	 * Reads every unread INBOX message into messageList; the mailbox is opened read-only.
	 */
	protected void readMailMessages(String username, String password, String port) throws Exception {
		// getDefaultInstance shares one JavaMail session across the JVM; providertype picks the
		// store protocol, and the cast below requires it to be POP3.
		Session session = Session.getDefaultInstance(new Properties(), null);
		Store store = session.getStore(providertype);
		log.debug("host =" + mailHostServer + " port=" + port + " username=" + username);
		try {
			store.connect(mailHostServer, Integer.parseInt(port), username, password);
			POP3Folder inbox = (POP3Folder) store.getFolder("INBOX");
			// Opening read-only and closing with close(false) means no message is flagged or
			// deleted here.
			inbox.open(Folder.READ_ONLY);
			FetchProfile fp = new FetchProfile();
			// UIDs are fetched in bulk for the unseen messages before getUID is asked for each of
			// them.
			fp.add(UIDFolder.FetchProfileItem.UID);
			Message[] messages = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
			inbox.fetch(messages, fp);
			log.debug("trovati  " + messages.length + " messaggi ");
			for (Message message : messages) {
				messageList.add(mailutils.readMessage(message, inbox.getUID(message)));
			}
			inbox.close(false);
		} finally {
			// The store closes even when connecting or reading fails; the exception still reaches
			// the caller.
			store.close();
		}
	}

	/**
	 * MIME message text with the decoded document as its one attachment, base64 encoded.
	 */
	protected String buildMimeMessage(AritDocument aritdoc) throws Exception {
		MimeBodyPart attachment = new MimeBodyPart();
		// aritdoc.document is base64 text; the MIME decoder tolerates line breaks in it, and the
		// result is attached as raw bytes.
		attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.decode(aritdoc.document), "application/octet-stream")));
		attachment.setFileName(aritdoc.documentid);
		attachment.setDisposition(Part.ATTACHMENT);
		attachment.setHeader("Content-Transfer-Encoding", "base64");
		MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
		message.setContent(new MimeMultipart(attachment));
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		// saveChanges has filled in the headers before writeTo; the text is read as US-ASCII to
		// match the base64-encoded body.
		return out.toString("US-ASCII");
	}
}
