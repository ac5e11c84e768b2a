/*
 * Sends the patient document request template as operation PatientDocumentQuery with a fixed cda
 * argument and saves the returned XML under the temp directory.
 */
package com.calnodex.sarr.test;

public class TestPatientDocumentQuery extends GenericTest {

	public void testPatientDocumentQuery() throws Exception {
		logger.debug("Inizio ");
		String operazione = "PatientDocumentQuery";
		String dataxml = "richiestamail";
		String cda = "cda";
		dataxml = fsutils.readFile(templatePatientDocumentQuery);

		String returnedXML;
		returnedXML = aritServices.sendMsg(operazione, dataxml, cda);

		fsutils.writeFile(returnedXML,
				".\\temp\\SARR_response_server2.xml");

		logger.debug("Fine ");

	}

}
