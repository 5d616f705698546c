/*
 * Helpers over the DOM for storing settings as XML: documents are parsed from and written to
 * strings, settings are child elements holding text, and typed values are elements whose type
 * attribute names the Java class. setNameTypeValue and getNameTypeValue form a pair, with toText
 * and fromText converting each value, and fromText reads back only MRI, String, Integer, Long,
 * Boolean and Double.
 */
package com.lansatra.mc.common.xml;

import com.lansatra.mc.rjmx.subscription.MRI;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for reading and writing settings as XML.
 */
public final class XmlToolkit {
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ELEMENT_ARRAY_VALUE = "value";
	private static final String ARRAY_SUFFIX = "[]";

	private XmlToolkit() {
	}

	/**
	 * Parses a document; a null string or malformed XML throws.
	 */
	public static Document loadDocumentFromString(String xml) throws SAXException, IOException {
		if (xml == null) {
			throw new IOException("No XML to load");
		}
		try {
			// Uses the default factory settings; malformed text surfaces as the SAXException
			// thrown by parse.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new IOException("Could not create XML parser", e);
		}
	}

	public static String storeDocumentToString(Document doc) {
		StringWriter writer = new StringWriter();
		try {
			// A transformer made without a stylesheet copies the tree unchanged to the writer, and
			// a failure to create it is also a TransformerException, so it is caught here too.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
					new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IllegalStateException("Could not write XML document", e);
		}
		return writer.toString();
	}

	/**
	 * @return the direct child elements of parent with the given tag
	 */
	public static List<Element> getChildElementsByTag(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct children are matched, by node name, so a prefixed name must be given
			// with its prefix.
			if (child instanceof Element && tag.equals(child.getNodeName())) {
				result.add((Element) child);
			}
		}
		return result;
	}

	/**
	 * @return the text of the child element name, or defaultValue when there is none
	 */
	public static String getSetting(Element parent, String name, String defaultValue) {
		List<Element> settings = getChildElementsByTag(parent, name);
		if (settings.isEmpty()) {
			return defaultValue;
		}
		// When several elements match, the first one wins.
		return getStringValue(settings.get(0));
	}

	/**
	 * Replaces the child element name with one holding value; a null value writes nothing.
	 */
	public static void setSetting(Element parent, String name, String value) {
		// Every existing element of that name is removed first, so a setting is never held twice;
		// the new element is appended after the other children.
		for (Element old : getChildElementsByTag(parent, name)) {
			parent.removeChild(old);
		}
		if (value != null) {
			createElement(parent, name).setTextContent(value);
		}
	}

	/**
	 * Returns the text of all descendants joined, not only the element's own text.
	 */
	public static String getStringValue(Element element) {
		return element.getTextContent();
	}

	public static Element createElement(Element parent, String tag) {
		// The element is made by the parent's own document so that appendChild accepts it.
		Element element = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Adds a child element name holding the type and value of value; arrays are stored element by
	 * element.
	 */
	public static void setNameTypeValue(Element parent, String name, Object value) {
		Element element = createElement(parent, name);
		if (value.getClass().isArray()) {
			// A String array is stored with type "java.lang.String[]" and one value element per
			// item, each typed by its item's own class.
			element.setAttribute(ATTRIBUTE_TYPE, value.getClass().getComponentType().getName()
					+ ARRAY_SUFFIX);
			for (int i = 0; i < Array.getLength(value); i++) {
				Object item = Array.get(value, i);
				Element itemElement = createElement(element, ELEMENT_ARRAY_VALUE);
				itemElement.setAttribute(ATTRIBUTE_TYPE, item.getClass().getName());
				itemElement.setTextContent(toText(item));
			}
		} else {
			element.setAttribute(ATTRIBUTE_TYPE, value.getClass().getName());
			element.setTextContent(toText(value));
		}
	}

	/**
	 * Reads back a value written by setNameTypeValue.
	 * 
	 * @return the value, or null when parent has no child element name
	 */
	public static Object getNameTypeValue(Element parent, String name) {
		List<Element> elements = getChildElementsByTag(parent, name);
		if (elements.isEmpty()) {
			return null;
		}
		Element element = elements.get(0);
		String type = element.getAttribute(ATTRIBUTE_TYPE);
		if (!type.endsWith(ARRAY_SUFFIX)) {
			return fromText(type, getStringValue(element));
		}
		List<Element> items = getChildElementsByTag(element, ELEMENT_ARRAY_VALUE);
		Object array;
		try {
			// Strips the suffix to load the component class without running its static
			// initializer, and sizes the array by the value elements found.
			array = Array.newInstance(Class.forName(type.substring(0, type.length()
					- ARRAY_SUFFIX.length()), false, XmlToolkit.class.getClassLoader()), items.size());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown array type " + type, e);
		}
		for (int i = 0; i < items.size(); i++) {
			// Each item is converted by its own type attribute, not by the array's.
			Array.set(array, i, fromText(items.get(i).getAttribute(ATTRIBUTE_TYPE),
					getStringValue(items.get(i))));
		}
		return array;
	}

	private static String toText(Object value) {
		// MRI values are written by qualified name, which fromText reads back through
		// createFromQualifiedName.
		if (value instanceof MRI) {
			return ((MRI) value).getQualifiedName();
		}
		return value.toString();
	}

	private static Object fromText(String type, String text) {
		if (MRI.class.getName().equals(type)) {
			return MRI.createFromQualifiedName(text);
		} else if (String.class.getName().equals(type)) {
			return text;
		} else if (Integer.class.getName().equals(type)) {
			return Integer.valueOf(text);
		} else if (Long.class.getName().equals(type)) {
			return Long.valueOf(text);
		} else if (Boolean.class.getName().equals(type)) {
			// Any text other than "true" in any case gives false here, while the number types
			// throw NumberFormatException on bad text.
			return Boolean.valueOf(text);
		} else if (Double.class.getName().equals(type)) {
			return Double.valueOf(text);
		}
		// Every other type name, including the empty text of a missing attribute, ends here.
		throw new IllegalArgumentException("Cannot read a value of type " + type);
	}
}
