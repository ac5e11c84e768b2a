/*
 * Sends the patient document list template as operation PatientDocumentListQuery with a fixed cda
 * argument and writes the returned XML under the temp directory.
 */
package com.calnodex.sarr.test;

public class TestPatientDocumentListQuery extends GenericTest {

	public void testPatientMessageListQuery() throws Exception {
		logger.debug("Inizio ");
		String operazione = "PatientDocumentListQuery";
		String dataxml = "richiestamail";
		String cda = "cda";
		dataxml = fsutils.readFile(templatePatientDocumentListQuery);

		String returnedXML;
		returnedXML = aritServices.sendMsg(operazione, dataxml, cda);

		fsutils.writeFile(returnedXML,
				".\\temp\\SAIN_response_serverlist.xml");

		logger.debug("Fine ");

	}

}
