/*
 * DOM helpers driven by XPath strings compiled with a caller-supplied XPath object, obtained
 * through a lazily created shared instance that holds the logger. Reads return the last match's
 * text, a count or a string value. Writes set text on every match or add an attribute, and
 * writeXmlDocToString serialises the whole document.
 */
package com.calnodex.sarr.utils;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XpathUtils {

	private static XpathUtils instance = null;

	private Log log;

	private XpathUtils(Log _logger) {
		log = _logger;
	}

	public static XpathUtils getInstance(Log _logger) {
		if (instance == null) {
			instance = new XpathUtils(_logger);
		}
		return instance;
	}

	public String getTextFromTag(Document doc, XPath xpath, String path)
			throws XPathExpressionException, DOMException {
		String sResult = "";
		
		log.debug("getTextFromTag" + " : path =" + path);

		XPathExpression expr = xpath.compile(path);

		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		Node node = null;
		// The loop only logs; afterwards node is the last match, whose text is returned, and with
		// no match the result stays empty.
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			log.debug("getNodeName() =" + node.getNodeName()
					+ " getTextContent() =" + node.getTextContent());
		}
		if(node!=null){
			sResult=node.getTextContent();
		}
		return sResult;
	}

	public String setTextFromTag(Document doc, XPath xpath, String path,
			String value) throws XPathExpressionException, DOMException {

		log.debug(" path =" + path + " valore =" + value);

		XPathExpression expr = xpath.compile(path);

		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		Node node = null;
		String previous=null;
		// Every match gets the new text, but previous keeps only the last match's old text; null
		// means nothing matched.
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			log.debug(" getNodeName() =" + node.getNodeName()
					+ " getTextContent() =" + node.getTextContent());
			previous=node.getTextContent();
			node.setTextContent(value);
		}
		return previous;
	}

	public Node addAttribute(Document doc, XPath xpath, String path, String attr_name, String attr_value) throws Exception {
	
		log.debug("addAttribute ");

		XPathExpression expr = xpath.compile(path);

		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		Node node = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			log.debug("addAttribute getNodeName() ="
					+ node.getNodeName() + " getTextContent() ="	+ node.getTextContent());
		}
		// The returned element, named after the attribute, is not inserted into the document; the
		// attribute is set on the last matched node, and with no match node is null and
		// getAttributes throws NullPointerException.
		Element newElement = doc.createElement(attr_name);
		NamedNodeMap nodeAttributes=node.getAttributes();
		Attr new_attribute=doc.createAttribute(attr_name);
		new_attribute.setValue(attr_value);
		// setNamedItem replaces any existing attribute of the same name.
		nodeAttributes.setNamedItem(new_attribute);
		return newElement;
	}

	public int getCount(Document doc, XPath xpath, String path) throws Exception{
		

		// The path is wrapped in count(...), which yields a double such as 3.0, and intValue
		// truncates it to 3.
		XPathExpression xPathExpression = xpath.compile("count("+path + ")");
		return ((Double) xPathExpression.evaluate(doc, XPathConstants.NUMBER)).intValue();
	}


	public String writeXmlDocToString(Document doc) throws Exception {
		TransformerFactory transfac = TransformerFactory.newInstance();
		Transformer trans = transfac.newTransformer();

		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(doc);
		// A default Transformer makes an identity copy, so the DOM is written unchanged with
		// default output settings.
		trans.transform(source, result);
		return sw.toString();
	}

	public String getStringExpression(Document xmlDocument, XPath xpath, String expression) throws XPathExpressionException {
		XPathExpression xPathExpression = xpath.compile(expression);
		// STRING conversion follows XPath rules: a node-set gives the text of its first node in
		// document order, and an empty set gives an empty string.
		return (String) xPathExpression.evaluate(xmlDocument, XPathConstants.STRING);
	}

}
