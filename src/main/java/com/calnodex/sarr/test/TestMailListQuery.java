/*
 * Sends the mail list request template as operation MailListQuery with a fixed cda argument and
 * writes the returned XML to a file under the temp directory.
 */
package com.calnodex.sarr.test;

public class TestMailListQuery extends GenericTest
{

  public void testMailServerListMessage() throws Exception
  {
    logger.debug("Inizio ");
    String operazione = "MailListQuery";
    String dataxml = "richiestamail";
    String cda="cda";
    
    dataxml = fsutils.readFile(templateRequestMailMessageList);
    String returnedXML;
    returnedXML = aritServices.sendMsg(operazione, dataxml,cda);

    // The output path is relative to the working directory, so a temp directory must exist there.
    fsutils.writeFile(returnedXML,".\\temp\\SAIN_response_maillist.xml");

    logger.debug("Fine ");

  }

}
