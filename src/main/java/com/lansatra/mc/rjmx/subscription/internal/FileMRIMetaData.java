/*
 * Holds metadata for one MRI in plain fields, filled through setters or by initializeFromXml and
 * written back by exportToXml. Reading needs either a qualified name, or both an object name and a
 * data path. Without them it only logs a warning and leaves every field unchanged. Child elements
 * of an arguments element become default values, exposed to the package through getDefaultValues.
 * The generic key lookup always returns null, setMetaData always throws, there are never composite
 * children, and a plain instance refuses a composite value type.
 */
package com.lansatra.mc.rjmx.subscription.internal;

import com.lansatra.mc.common.xml.XmlEnabled;
import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileMRIMetaData implements XmlEnabled, IMRIMetaData {

	public static final String XML_COMPONENT_TAG = "metadata";
	public static final String ATTRIBUTE_VALUE_TRUE = "true";
	public static final String ATTRIBUTE_VALUE_FALSE = "false";
	protected static final String ELEMENT_NAME_MRI_DATA_PATH = "mri.dataPath";
	private static final String ELEMENT_NAME_MRI_OBJECT_NAME = "mri.objectName";
	private static final String ELEMENT_NAME_MRI_TYPE = "mri.type";
	private static final String ELEMENT_NAME_MRI_QUALIFIED_NAME = "mri.qualifiedName";
	public static final String ELEMENT_NAME_DISPLAY_NAME = "displayname";
	public static final String ELEMENT_NAME_DESCRIPTION = "description";
	public static final String ELEMENT_NAME_UPDATE_TIME = "updatetime";
	public static final String ELEMENT_NAME_UNIT_STRING = "unitstring";
	public static final String ELEMENT_NAME_COMPOSITE = "composite";
	public static final String ELEMENT_NAME_TYPE = "type";
	public static final String ELEMENT_NAME_FAIL_SILENTLY = "failsilently";
	public static final String ELEMENT_NAME_ARGUMENTS = "arguments";
	public static final String ELEMENT_NAME_PERSISTENT = "persistent";
	public static final String DEFAULT_DISPLAY_NAME = "No name";
	public static final String DEFAULT_DESCRIPTION = "This attribute have no extended description";
	public static final String DEFAULT_UNIT_STRING = "";
	public static final int DEFAULT_UPDATE_TIME = -1;

	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);

	private MRI m_attributeDescriptor;
	private String m_attributeType;
	private String m_displayName;
	private String m_description;
	private String m_unitString = DEFAULT_UNIT_STRING;
	private int m_updateTime;
	private boolean m_isFailSilently;
	private final Properties m_defaultValues = new Properties();

	public FileMRIMetaData() {
	}

	public FileMRIMetaData(MRI descriptor) {
		m_attributeDescriptor = descriptor;
	}

	@Override
	public MRI getMRI() {
		return m_attributeDescriptor;
	}

	public void setAttributeDescriptor(MRI attributeDescriptor) {
		m_attributeDescriptor = attributeDescriptor;
	}

	@Override
	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	@Override
	public String getDisplayName() {
		// Falls back to the MRI's data path when no display name is set. If the MRI itself is
		// null, the NullPointerException is printed and null is returned.
		try {
			if (m_displayName == null) {
				return m_attributeDescriptor.getDataPath();
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		return m_displayName;
	}

	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	@Override
	public int getUpdateTime() {
		return m_updateTime;
	}

	public void setUpdateTime(int updateTime) {
		m_updateTime = updateTime;
	}

	@Override
	public void initializeFromXml(Element node) {
		// The MRI type defaults to the ATTRIBUTE type name when the element has no type setting.
		String mriType = XmlToolkit.getSetting(node, ELEMENT_NAME_MRI_TYPE, MRI.Type.ATTRIBUTE
				.getTypeName());
		String mriDataPath = XmlToolkit.getSetting(node, ELEMENT_NAME_MRI_DATA_PATH, null);
		String mriObjectName = XmlToolkit.getSetting(node, ELEMENT_NAME_MRI_OBJECT_NAME, null);
		String mriQualifiedName = XmlToolkit.getSetting(node, ELEMENT_NAME_MRI_QUALIFIED_NAME, null);

		if ((mriDataPath != null && mriObjectName != null) || mriQualifiedName != null) {
			// A qualified name takes precedence when it is present, even if an object name and a
			// data path are also present.
			if (mriQualifiedName != null) {
				m_attributeDescriptor = MRI.createFromQualifiedName(mriQualifiedName);
			} else {
				// Interning lets MRIs read from many elements share one String instance per
				// distinct object name and data path.
				m_attributeDescriptor = new MRI(MRI.Type.fromString(mriType),
						mriObjectName.intern(), mriDataPath.intern());
			}
			try {
				// A missing setting yields DEFAULT_UPDATE_TIME, -1. A non-numeric value is logged
				// and also falls back to -1.
				m_updateTime = Integer.parseInt(XmlToolkit.getSetting(node, ELEMENT_NAME_UPDATE_TIME, Integer.toString(DEFAULT_UPDATE_TIME)));
			} catch (NumberFormatException e) {
				LOGGER.log(Level.WARNING,
						new StringBuilder("Warning: The update_interval specified for attribute ")
								.append(m_attributeDescriptor).append(" is malformed. The default update time (")
								.append(Integer.toString(UpdatePolicyToolkit
										.getDefaultUpdateInterval())).append(" will be used instead.").toString(), e);
				m_updateTime = DEFAULT_UPDATE_TIME;
			}
			// Unlike the setters, XML reading fills in placeholder defaults, so getDisplayName's
			// data-path fallback never applies to entries read here.
			m_displayName = XmlToolkit.getSetting(node, ELEMENT_NAME_DISPLAY_NAME, DEFAULT_DISPLAY_NAME);
			m_description = XmlToolkit.getSetting(node, ELEMENT_NAME_DESCRIPTION, DEFAULT_DESCRIPTION);
			m_unitString = XmlToolkit.getSetting(node, ELEMENT_NAME_UNIT_STRING, DEFAULT_UNIT_STRING);
			String type = XmlToolkit.getSetting(node, ELEMENT_NAME_TYPE, null);
			// The "type" setting has no default; setAttributeType interns it and keeps the
			// previous type when it is missing.
			setAttributeType(type);
			// Runs after the MRI is assigned, because its multiple-listings warning prints the
			// descriptor.
			initializeArgument(getMRI(), node);
			// Only the exact string "true" enables failing silently; anything else, or no setting,
			// gives false.
			m_isFailSilently = ATTRIBUTE_VALUE_TRUE.equals(XmlToolkit.getSetting(node,
					ELEMENT_NAME_FAIL_SILENTLY, ATTRIBUTE_VALUE_FALSE));
		} else {
			LOGGER.warning(new StringBuilder().append("Could not read meta data information properly. [dataPath=").append(mriDataPath).append(',')
					.append("objectName=").append(mriObjectName).append('|').append("qualifiedName=").append(mriQualifiedName).append("]")
					.append(" will not be properly configured.").toString());
		}
	}

	/**
	 * Reads only the first arguments element and maps each child element's node name to its text.
	 * Non-element children such as whitespace text nodes are skipped. A repeated name overwrites
	 * the earlier value, and entries accumulate across calls because the map is never cleared.
	 */
	protected void initializeArgument(MRI attributeDescriptor, Element node) {
		List<Element> propsList = XmlToolkit.getChildElementsByTag(node, ELEMENT_NAME_ARGUMENTS);
		if (propsList.size() == 0) {
			return;
		}
		if (propsList.size() != 1) {
			LOGGER.warning(new StringBuilder("Warning: Found several arguments listings for attribute ").append(m_attributeDescriptor.toString()).append(
					". Will use only first.").toString());
		}
		NodeList arguments = propsList.get(0).getChildNodes();
		for (int i = 0, length = arguments.getLength(); i < length; i++) {
			if (arguments.item(i) instanceof Element) {
				Element argument = (Element) arguments.item(i);
				m_defaultValues.put(argument.getNodeName(), XmlToolkit.getStringValue(argument));
			}
		}
	}

	@Override
	public void exportToXml(Element parentNode) {
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_MRI_TYPE, getMRI().getType().getTypeName());
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_MRI_DATA_PATH, getMRI().getDataPath());
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_MRI_OBJECT_NAME, getMRI().getObjectName()
				.getCanonicalName());
		// getDisplayName may substitute the data path when no display name was set.
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_DISPLAY_NAME, getDisplayName());
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_DESCRIPTION, getDescription());
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_UPDATE_TIME, Integer.toString(getUpdateTime()));
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_UNIT_STRING, getUnitString());
		XmlToolkit.setSetting(parentNode, ELEMENT_NAME_TYPE, getValueType());
		if (isFailSilently()) {
			XmlToolkit.setSetting(parentNode, ELEMENT_NAME_FAIL_SILENTLY, ATTRIBUTE_VALUE_TRUE);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getName()).append('[')
				.append(getMRI()).append(",update time=").append(getUpdateTime()).append(']')
				.toString();
	}

	@Override
	public String getValueType() {
		return m_attributeType;
	}

	public void setAttributeType(String attributeType) {
		// A null type leaves the previous type in place, yet the composite check still runs
		// against that current type. Subclasses are exempt because the check compares the exact
		// class.
		if (attributeType != null) {
			m_attributeType = attributeType.intern();
		}
		if (isComposite() && getClass().equals(FileMRIMetaData.class)) {
			throw new RuntimeException("Composites must be of type " + "CompositeAttributeInfo");
		}
	}

	@Override
	public String getUnitString() {
		return m_unitString;
	}

	public void setUnitString(String unitString) {
		m_unitString = unitString;
	}

	@Override
	public Object getMetaData(String property) {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof FileMRIMetaData)) {
			return false;
		}
		// Equality compares toString output, which covers class name, MRI and update time. Two
		// instances with the same MRI but different update times are therefore unequal.
		return toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return getMRI().hashCode();
	}

	public boolean isComposite() {
		return MRIMetaDataToolkit.isCompositeType(getValueType());
	}

	public boolean isNumerical() {
		return MRIMetaDataToolkit.isNumerical(this);
	}

	@Override
	public String getComponentTag() {
		return XML_COMPONENT_TAG;
	}

	@Override
	public boolean isFailSilently() {
		return m_isFailSilently;
	}

	public void setFailSilently(boolean failSilently) {
		m_isFailSilently = failSilently;
	}

	/**
	 * One shared empty array serves every instance, because none has composite children.
	 */
	private final static IMRIMetaData[] emptyChildArray = new IMRIMetaData[0];

	@Override
	public IMRIMetaData[] getCompositeChildren() {
		return emptyChildArray;
	}

	Properties getDefaultValues() {
		// Returns the live Properties object, so changes made by the caller affect this instance.
		return m_defaultValues;
	}

	@Override
	public void setMetaData(String key, Object value) {
		// Always throws, so the generic key-value setter cannot store anything on this class.
		throw new IllegalArgumentException();
	}
}
