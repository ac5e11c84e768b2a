/*
 * JUnit 3 base fixture for the client tests. setUp configures log4j and reads settings from
 * sarr.properties in the working directory. It then gets the services object and the client,
 * starts the client and logs in with aritlogin. tearDown stops the client. Subclasses read the
 * template paths from the protected fields and send requests through the objects set up here.
 */
package com.calnodex.sarr.test;

import com.deda.arit.client.AritServices;
import com.calnodex.sarr.aritclient.AritClient;
import com.calnodex.sarr.utils.FileSystemUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class GenericTest extends TestCase {

	protected AritServices aritServices;

	protected Log logger;

	protected AritClient aritClient;

	/**
	 * Passed to AritClient.getInstance as the client's home directory.
	 */
	protected String aritServicesHomedir;

	protected String aritpassword;

	protected String aritlogin;

	/**
	 * The template fields hold file paths that subclasses read with fsutils.readFile; each is null
	 * if its key is missing.
	 */
	protected String templateRequestMailMessageList;

	protected FileSystemUtils fsutils;

	protected String templateRequestMailMessage;

	protected String templateRequestMailMessageRemove;

	protected String templatePatientDocumentListQuery;

	protected String templatePatientDocumentQuery;

	protected String templatePatientDocumentInsert;

	protected String patientDocumentToBeInserted;

	protected String aritinsertlogin;

	protected String aritinsertpassword;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		PropertyConfigurator.configure("sarr.properties");
		logger = LogFactory.getLog(getClass());
		logger.debug("Inizio ");
		long heapSize = Runtime.getRuntime().maxMemory();
		int mb = 1024 * 1024;
		logger.debug("Heap Size = " + heapSize / mb);
		// Must run before AritClient.getInstance, because the home directory and login values come
		// from the properties.
		getProperties();
		fsutils = FileSystemUtils.getInstance(logger);
		aritServices = AritServices.getInstance();
		logger.debug(" AritClient.getInstance");
		aritClient = AritClient.getInstance(logger, aritServicesHomedir);
		// The client is started before login, and tearDown stops it.
		aritClient.start();

		aritClient.login(aritlogin, aritpassword);
		logger.debug("Fine ");
	}

	@Override
	protected void tearDown() throws Exception {
		aritClient.stop();
		aritServices = null;
		super.tearDown();
	}

	protected void getProperties() throws Exception {
		// try-with-resources closes the stream even when load throws.
		try (InputStream file = new FileInputStream("sarr.properties")) {
			Properties properties = new Properties();
			properties.load(file);
			aritServicesHomedir = properties.getProperty("AritServicesHomeDir");
			aritlogin = properties.getProperty("aritlogin");
			aritinsertlogin = properties.getProperty("aritinsertlogin");
			aritpassword = properties.getProperty("aritpassword");
			aritinsertpassword = properties.getProperty("aritinsertpassword");

			templateRequestMailMessageList = properties.getProperty("templateRequestMailMessageList");
			templateRequestMailMessage = properties.getProperty("templateRequestMailMessage");
			templateRequestMailMessageRemove =properties.getProperty("templateRequestMailMessageRemove");
			templatePatientDocumentListQuery = properties.getProperty("templatePatientDocumentListQuery");
			templatePatientDocumentQuery=properties.getProperty("templatePatientDocumentQuery");
			templatePatientDocumentInsert=properties.getProperty("templatePatientDocumentInsert");
			patientDocumentToBeInserted=properties.getProperty("patientDocumentToBeInserted");

			logger.trace(" AritServicesHomeDir =" + aritServicesHomedir);
			logger.trace(" aritlogin =" + aritlogin);
			logger.trace(" aritinsertlogin =" + aritinsertlogin);
			// Passwords are logged only as a mask, or as null when the key is absent.
			logger.trace(" aritpassword =" + (aritpassword == null ? null : "****"));
			logger.trace(" aritinsertpassword =" + (aritinsertpassword == null ? null : "****"));
			logger.trace(" templateMailMessageList ="+ templateRequestMailMessageList);
			logger.trace(" templateMailMessage ="+ templateRequestMailMessage);
			logger.trace(" templateRequestMailMessageRemove ="+ templateRequestMailMessageRemove);
			logger.trace(" templatePatientDocumentListQuery ="+ templatePatientDocumentListQuery);
			logger.trace(" templatePatientDocumentQuery ="+ templatePatientDocumentQuery);
			logger.trace(" templatePatientDocumentInsert ="+ templatePatientDocumentInsert);
			logger.trace(" patientDocumentToBeInserted ="+ patientDocumentToBeInserted);

		} catch (Exception e) {
			throw e;
		}
	}

}
