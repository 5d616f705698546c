package com.lansatra.mc.common.xml;

import org.w3c.dom.Element;

/**
 * An object that can be saved to and loaded from XML.
 */
public interface XmlEnabled {

	/**
	 * Sets up the object from the settings below the given element.
	 */
	void initializeFromXml(Element element);

	/**
	 * Writes the object's settings below the given element.
	 */
	void exportToXml(Element parentNode);

	/**
	 * @return the tag of the element holding this object
	 */
	String getComponentTag();
}
