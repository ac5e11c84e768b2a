/*
 * Sends the mail message request template as operation MailMessageQuery with a fixed cda argument
 * and saves the reply under the temp directory.
 */
package com.calnodex.sarr.test;

public class TestMailMessageQuery extends GenericTest
{

	
	public void testMailMessageQuery() throws Exception
	{
		String operazione = "MailMessageQuery";

		logger.debug("Inizio ");
		String cda ="cda";

		String dataxml;

		dataxml = fsutils.readFile(templateRequestMailMessage);

		String returneddoc;
		returneddoc = aritServices.sendMsg(operazione, dataxml,cda);

		fsutils.writeFile(returneddoc,".\\temp\\SARR_response_mail.xml");

		logger.info("Fine ");

	}

}
