package com.lansatra.mc.rjmx.util.internal;

import com.lansatra.mc.common.xml.XmlEnabled;
import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.subscription.MRI;

import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Saves XmlEnabled objects as XML in the RJMX preferences and loads them back.
 */
public final class XmlSerializerToolkit {
	private static final String ELEMENT_MRI = "mri";

	private XmlSerializerToolkit() {
	}

	/**
	 * Loads the object from the XML stored under key; when nothing is stored nothing is done, and
	 * XML that cannot be read is only logged.
	 */
	public static void importFromRJMXPreferences(XmlEnabled enabled, String key) {
		String xml = RJMXPlugin.getDefault().getRJMXPreferences().get(key, null);
		if (xml == null) {
			return;
		}
		try {
			enabled.initializeFromXml(XmlToolkit.loadDocumentFromString(xml).getDocumentElement());
		} catch (Exception e) {
			RJMXPlugin.getDefault().getLogger().log(Level.WARNING,
					"Could not load " + key + " from preferences", e);
		}
	}

	/**
	 * Stores the object as XML under key.
	 */
	public static void exportToRJMXPreferences(XmlEnabled enabled, String key)
			throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(enabled.getComponentTag());
		doc.appendChild(root);
		enabled.exportToXml(root);
		RJMXPlugin.getDefault().getRJMXPreferences().put(key, XmlToolkit.storeDocumentToString(doc));
	}

	/**
	 * Adds the MRI's qualified name as a child element of parent.
	 */
	public static void exportToXml(MRI mri, Element parent) {
		XmlToolkit.createElement(parent, ELEMENT_MRI).setTextContent(mri.getQualifiedName());
	}
}
