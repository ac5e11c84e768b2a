/*
 * Tests registering, listing and fetching patient documents through the running services. Each
 * test starts the application on a temporary home with XCA off or on, registers referto documents,
 * sends requests and checks the answers' fields by XPath. assertFetched then retrieves a listed
 * document by its composite id.
 */
package com.calnodex.sarr;

import com.calnodex.sarr.aritclient.AritSubmitReturnStamp;
import com.calnodex.sarr.aritclient.Base64;
import com.calnodex.sarr.referto.Paziente;
import com.calnodex.sarr.test.TestInsertDocument;
import com.calnodex.sarr.usersmanager.User;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;

public class PatientDocumentServicesTest extends SarrTestCase {

	static final String REFERTO = "<ClinicalDocument>referto di prova, ticket $10</ClinicalDocument>\n";
	static final String PATIENT = "PZNTST80A01F205A";

	public void testInsertDocumentHarness() throws Throwable {
		// Taking the file names before and after the harness means only the files it added are
		// checked and then deleted.
		List<String> before = repositoryNames();
		List<File> added = new ArrayList<File>();
		try {
			TestInsertDocument harness = new TestInsertDocument();
			harness.setName("testInsertDocument");
			harness.runBare();
			for (String name : repositoryNames()) {
				if (!before.contains(name)) {
					added.add(new File(repository(), name));
				}
			}
			assertEquals(1, added.size());
			String stored = Files.readString(added.get(0).toPath());
			assertTrue(stored.contains("value=\"BNCLCU80A01F205X^^^&amp;"));
			assertTrue(stored.contains("<rim:Value>" + aritinsertlogin + "</rim:Value>"));
			assertTrue(stored.contains("<rim:Value>" + new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
			assertTrue(stored.contains("nodeRepresentation=\"11488-4\""));
			assertTrue(stored.contains(Base64.encode(fsutils.readFile(patientDocumentToBeInserted).getBytes())));
		} finally {
			// Deleting only the added files leaves the repository as it was, even when an
			// assertion fails.
			added.forEach(File::delete);
		}
	}

	public void testRegisterWithoutDocumentIsRefused() throws Exception {
		startOnTemporaryHome("FALSE");
		Paziente paziente = new Paziente();
		paziente.codicefiscale = PATIENT;
		User user = new User();
		user.codicefiscale = aritinsertlogin;
		// An empty referto gives an empty document, which the registry refuses; putDocument
		// reports this in the stamp instead of throwing.
		AritSubmitReturnStamp stamp = aritClient.putDocument("", user, Calendar.getInstance(), paziente,
				fsutils.readFile("Arit/template/submitDocument-template.xml"));
		assertFalse(stamp.ok);
		assertTrue(stamp.status.endsWith(":Failure"));
		assertEquals("Richiesta senza documento, unique id o patient id", stamp.error);
		// list() returns null, so no store ever created the repository folder.
		assertNull(repository().list());
	}

	public void testListAndFetchPatientDocuments() throws Exception {
		startOnTemporaryHome("FALSE");
		Calendar before = Calendar.getInstance();
		before.set(2020, 0, 1);
		register(PATIENT, Calendar.getInstance(), REFERTO);
		// This one is registered with an earlier creation time and is expected to fall before the
		// request's search start date, keeping it out of the list.
		register(PATIENT, before, REFERTO);
		// A second patient's document must not appear either.
		register("ALTRO00A01F205B", Calendar.getInstance(), REFERTO);

		Document list = send("PatientDocumentListQuery", listRequest(PATIENT));
		assertEquals("AA", value(list, "//MSA.1"));
		assertEquals("1", value(list, "count(//TXA)"));
		assertEquals(PATIENT, value(list, "//PID.3/CX.1"));
		String id = value(list, "//TXA.12/EI.1");
		// Four parts, because with XCA off there is no home community id.
		assertEquals(4, id.split("\\|").length);
		assertFetched(id);

		// An unknown patient is a success with zero details, not an error.
		Document none = send("PatientDocumentListQuery", listRequest("NESSUN00A01F205C"));
		assertEquals("AA", value(none, "//MSA.1"));
		assertEquals("0", value(none, "count(//TXA)"));
	}

	public void testUnknownDocumentAnswersRegistryReason() throws Exception {
		startOnTemporaryHome("FALSE");
		Document doc = send("PatientDocumentQuery", fsutils.readFile(templatePatientDocumentQuery));
		assertEquals("AE", value(doc, "//MSA.1"));
		// The unchanged template still names DOCUMENTID, which the registry does not know, and the
		// registry's reason reaches MSA.3.
		assertTrue(value(doc, "//MSA.3").contains("Documento DOCUMENTID non presente nel repository"));
	}

	public void testXcaListsAndFetchesWithHomeCommunityId() throws Exception {
		startOnTemporaryHome("TRUE");
		register(PATIENT, Calendar.getInstance(), REFERTO);
		String id = value(send("PatientDocumentListQuery", listRequest(PATIENT)), "//TXA.12/EI.1");
		// With XCA on, the home community id is the third part of the composite id.
		assertEquals("urn:oid:2.16.840.1.113883.2.9.2.30", id.split("\\|")[2]);
		assertFetched(id);
	}

	private String listRequest(String patient) throws Exception {
		// the DTD that the request names is not loaded
		return fsutils.readFile(templatePatientDocumentListQuery).replace("BNCLCU80A01F205X", patient)
				.replace("<QRY_T12>", "<!DOCTYPE QRY_T12 SYSTEM \"qry_t12.dtd\"><QRY_T12>");
	}

	private void assertFetched(String id) throws Exception {
		// The regex replaces DOCUMENTID, and whatever follows it up to the next tag, with the
		// composite id.
		Document doc = send("PatientDocumentQuery", fsutils.readFile(templatePatientDocumentQuery).replaceAll("DOCUMENTID\\|[^<]*", id));
		assertEquals(value(doc, "//MSA.3"), "AA", value(doc, "//MSA.1"));
		assertEquals("11488-4", value(doc, "//OBX.3/CE.1"));
		assertEquals("CDAR2/XSL-FO", value(doc, "//ED.2"));
		// an XSL-FO document is answered decoded, not as a MIME message
		assertEquals(REFERTO, value(doc, "//ED.5"));
	}
}
