/*
 * Tests the mailbox services end to end against an in-memory GreenMail POP3 server. setUp starts
 * the server with the account the services log into and starts the application on a temporary home
 * with XCA off. It also registers one document, whose entry id the notification mails point to.
 * Each test delivers notifications with deliver, sends requests through send, and checks the XML
 * answers by XPath; tearDown stops the server before the base class cleans up.
 */
package com.calnodex.sarr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.w3c.dom.Document;

import com.calnodex.sarr.utils.MailUtils;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The mailbox services against a GreenMail POP3 server on the port of AritServices.properties.
 */
public class MailServicesTest extends SarrTestCase {

	private GreenMail greenMail;
	private GreenMailUser mailbox;
	private String entryUUID;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		greenMail = new GreenMail(ServerSetupTest.POP3);
		greenMail.start();
		mailbox = greenMail.setUser("aritlogin@localhost", aritlogin, aritpassword);
		startOnTemporaryHome("FALSE");
		// Registering first gives each delivered notification a real registry entry to reference.
		entryUUID = register(PatientDocumentServicesTest.PATIENT, Calendar.getInstance(), PatientDocumentServicesTest.REFERTO);
	}

	@Override
	protected void tearDown() throws Exception {
		greenMail.stop();
		super.tearDown();
	}

	public void testMailListQuery() throws Exception {
		deliver(entryUUID);
		// The same entry delivered twice must still give two details, told apart by their mail
		// UIDs.
		deliver(entryUUID);
		// the DTD that the request names is not loaded
		Document list = send("MailListQuery", fsutils.readFile(templateRequestMailMessageList).replace("<QRY_T12>", "<!DOCTYPE QRY_T12 SYSTEM \"qry_t12.dtd\"><QRY_T12>"));
		// MSA.3 is the failure message shown when MSA.1 is not AA.
		assertEquals(value(list, "//MSA.3"), "AA", value(list, "//MSA.1"));
		assertEquals("2", value(list, "count(//TXA)"));
		for (int i = 1; i <= 2; i++) {
			String detail = "//DOC_T12.EVN_PID_PV1_TXA_OBX[" + i + "]";
			assertFalse(value(list, detail + "//TXA.16/EI.1").isEmpty());
			// With XCA off the composite id has four parts: a 2.25 unique id, the repository id,
			// the LOINC class and the format code.
			assertTrue(value(list, detail + "//TXA.12/EI.1").matches("2\\.25\\.\\d+\\|2\\.16\\.840\\.1\\.113883\\.2\\.9\\.2\\.30\\.4\\.4\\|11488-4\\|CDAR2/XSL-FO"));
			assertEquals("20261212", value(list, detail + "//TXA.4"));
			assertEquals("CDAR2/XSL-FO", value(list, detail + "//ED.2"));
			assertEquals(PatientDocumentServicesTest.PATIENT, value(list, detail + "//CX.1"));
		}
		assertFalse(value(list, "//DOC_T12.EVN_PID_PV1_TXA_OBX[1]//TXA.16").equals(value(list, "//DOC_T12.EVN_PID_PV1_TXA_OBX[2]//TXA.16")));
	}

	public void testMailListQueryErrors() throws Exception {
		// A notification without a Reference makes the whole list answer AE, even though a valid
		// notification follows it.
		deliver(null);
		deliver(entryUUID);
		Document list = send("MailListQuery", fsutils.readFile(templateRequestMailMessageList));
		assertEquals("AE", value(list, "//MSA.1"));
		assertEquals("Document id del registry non valorizzato nell'allegato del messaggio ", value(list, "//MSA.3"));

		// A wrong mailbox password reaches the POP3 login, and the answer carries the JavaMail
		// AuthenticationFailedException in MSA.3.
		aritClient.login(aritlogin, "sbagliata");
		list = send("MailListQuery", fsutils.readFile(templateRequestMailMessageList));
		assertEquals("AE", value(list, "//MSA.1"));
		assertTrue(value(list, "//MSA.3").contains("AuthenticationFailedException"));
	}

	public void testMailMessageQuery() throws Exception {
		deliver(entryUUID);
		// The UID of the only listed message becomes the id for the message query.
		String uid = value(send("MailListQuery", fsutils.readFile(templateRequestMailMessageList)), "//TXA.16/EI.1");
		Document message = send("MailMessageQuery", messageRequest(uid));
		assertEquals(value(message, "//MSA.3"), "AA", value(message, "//MSA.1"));
		// The answer's ED.5, read through the attachment helper, must equal the referto registered
		// in setUp.
		assertEquals(PatientDocumentServicesTest.REFERTO, attachment(value(message, "//ED.5")));

		Document missing = send("MailMessageQuery", messageRequest("$999"));
		assertEquals("AE", value(missing, "//MSA.1"));
		assertEquals(" Non trovato messaggio di email di id = $999", value(missing, "//MSA.3"));
		// The server has received only the one delivered message, so neither query sent any mail.
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	public void testMailMessageRemove() throws Exception {
		for (int i = 0; i < 3; i++) {
			deliver(entryUUID);
		}
		Document list = send("MailListQuery", fsutils.readFile(templateRequestMailMessageList));
		String[] uids = new String[3];
		for (int i = 0; i < 3; i++) {
			uids[i] = value(list, "//DOC_T12.EVN_PID_PV1_TXA_OBX[" + (i + 1) + "]//TXA.16/EI.1");
		}
		// Each OBX pairs a UID with a notification code: DN, NO and ER in turn.
		Document ack = send("MailMessageRemove", "<MDM_T02>" + obx(uids[0], "DN") + obx(uids[1], "NO") + obx(uids[2], "ER") + "</MDM_T02>");
		assertEquals(value(ack, "//MSA.3"), "AA", value(ack, "//MSA.1"));
		// The ER message is saved under mailerror, in a file named by its UID.
		assertTrue(new File(new File(home, "mailerror"), uids[2] + ".mail").isFile());
		list = send("MailListQuery", fsutils.readFile(templateRequestMailMessageList));
		// Only the DN message is still listed; the NO and ER messages are gone.
		assertEquals("1", value(list, "count(//TXA)"));
		assertEquals(uids[0], value(list, "//TXA.16/EI.1"));
	}

	public void testAttachmentIsReadToTheEnd() throws Exception {
		String xml = "<Notifica>\n<Reference URI=\"" + entryUUID + "\"/>\n</Notifica>\n";
		MimeBodyPart part = new MimeBodyPart();
		// like a network stream, it tells no bytes ready before they are read
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(xml, "application/xml") {
			@Override
			public InputStream getInputStream() throws IOException {
				// Reading through a channel gives a stream whose available() reports nothing, so
				// readMessage must read to the end of the stream; stopping at available() would
				// return an empty attachment.
				return Channels.newInputStream(Channels.newChannel(super.getInputStream()));
			}
		}));
		part.setDisposition(Part.ATTACHMENT);
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("registry@localhost");
		message.setSentDate(new Date());
		message.setContent(new MimeMultipart(part));
		message.saveChanges();
		// The expected text drops the line breaks because readMessage returns the attachment
		// without them; MailUtils is used here with a null log.
		assertEquals(xml.replace("\n", ""), MailUtils.getInstance(null).readMessage(message, "1").attachment_content);
	}

	/**
	 * Delivers the example notification for the document; null leaves out its Reference.
	 */
	private void deliver(String documentEntryUUID) throws Exception {
		String eml = fsutils.readFile("Arit/request/notifica.eml");
		// With null, replaceAll drops every Reference element; otherwise the ENTRYUUID placeholder
		// in the example mail takes the given id.
		eml = documentEntryUUID == null ? eml.replaceAll("<Reference[^>]*>", "") : eml.replace("ENTRYUUID", documentEntryUUID);
		mailbox.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml.getBytes())));
	}

	private String messageRequest(String uid) throws Exception {
		// Swaps the template's QRF.5 value 1 for the wanted UID; if the template lacks that exact
		// text, the request is sent unchanged.
		return fsutils.readFile(templateRequestMailMessage).replace("<QRF.5>1</QRF.5>", "<QRF.5>" + uid + "</QRF.5>");
	}

	private static String obx(String uid, String notifica) {
		// A minimal OBX, with the UID in CE.1 and the notification code in OBX.5.
		return "<OBX><OBX.3><CE.1>" + uid + "</CE.1></OBX.3><OBX.5>" + notifica + "</OBX.5></OBX>";
	}
}
