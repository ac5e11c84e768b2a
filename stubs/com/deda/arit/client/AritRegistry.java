/*
 * Stand-in for the regional document registry and repository, which cannot be had here. Each
 * registered document is kept as one file in <home>/repository/ (the request that registered it),
 * and every answer is read from those files.
 */
package com.deda.arit.client;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class AritRegistry {

	private static final String STATUS = "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:";
	private static final String GET_DOCUMENTS = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
	private static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	private static final String UNIQUE_ID = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	private static final String PATIENT_ID = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	private static final String RS = " xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"";

	private final File repository;
	private final String homeCommunityId;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	AritRegistry(File repository, String homeCommunityId) {
		this.repository = repository;
		this.homeCommunityId = homeCommunityId;
	}

	/**
	 * ProvideAndRegisterDocumentSet-b: keeps the request as the document's file.
	 */
	String register(String xml) throws Exception {
		Document request = parse(xml);
		Element object = (Element) xpath.evaluate("//*[local-name()='ExtrinsicObject']", request, XPathConstants.NODE);
		if (object == null || value(request, "//*[local-name()='Document']").isEmpty()
				|| value(object, identifier(UNIQUE_ID)).isEmpty() || value(object, identifier(PATIENT_ID)).isEmpty()) {
			return "<rs:RegistryResponse" + RS + status("Richiesta senza documento, unique id o patient id") + "</rs:RegistryResponse>";
		}
		repository.mkdirs();
		Files.writeString(new File(repository, object.getAttribute("id").replaceAll("[^\\w.-]", "_") + ".xml").toPath(), xml);
		return "<rs:RegistryResponse" + RS + status(null) + "</rs:RegistryResponse>";
	}

	/**
	 * Stored query: GetDocuments by entryUUID, FindDocuments by patient id and creation time from.
	 */
	String query(String xml) throws Exception {
		Document request = parse(xml);
		String queryId = value(request, "//*[local-name()='AdhocQuery']/@id");
		String error = null;
		StringBuilder objects = new StringBuilder();
		// Only the GetDocuments and FindDocuments stored queries are answered here, and any other
		// id gives a Failure, whereas IHE XDS defines further stored queries such as GetFolders.
		if (!queryId.equals(GET_DOCUMENTS) && !queryId.equals(FIND_DOCUMENTS)) {
			error = "Stored query non gestita: " + queryId;
		} else {
			for (Document stored : stored()) {
				Element object = (Element) xpath.evaluate("//*[local-name()='ExtrinsicObject']", stored, XPathConstants.NODE);
				// FindDocuments here checks only the patient id and a creationTime not before the
				// From slot, compared as strings; other parameters such as $XDSDocumentEntryStatus
				// are ignored, whereas the IHE stored query applies them.
				boolean match = queryId.equals(GET_DOCUMENTS)
						? object.getAttribute("id").equals(slotValue(request, "$XDSDocumentEntryEntryUUID"))
						: value(object, identifier(PATIENT_ID)).equals(slotValue(request, "$XDSDocumentEntryPatientId"))
								&& value(object, slot("creationTime")).compareTo(slotValue(request, "$XDSDocumentEntryCreationTimeFrom")) >= 0;
				if (match) {
					object.setAttribute("home", homeCommunityId);
					objects.append(serialize(object));
				}
			}
		}
		return "<query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\"" + RS + status(error)
				+ "<rim:RegistryObjectList xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">" + objects
				+ "</rim:RegistryObjectList></query:AdhocQueryResponse>";
	}

	/**
	 * RetrieveDocumentSetRequest: the document of that unique id in that repository.
	 */
	String retrieve(String xml) throws Exception {
		Document request = parse(xml);
		String documentId = value(request, "//*[local-name()='DocumentUniqueId']");
		String repositoryId = value(request, "//*[local-name()='RepositoryUniqueId']");
		String error = "Documento " + documentId + " non presente nel repository " + repositoryId;
		String found = "";
		for (Document stored : stored()) {
			Element object = (Element) xpath.evaluate("//*[local-name()='ExtrinsicObject']", stored, XPathConstants.NODE);
			if (value(object, identifier(UNIQUE_ID)).equals(documentId) && value(object, slot("repositoryUniqueId")).equals(repositoryId)) {
				error = null;
				found = "<DocumentResponse><HomeCommunityId>" + homeCommunityId + "</HomeCommunityId>"
						+ "<RepositoryUniqueId>" + repositoryId + "</RepositoryUniqueId>"
						+ "<DocumentUniqueId>" + documentId + "</DocumentUniqueId>"
						+ "<mimeType>" + object.getAttribute("mimeType") + "</mimeType>"
						+ "<Document>" + value(stored, "//*[local-name()='Document']") + "</Document></DocumentResponse>";
			}
		}
		return "<RetrieveDocumentSetResponse xmlns=\"urn:ihe:iti:xds-b:2007\"><rs:RegistryResponse" + RS + status(error)
				+ "</rs:RegistryResponse>" + found + "</RetrieveDocumentSetResponse>";
	}

	private List<Document> stored() throws Exception {
		List<Document> documents = new ArrayList<Document>();
		File[] files = repository.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			documents.add(parse(Files.readString(files[i].toPath())));
		}
		return documents;
	}

	/**
	 * The status attribute closing the answer's start tag, and the error list of a Failure.
	 */
	private static String status(String error) {
		if (error == null) {
			return " status=\"" + STATUS + "Success\">";
		}
		return " status=\"" + STATUS + "Failure\"><rs:RegistryErrorList><rs:RegistryError errorCode=\"XDSRegistryError\" codeContext=\""
				+ error + "\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"/></rs:RegistryErrorList>";
	}

	private String slotValue(Document request, String name) throws Exception {
		return value(request, "//" + slot(name)).replaceAll("^\\('|'\\)$", "");
	}

	private String value(Object node, String expression) throws Exception {
		return xpath.evaluate(expression, node);
	}

	private static String identifier(String scheme) {
		return "*[local-name()='ExternalIdentifier'][@identificationScheme='" + scheme + "']/@value";
	}

	private static String slot(String name) {
		return "*[local-name()='Slot'][@name='" + name + "']//*[local-name()='Value']";
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String serialize(Element element) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(element), new StreamResult(out));
		return out.toString();
	}
}
