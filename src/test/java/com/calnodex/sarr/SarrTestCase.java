/*
 * Base for tests that restart the ARIT services on a fresh temporary home. startOnTemporaryHome
 * copies the harness's AritServices.properties there, overriding useXCA and the mail error folder,
 * and tearDown deletes that home again. register submits a document through aritClient and finds
 * its entryUUID as the one file name that is new in the repository folder. send parses an
 * operation's answer as XML, which value then reads by XPath, and attachment extracts the single
 * part of a MIME text.
 */
package com.calnodex.sarr;

import com.calnodex.sarr.aritclient.AritSubmitReturnStamp;
import com.calnodex.sarr.referto.Paziente;
import com.calnodex.sarr.test.GenericTest;
import com.calnodex.sarr.usersmanager.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Joins the parts as the harness does (GenericTest), then starts the services again on a
 * temporary home, so that the registry keeps its files there.
 */
public abstract class SarrTestCase extends GenericTest {

	/**
	 * Null until startOnTemporaryHome runs; until then repository() falls back to
	 * aritServicesHomedir and tearDown deletes nothing.
	 */
	protected File home;

	protected void startOnTemporaryHome(String useXCA) throws Exception {
		home = Files.createTempDirectory("sarr").toFile();
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(aritServicesHomedir, "AritServices.properties"))) {
			properties.load(in);
		}
		properties.setProperty("useXCA", useXCA);
		properties.setProperty("mailErrorNotifyDir", new File(home, "mailerror").getPath());
		try (OutputStream out = new FileOutputStream(new File(home, "AritServices.properties"))) {
			// The services read this copied file when they start, so the overrides must be stored
			// before start is called.
			properties.store(out, null);
		}
		aritServices.start(home.getPath());
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		if (home != null) {
			// Reverse order visits children before their parent directory, so each directory is
			// already empty when its File.delete runs; a delete that fails is ignored.
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * Registers the document for the patient and answers the entryUUID of its file.
	 */
	protected String register(String codiceFiscale, Calendar time, String referto) throws Exception {
		// The new entryUUID is found by comparing the repository listing before and after the
		// submit, so no other file may appear there in the meantime.
		List<String> before = repositoryNames();
		Paziente paziente = new Paziente();
		paziente.codicefiscale = codiceFiscale;
		User user = new User();
		user.codicefiscale = aritinsertlogin;
		AritSubmitReturnStamp stamp = aritClient.putDocument(referto, user, time, paziente,
				fsutils.readFile("Arit/template/submitDocument-template.xml"));
		assertTrue(stamp.error, stamp.ok);
		for (String name : repositoryNames()) {
			if (!before.contains(name)) {
				// Undoes the file naming, e.g. urn:uuid:ab-12 is stored as urn_uuid_ab-12.xml,
				// which gives back urn:uuid:ab-12.
				return name.replace("urn_uuid_", "urn:uuid:").replace(".xml", "");
			}
		}
		throw new AssertionError("nessun file registrato");
	}

	protected List<String> repositoryNames() {
		String[] names = repository().list();
		// list() gives null while the folder does not exist, as before the first registration, and
		// that becomes an empty list.
		return Arrays.asList(names == null ? new String[0] : names);
	}

	protected File repository() {
		return new File(home == null ? new File(aritServicesHomedir) : home, "repository");
	}

	protected Document send(String operation, String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(aritServices.sendMsg(operation, xml, "cda"))));
	}

	protected static String value(Document answer, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, answer);
	}

	/**
	 * The decoded content of the only attachment of a MIME message text.
	 */
	protected static String attachment(String mime) throws Exception {
		MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(mime.getBytes("US-ASCII")));
		Multipart parts = (Multipart) message.getContent();
		// Fails the test unless the message has exactly one part; that part's bytes are decoded
		// with the platform default charset.
		assertEquals(1, parts.getCount());
		return new String(parts.getBodyPart(0).getInputStream().readAllBytes());
	}
}
