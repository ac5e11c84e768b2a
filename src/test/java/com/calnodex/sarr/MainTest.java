/*
 * Checks that Main starts the services and logs in the configured user. Each mail and patient
 * service must refuse an empty message with the empty-message fault text, and a MailServerQuery
 * request must fail with a fault naming that operation.
 */
package com.calnodex.sarr;

import com.calnodex.sarr.aritclient.AritClient;
import com.deda.arit.client.AritServices;

import junit.framework.TestCase;

import org.apache.axis2.AxisFault;

public class MainTest extends TestCase {

	public void testMainStartsServicesAndLogsIn() throws Exception {
		Main.main(new String[0]);
		assertEquals("aritlogin", AritClient.getInstance(null, null).getUser().GetUtentemail());
		for (String operation : new String[] { "MailListQuery", "MailMessageQuery", "MailMessageRemove",
				"PatientDocumentQuery", "PatientDocumentListQuery" }) {
			try {
				AritServices.getInstance().sendMsg(operation, "", "cda");
				fail(operation);
			} catch (AxisFault e) {
				assertEquals("Empty message to send. exit!", e.getMessage());
			}
		}
		try {
			AritServices.getInstance().sendMsg("MailServerQuery", "richiestamail", "cda");
			fail();
		} catch (AxisFault e) {
			assertTrue(e.getMessage(), e.getMessage().contains("MailServerQuery"));
		}
	}
}
