package com.lansatra.mc.rjmx.persistence.internal;

import com.lansatra.mc.common.xml.XmlToolkit;

import org.w3c.dom.Element;

/**
 * A named bundle of attributes whose persistence is enabled and disabled
 * together. Bundles are equal when their names are.
 */
public class AttributeBundleModel {
	private static final String ELEMENT_BUNDLE = "bundle";
	private static final String ELEMENT_NAME = "name";
	private static final String ELEMENT_ATTRIBUTES = "attributes";

	private final String name;

	public AttributeBundleModel(String name) {
		this.name = name;
	}

	/**
	 * Writes the description of this bundle under the given element.
	 * 
	 * @param parent
	 *            the element to write into.
	 * @return the element the attributes of this bundle are to be written
	 *         into.
	 */
	public Element createBundleMetaData(Element parent) {
		Element bundleElement = XmlToolkit.createElement(parent, ELEMENT_BUNDLE);
		XmlToolkit.setSetting(bundleElement, ELEMENT_NAME, name);
		return XmlToolkit.createElement(bundleElement, ELEMENT_ATTRIBUTES);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeBundleModel && name.equals(((AttributeBundleModel) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
