/*
 * Wraps the AritServices registry transport for the application. getInstance creates one shared
 * instance, and login stores the user that MailService.findCredentials later reads back. Each
 * query or submit sends XML through sendMsg and parses the answer namespace-aware. readError then
 * checks the answer's first status attribute, and fields are pulled with local-name() XPath
 * expressions built by identifier, slot and classification. getDocumentList turns each
 * ExtrinsicObject of a stored-query answer into a list element, getDocument reads one retrieve
 * answer, and putDocument fills a submit template and reports the outcome as a stamp.
 */
package com.calnodex.sarr.aritclient;

import com.calnodex.sarr.referto.Paziente;
import com.calnodex.sarr.usersmanager.IUser;
import com.calnodex.sarr.usersmanager.User;
import com.deda.arit.client.AritServices;

import java.io.StringReader;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client of the regional registry and repository: starts the services, keeps the session user and
 * sends the registry operations through AritServices. The boolean argument of the document calls
 * says whether an error answer throws (true) or is left in the result (false).
 */
public class AritClient {

	/**
	 * Shared by every caller in the JVM; getInstance sets it once and nothing here resets it, so
	 * stop leaves it in place.
	 */
	private static AritClient instance = null;

	private Log log;
	private String homeDir;
	private User user;
	/**
	 * One XPath evaluator, reused by every method of the instance.
	 */
	private XPath xpath = XPathFactory.newInstance().newXPath();

	private AritClient(Log _log, String _homeDir) {
		log = _log;
		homeDir = _homeDir;
	}

	/**
	 * Only the first caller's log and home folder are kept.
	 */
	public static synchronized AritClient getInstance(Log _log, String _homeDir) {
		if (instance == null) {
			instance = new AritClient(_log, _homeDir);
		}
		return instance;
	}

	public void start() throws Exception {
		log.info(" avvio servizi, home =" + homeDir);
		// The homeDir passed on is the one kept from the first getInstance call, whatever later
		// callers gave.
		AritServices.getInstance().start(homeDir);
	}

	public void stop() {
		AritServices.getInstance().stop();
	}

	/**
	 * The login is the user's tax code and mailbox login; the password is the mailbox password.
	 */
	public void login(String login, String password) {
		// Each login replaces the user object, so the latest login is what every service reading
		// getUser sees; before any login getUser returns null.
		user = new User();
		user.codicefiscale = login;
		user.utentemail = login;
		user.passwordmail = password;
		log.info(" login utente " + login);
	}

	public IUser getUser() {
		return user;
	}

	/**
	 * The first document of a stored query answer; its ids are null when there is none.
	 */
	public AritDocumentListElem getDocumentIdentification(String operation, String xml, boolean exceptionOnError) throws Exception {
		List<AritDocumentListElem> list = getDocumentList(operation, xml, exceptionOnError);
		return list.isEmpty() ? new AritDocumentListElem() : list.get(0);
	}

	public List<AritDocumentListElem> getDocumentList(String operation, String xml, boolean exceptionOnError) throws Exception {
		Document answer = sendMsg(operation, xml);
		readError(answer, exceptionOnError);
		// Matching on local-name() makes the expression independent of the namespace prefixes in
		// the answer; an answer with no ExtrinsicObject gives an empty list rather than an error.
		NodeList objects = (NodeList) xpath.evaluate("//*[local-name()='ExtrinsicObject']", answer, XPathConstants.NODESET);
		List<AritDocumentListElem> list = new ArrayList<AritDocumentListElem>();
		for (int i = 0; i < objects.getLength(); i++) {
			Node object = objects.item(i);
			AritDocumentListElem elem = new AritDocumentListElem();
			// The expressions are relative to the current ExtrinsicObject, so each field comes
			// from its own entry; string evaluation yields an empty string when nothing matches.
			elem.documentid = xpath.evaluate(identifier("urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab"), object);
			// The patient id is stored as code^^^&authority, and splitting on ^^^ keeps the code,
			// e.g. X^^^&amp;1.2&amp;ISO becomes X; a missing identifier gives an empty string.
			elem.codiceFiscalePaziente = xpath.evaluate(identifier("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427"), object).split("\\^\\^\\^")[0];
			elem.repositoryid = xpath.evaluate(slot("repositoryUniqueId"), object);
			elem.creationtime = xpath.evaluate(slot("creationTime"), object);
			elem.loincclassification = xpath.evaluate(classification("urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a"), object);
			elem.cdaclassification = xpath.evaluate(classification("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d"), object);
			// Read from the entry's home attribute; it stays empty when the answer carries none.
			elem.homecommunityid = xpath.evaluate("@home", object);
			list.add(elem);
		}
		return list;
	}

	public AritDocument getDocument(String operation, String xml, boolean exceptionOnError) throws Exception {
		Document answer = sendMsg(operation, xml);
		AritDocument document = new AritDocument();
		// readError runs before any field is read, so with exceptionOnError true a failed answer
		// throws and no document is returned.
		document.error = readError(answer, exceptionOnError);
		document.documentid = xpath.evaluate("//*[local-name()='DocumentResponse']/*[local-name()='DocumentUniqueId']", answer);
		document.document = xpath.evaluate("//*[local-name()='DocumentResponse']/*[local-name()='Document']", answer);
		return document;
	}

	/**
	 * Registers the document: the template gets the patient, the user, the time and new ids.
	 */
	public AritSubmitReturnStamp putDocument(String referto, IUser author, Calendar time, Paziente paziente, String template) throws Exception {
		// One random UUID feeds both ids: the entry id as urn:uuid, and the unique id as an OID
		// under 2.25 made from the same 128 bits read as an unsigned number. For example, a UUID
		// ending in 000a with every other digit zero gives 2.25.10.
		UUID entryUUID = UUID.randomUUID();
		String request = template.replace("${ENTRYUUID}", "urn:uuid:" + entryUUID)
				.replace("${UNIQUEID}", "2.25." + new BigInteger(entryUUID.toString().replace("-", ""), 16))
				.replace("${CODICEFISCALEPAZIENTE}", paziente.codicefiscale)
				.replace("${AUTORE}", author.GetCodicefiscale())
				.replace("${CREATIONTIME}", new SimpleDateFormat("yyyyMMddHHmmss").format(time.getTime()))
				.replace("${DOCUMENT}", Base64.encode(referto.getBytes()));
		// The referto is base64 encoded from its bytes in the platform default charset; unlike the
		// query methods, the operation name is fixed here.
		Document answer = sendMsg("ProvideAndRegisterDocumentSet-b", request);
		AritSubmitReturnStamp stamp = new AritSubmitReturnStamp();
		stamp.status = xpath.evaluate("(//@status)[1]", answer);
		// Never throws on a registry error: the reason goes into the stamp, and ok is true only
		// when readError found a Success status.
		stamp.error = readError(answer, false);
		stamp.ok = stamp.error == null;
		return stamp;
	}

	private Document sendMsg(String operation, String xml) throws Exception {
		log.debug(" invio operazione " + operation);
		// The third argument is null for every registry call made here.
		String answer = AritServices.getInstance().sendMsg(operation, xml, null);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the parsed DOM consistent with the local-name() expressions
		// that every reader uses.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(answer)));
	}

	/**
	 * The reason of an answer whose status is not Success, or null.
	 */
	private String readError(Document answer, boolean exceptionOnError) throws Exception {
		// Only the first status attribute anywhere in the answer decides; an answer without one
		// evaluates to an empty string and counts as an error.
		if (xpath.evaluate("(//@status)[1]", answer).endsWith(":Success")) {
			return null;
		}
		// The reason is the codeContext of the first RegistryError, or an empty string when the
		// answer has none.
		String error = xpath.evaluate("(//*[local-name()='RegistryError'])[1]/@codeContext", answer);
		log.error(" errore del registry : " + error);
		if (exceptionOnError) {
			throw new Exception(error);
		}
		return error;
	}

	private static String identifier(String scheme) {
		// These builders return expressions relative to the context node; the scheme or name is
		// pasted in unescaped, so it must not contain a single quote.
		return "*[local-name()='ExternalIdentifier'][@identificationScheme='" + scheme + "']/@value";
	}

	private static String slot(String name) {
		return "*[local-name()='Slot'][@name='" + name + "']//*[local-name()='Value']";
	}

	private static String classification(String scheme) {
		return "*[local-name()='Classification'][@classificationScheme='" + scheme + "']/@nodeRepresentation";
	}
}
