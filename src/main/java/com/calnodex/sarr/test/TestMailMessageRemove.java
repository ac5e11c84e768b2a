/*
 * Sends the mail message remove template as operation MailMessageRemove with a fixed cda argument
 * and saves the reply under the temp directory.
 */
package com.calnodex.sarr.test;

public class TestMailMessageRemove extends GenericTest {

	
	public void testMailMessageRemove() throws Exception{
		
		String operazione = "MailMessageRemove";

		logger.debug("init ");
		String cda ="cda";

		String dataxml;

		dataxml = fsutils.readFile(templateRequestMailMessageRemove);

		String returneddoc;
		returneddoc = aritServices.sendMsg(operazione, dataxml, cda);
		fsutils.writeFile(returneddoc,".\\temp\\SAASN_response.xml");

		logger.info("Fine ");
		
	}
}
