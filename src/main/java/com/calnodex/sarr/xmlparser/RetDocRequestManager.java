package com.calnodex.sarr.xmlparser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads the document references of a notification and builds the retrieve requests.
 */
public class RetDocRequestManager {

	private Log log;
	private String referenceUri;
	private String repositoryId;
	private String homeCommunityId;

	public RetDocRequestManager(Log _log) {
		log = _log;
	}

	/**
	 * Reads the notification whatever its namespaces: the URI of the first Reference, the
	 * RepositoryUniqueId and the HomeCommunityId (empty when absent).
	 */
	public void parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets local-name() ignore the prefixes.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Only the first Reference is read and any further ones are ignored. A missing Reference
		// gives an empty URI.
		referenceUri = xpath.evaluate("(//*[local-name()='Reference'])[1]/@URI", doc);
		repositoryId = xpath.evaluate("(//*[local-name()='RepositoryUniqueId'])[1]", doc);
		homeCommunityId = xpath.evaluate("(//*[local-name()='HomeCommunityId'])[1]", doc);
		log.debug(" reference =" + referenceUri + " repository =" + repositoryId + " home =" + homeCommunityId);
	}

	/**
	 * RetrieveDocumentSetRequest for one document; HomeCommunityId only when hc is not null.
	 */
	public String composeRequest(String hc, String documentId, String repositoryId) {
		// The default namespace covers every child element. The values are inserted as given, so
		// they must already be XML-escaped.
		return "<RetrieveDocumentSetRequest xmlns=\"urn:ihe:iti:xds-b:2007\"><DocumentRequest>"
				+ (hc == null ? "" : "<HomeCommunityId>" + hc + "</HomeCommunityId>")
				+ "<RepositoryUniqueId>" + repositoryId + "</RepositoryUniqueId>"
				+ "<DocumentUniqueId>" + documentId + "</DocumentUniqueId>"
				+ "</DocumentRequest></RetrieveDocumentSetRequest>";
	}

	/**
	 * The getters return null until parse has run, and afterwards hold the values of the last
	 * parse.
	 */
	public String getReferenceUri() {
		return referenceUri;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getHomeCommunityId() {
		return homeCommunityId;
	}
}
