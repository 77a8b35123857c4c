/*
 * Stand-in for the security library of the content server (outside code, see README): edits the
 * properties of an XML settings file, such as a Spring beans file, in place. A property is an
 * element with a "name" attribute whose value is either its "value" attribute or its child
 * "value" element.
 */
package com.ralbevex.security.common;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateConfigFile {

	private static Log log = LogFactory.getLog(UpdateConfigFile.class);

	private String basePath = "";

	private File file;

	private Document document;

	public void setBasePath(String basePath) {
		this.basePath = basePath == null ? "" : basePath;
	}

	public boolean loadConfiguration(String filespec) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			file = new File(basePath + filespec);
			document = factory.newDocumentBuilder().parse(file);
			return true;
		} catch (Exception e) {
			log.error("Cannot load configuration " + basePath + filespec + ": " + e);
			document = null;
			return false;
		}
	}

	public boolean saveConfiguration() {
		if (document == null) {
			return false;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			if (document.getDoctype() != null) {
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, document.getDoctype().getPublicId());
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
			}
			transformer.transform(new DOMSource(document), new StreamResult(file));
			return true;
		} catch (Exception e) {
			log.error("Cannot save configuration " + file + ": " + e);
			return false;
		}
	}

	public boolean substitute(String key, String value) {
		Element property = findProperty(key);
		if (property == null || value == null) {
			return false;
		}
		Element child = valueChild(property);
		if (child != null) {
			child.setTextContent(value);
		} else {
			property.setAttribute("value", value);
		}
		return true;
	}

	public String findValue(String key) {
		Element property = findProperty(key);
		if (property == null) {
			return null;
		}
		Element child = valueChild(property);
		return child != null ? child.getTextContent().trim() : property.getAttribute("value");
	}

	private Element findProperty(String key) {
		if (document == null || key == null) {
			return null;
		}
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if (key.equalsIgnoreCase(element.getAttribute("name"))) {
				return element;
			}
		}
		return null;
	}

	private Element valueChild(Element property) {
		NodeList children = property.getElementsByTagName("value");
		return children.getLength() > 0 ? (Element) children.item(0) : null;
	}
}
