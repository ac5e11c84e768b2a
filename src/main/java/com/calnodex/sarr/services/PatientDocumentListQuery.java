/*
 * Answers a patient document list request. send parses the incoming QRY_T12 message and reads the
 * request id, requester, patient tax code and search start date. It then asks the registry,
 * through AritClient, for a FindDocuments stored query built by RegStoRequestManager, and writes a
 * response from a header template plus one detail template per document found. listQuery supplies
 * the log file name and the XCA switch and must be injected before send, as must the two template
 * paths. A registry failure does not throw: it yields an AE header carrying the start of the stack
 * trace and no details.
 */
package com.calnodex.sarr.services;

import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.aritclient.AritDocumentListElem;
import com.calnodex.sarr.xmlparser.RegStoRequestManager;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Lists a patient's documents in the registry, from the search start date: one detail of the
 * response per document, with the composite id that PatientDocumentQuery reads.
 */
public class PatientDocumentListQuery extends MailService {

	/**
	 * Must be set before send, which reads its log file name and useXCA without a null check.
	 */
	private MailListQuery listQuery;
	private String templateResponsePatientDocumentListHeader;
	private String templateResponsePatientDocumentListDetail;
	private RegStoRequestManager regSto;
	private AritClient aritClient;

	public PatientDocumentListQuery() throws Exception {
		regSto = new RegStoRequestManager(log);
		aritClient = AritClient.getInstance(log, "");
	}

	@Override
	public String send(String msgout, String cdaDocument) throws Exception {
		// Rejects empty or null input before any parsing; the check on the empty string cannot
		// throw on null.
		if (("".equals(msgout)) || (msgout == null))
			throw new Exception("Empty message to send. exit!");
		log.debug("PatientDocumentListQuery begin");
		printHeapSize();
		myLogger = getLogger(listQuery.getLogFileName());
		myLogger.info("PatientDocumentListQuery begin");
		errorCondition = null;
		// Only the text TRUE, in any letter case, turns on XCA; anything else, including null,
		// uses the registry stored query.
		boolean busexca = "TRUE".equalsIgnoreCase(listQuery.useXCA);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// niente entita' esterne nel messaggio in ingresso
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A DOCTYPE that the request names is neither fetched nor expanded, so requests may name a
		// DTD that does not exist.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(msgout)));
		String idrichiesta = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRD/QRD.4");
		String chirichiede = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.4");
		// QRF.5 repeats: the first occurrence holds the patient tax code and the sixth the search
		// start date; an absent date leaves the query without a creation time filter.
		String cfis_paziente = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.5[1]");
		String dataricerca = xpathutils.getTextFromTag(doc, xpath, "/QRY_T12/QRF/QRF.5[6]");
		log.info(" idrichiesta : " + idrichiesta + " codice fiscale richiedente : " + chirichiede);
		log.info(" cfis_paziente : " + cfis_paziente + " data di ricerca da : " + dataricerca + " uso XCA: " + busexca);

		List<AritDocumentListElem> documents = new ArrayList<AritDocumentListElem>();
		try {
			// hc is null, so the query carries no home attribute even in XCA mode; only the
			// operation name changes.
			String storedqueryxml = regSto.composeFindDocumentsRequest(null, cfis_paziente, dataricerca);
			// Passing true makes a registry error throw, so every failure ends in the catch below.
			documents = aritClient.getDocumentList(busexca ? "XCA_QUERY" : "RegistryStoredQuery", storedqueryxml, true);
		} catch (Exception e) {
			StringWriter wr = new StringWriter();
			e.printStackTrace(new PrintWriter(wr));
			// Keeps at most the first 256 characters of the stack trace, e.g. a 1000-character
			// trace is cut to its first 256; documents stays the empty list.
			errorCondition = wr.toString().substring(0, Math.min(256, wr.toString().length()));
		}
		myLogger.info(" documenti trovati per il paziente = " + documents.size());

		// On success RETURN is AA and RESULT is SUCCESS; otherwise they are AE and the truncated
		// trace. QUERYID echoes the request id.
		StringBuilder sbFile = new StringBuilder(filesystemutils.readFile(templateResponsePatientDocumentListHeader)
				.replace("${NOW}", new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()))
				.replace("${UUID}", UUID.randomUUID().toString())
				.replace("${RETURN}", errorCondition == null ? "AA" : "AE")
				.replace("${RESULT}", errorCondition == null ? "SUCCESS" : errorCondition)
				.replace("${QUERYID}", idrichiesta));
		String doc_template = filesystemutils.readFile(templateResponsePatientDocumentListDetail);
		for (AritDocumentListElem elem : documents) {
			// The composite id is documentid|repositoryid|loinc|cda, with the home community id
			// inserted third under XCA, e.g. D|R|L|C or D|R|H|L|C; the tests split it on | and
			// expect 4 parts without XCA.
			String composedDocId = elem.documentid + "|" + elem.repositoryid + (busexca ? "|" + elem.homecommunityid : "")
					+ "|" + elem.loincclassification + "|" + elem.cdaclassification;
			log.debug(" documento : " + composedDocId);
			sbFile.append(doc_template.replace("${COMPOSEDDOCID}", composedDocId)
					.replace("${DOCDATE}", elem.creationtime)
					.replace("${LOINCCLASSIFICATION}", elem.loincclassification)
					.replace("${CDACLASSIFICATION}", elem.cdaclassification)
					.replace("${CODICEFISCALEPAZIENTE}", elem.codiceFiscalePaziente));
		}
		// The closing tag is appended here, so the header template must leave DOC_T12 open.
		sbFile.append("</DOC_T12>");
		myLogger.info("PatientDocumentListQuery end");
		return sbFile.toString();
	}

	/**
	 * This accessor pair, named mainService, handles the injected list query service.
	 */
	public MailListQuery getmainService() {
		return listQuery;
	}

	public void setmainService(MailListQuery mainService) {
		this.listQuery = mainService;
	}

	public String getTemplateResponsePatientDocumentListHeader() {
		return templateResponsePatientDocumentListHeader;
	}

	public void setTemplateResponsePatientDocumentListHeader(String templateResponsePatientDocumentListHeader) {
		this.templateResponsePatientDocumentListHeader = templateResponsePatientDocumentListHeader;
	}

	public String getTemplateResponsePatientDocumentListDetail() {
		return templateResponsePatientDocumentListDetail;
	}

	public void setTemplateResponsePatientDocumentListDetail(String templateResponsePatientDocumentListDetail) {
		this.templateResponsePatientDocumentListDetail = templateResponsePatientDocumentListDetail;
	}
}
