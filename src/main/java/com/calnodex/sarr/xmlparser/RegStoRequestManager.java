package com.calnodex.sarr.xmlparser;

import org.apache.commons.logging.Log;

/**
 * Builds the registry stored queries (AdhocQueryRequest).
 */
public class RegStoRequestManager {

	private static final String GET_DOCUMENTS = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
	private static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";

	private Log log;

	public RegStoRequestManager(Log _log) {
		log = _log;
	}

	/**
	 * GetDocuments query with one slot; the home attribute is written only when hc is not null.
	 */
	public String composeRequest(String hc, String value, String slotName) {
		return compose(hc, GET_DOCUMENTS, slot(slotName, value));
	}

	/**
	 * FindDocuments query by the patient's tax code, from creationTimeFrom when it is given.
	 */
	public String composeFindDocumentsRequest(String hc, String codiceFiscale, String creationTimeFrom) {
		// The ampersands are written as &amp; because the value goes into XML text. After parsing,
		// the value reads code^^^&oid&ISO.
		String slots = slot("$XDSDocumentEntryPatientId", codiceFiscale + "^^^&amp;2.16.840.1.113883.2.9.4.3.2&amp;ISO");
		// A null or empty start date leaves out the filter, so every document of the patient is
		// asked for.
		if (creationTimeFrom != null && creationTimeFrom.length() > 0) {
			slots += slot("$XDSDocumentEntryCreationTimeFrom", creationTimeFrom);
		}
		return compose(hc, FIND_DOCUMENTS, slots);
	}

	private String compose(String hc, String queryId, String slots) {
		log.debug(" stored query " + queryId);
		return "<query:AdhocQueryRequest xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\""
				+ " xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">"
				+ "<query:ResponseOption returnComposedObjects=\"true\" returnType=\"LeafClass\"/>"
				+ "<rim:AdhocQuery id=\"" + queryId + "\"" + (hc == null ? "" : " home=\"" + hc + "\"") + ">"
				+ slots + "</rim:AdhocQuery></query:AdhocQueryRequest>";
	}

	private static String slot(String name, String value) {
		// Each value is wrapped in (' ') as a one-element list. It must already be XML-escaped and
		// contain no apostrophe.
		return "<rim:Slot name=\"" + name + "\"><rim:ValueList><rim:Value>('" + value + "')</rim:Value></rim:ValueList></rim:Slot>";
	}
}
