/*
 * Stand-in for the host library com.deda.arit.client, which cannot be had here. It loads the
 * services with the settings of <home>/AritServices.properties, runs each operation through the
 * service of that name, and hands the registry operations to the registry stand-in, AritRegistry.
 */
package com.deda.arit.client;

import com.calnodex.sarr.services.MailListQuery;
import com.calnodex.sarr.services.MailMessageQuery;
import com.calnodex.sarr.services.MailMessageRemove;
import com.calnodex.sarr.services.MailService;
import com.calnodex.sarr.services.PatientDocumentListQuery;
import com.calnodex.sarr.services.PatientDocumentQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.axis2.AxisFault;

public class AritServices {

	private static AritServices instance = null;

	private Map<String, MailService> services = new HashMap<String, MailService>();

	private AritRegistry registry;

	public static synchronized AritServices getInstance() {
		if (instance == null) {
			instance = new AritServices();
		}
		return instance;
	}

	/**
	 * Creates the services and sets each setting through the setter of that name (set + key);
	 * the MailListQuery is handed to the others as their main service.
	 */
	public void start(String home) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "AritServices.properties"))) {
			properties.load(in);
		}
		MailListQuery mainService = new MailListQuery();
		services.clear();
		services.put("MailListQuery", mainService);
		services.put("MailMessageQuery", new MailMessageQuery());
		services.put("MailMessageRemove", new MailMessageRemove());
		services.put("PatientDocumentQuery", new PatientDocumentQuery());
		services.put("PatientDocumentListQuery", new PatientDocumentListQuery());
		for (MailService service : services.values()) {
			for (Method setter : service.getClass().getMethods()) {
				if (setter.getName().equals("setmainService")) {
					setter.invoke(service, mainService);
				}
				for (String property : properties.stringPropertyNames()) {
					if (setter.getName().equalsIgnoreCase("set" + property)) {
						setter.invoke(service, properties.getProperty(property));
					}
				}
			}
		}
		registry = new AritRegistry(new File(home, "repository"), properties.getProperty("homeCommunityId"));
	}

	public void stop() {
		services.clear();
	}

	public String sendMsg(String operation, String xml, String cda) throws AxisFault {
		try {
			switch (operation) {
			case "RegistryStoredQuery":
			case "XCA_QUERY":
				return registry.query(xml);
			case "RetrieveDocumentSetRequest":
			case "XCA_RETRIEVE":
				return registry.retrieve(xml);
			case "ProvideAndRegisterDocumentSet-b":
				return registry.register(xml);
			}
			if (services.containsKey(operation)) {
				return services.get(operation).send(xml, cda);
			}
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
		throw new AxisFault("Operazione sconosciuta: " + operation);
	}
}
