package com.lansatra.mc.rjmx.subscription.internal;

import com.lansatra.mc.common.xml.XmlEnabled;
import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import javax.management.ObjectName;

import org.w3c.dom.Element;

/**
 * Metadata stored per server GUID, one FileMRIMetaData per MRI, saved and loaded as XML. Only the
 * keys set for an entry count as present, so any other key is left to the server's metadata.
 */
public class FileMRIMetaDataDB extends Observable implements XmlEnabled {

	private static final String XML_COMPONENT_TAG = "mrimetadatadb";
	private static final String ELEMENT_SERVER = "server";
	private static final String ELEMENT_GUID = "guid";
	private static final String ELEMENT_KEYS = "keys";
	private static final String KEY_DISPLAY_NAME = "DisplayName";
	private static final String KEY_DESCRIPTION = "Description";
	private static final String KEY_UNIT_STRING = "UnitString";
	private static final String KEY_UPDATE_TIME = "UpdateTime";
	private static final String KEY_ATTRIBUTE_TYPE = "AttributeType";
	private static final String KEY_FAIL_SILENTLY = "FailSilently";
	/**
	 * Given to entries whose type is not set, since reading an entry back needs a type.
	 */
	private static final String DEFAULT_TYPE = Object.class.getName();

	/**
	 * The metadata of one MRI and the keys set for it.
	 */
	private static class Entry {
		private FileMRIMetaData m_metaData;
		private final Set<String> m_keys = new HashSet<String>();

		private Entry(FileMRIMetaData metaData) {
			m_metaData = metaData;
		}
	}

	private final Map<String, Map<MRI, Entry>> m_servers = new HashMap<String, Map<MRI, Entry>>();

	public synchronized boolean hasMetaData(String guid, MRI mri, String key) {
		Entry entry = getEntries(guid).get(mri);
		return entry != null && entry.m_keys.contains(key);
	}

	public synchronized Object getMetaData(String guid, MRI mri, String key) {
		Entry entry = getEntries(guid).get(mri);
		return entry == null ? null : getValue(entry.m_metaData, key);
	}

	public void setMetaData(String guid, MRI mri, String key, Object value) {
		synchronized (this) {
			Entry entry = getEntries(guid).get(mri);
			if (entry == null) {
				entry = new Entry(createMetaData(mri, false));
				getEntries(guid).put(mri, entry);
			}
			// Only CompositeFileMRIMetaData holds a composite type, so the keys set so far move
			// to a new one.
			if (KEY_ATTRIBUTE_TYPE.equals(key) && MRIMetaDataToolkit.isCompositeType((String) value)
					&& !(entry.m_metaData instanceof CompositeFileMRIMetaData)) {
				FileMRIMetaData composite = createMetaData(mri, true);
				for (String setKey : entry.m_keys) {
					setValue(composite, setKey, getValue(entry.m_metaData, setKey));
				}
				entry.m_metaData = composite;
			}
			setValue(entry.m_metaData, key, value);
			entry.m_keys.add(key);
		}
		setChanged();
		notifyObservers(mri);
	}

	public synchronized Set<String> getMetaDataKeys(String guid, MRI mri) {
		Entry entry = getEntries(guid).get(mri);
		return entry == null ? new HashSet<String>() : new HashSet<String>(entry.m_keys);
	}

	public synchronized Set<MRI> getAvailableMRIs(String guid) {
		return new HashSet<MRI>(getEntries(guid).keySet());
	}

	public synchronized Set<MRI> getAvailableMRIs(String guid, ObjectName mbeanName) {
		Set<MRI> mris = new HashSet<MRI>();
		for (MRI mri : getEntries(guid).keySet()) {
			if (mri.getObjectName().equals(mbeanName)) {
				mris.add(mri);
			}
		}
		return mris;
	}

	/**
	 * Called when a connection to the server closes. Stored entries are kept, since they are saved
	 * when the plug-in stops and serve the next connection to the same server; a server map that
	 * holds none is dropped.
	 */
	public synchronized void dispose(String guid) {
		if (getEntries(guid).isEmpty()) {
			m_servers.remove(guid);
		}
	}

	@Override
	public synchronized void initializeFromXml(Element element) {
		for (Element server : XmlToolkit.getChildElementsByTag(element, ELEMENT_SERVER)) {
			Map<MRI, Entry> entries = getEntries(XmlToolkit.getSetting(server, ELEMENT_GUID, null));
			for (Element entryElement : XmlToolkit.getChildElementsByTag(server,
					FileMRIMetaData.XML_COMPONENT_TAG)) {
				FileMRIMetaData metaData = MRIMetaDataToolkit.isCompositeType(XmlToolkit.getSetting(
						entryElement, FileMRIMetaData.ELEMENT_NAME_TYPE, null))
						? new CompositeFileMRIMetaData() : new FileMRIMetaData();
				metaData.initializeFromXml(entryElement);
				Entry entry = new Entry(metaData);
				for (String key : XmlToolkit.getSetting(entryElement, ELEMENT_KEYS, "").split(",")) {
					if (key.length() > 0) {
						entry.m_keys.add(key);
					}
				}
				entries.put(metaData.getMRI(), entry);
			}
		}
	}

	/**
	 * Writes each entry through FileMRIMetaData.exportToXml, then the other values as the
	 * "arguments" element that FileMRIMetaData reads back, and the keys set.
	 */
	@Override
	public synchronized void exportToXml(Element parentNode) {
		for (Map.Entry<String, Map<MRI, Entry>> server : m_servers.entrySet()) {
			Element serverElement = XmlToolkit.createElement(parentNode, ELEMENT_SERVER);
			XmlToolkit.setSetting(serverElement, ELEMENT_GUID, server.getKey());
			for (Entry entry : server.getValue().values()) {
				Element entryElement = XmlToolkit.createElement(serverElement, entry.m_metaData
						.getComponentTag());
				entry.m_metaData.exportToXml(entryElement);
				Element arguments = XmlToolkit.createElement(entryElement,
						FileMRIMetaData.ELEMENT_NAME_ARGUMENTS);
				for (Map.Entry<Object, Object> argument : entry.m_metaData.getDefaultValues()
						.entrySet()) {
					XmlToolkit.setSetting(arguments, (String) argument.getKey(), String
							.valueOf(argument.getValue()));
				}
				XmlToolkit.setSetting(entryElement, ELEMENT_KEYS, String.join(",", entry.m_keys));
			}
		}
	}

	@Override
	public String getComponentTag() {
		return XML_COMPONENT_TAG;
	}

	/**
	 * The map of a server is made on first use, even by a read.
	 */
	private Map<MRI, Entry> getEntries(String guid) {
		Map<MRI, Entry> entries = m_servers.get(guid);
		if (entries == null) {
			entries = new HashMap<MRI, Entry>();
			m_servers.put(guid, entries);
		}
		return entries;
	}

	private static FileMRIMetaData createMetaData(MRI mri, boolean composite) {
		FileMRIMetaData metaData = composite ? new CompositeFileMRIMetaData()
				: new FileMRIMetaData();
		metaData.setAttributeDescriptor(mri);
		metaData.setAttributeType(DEFAULT_TYPE);
		return metaData;
	}

	private static Object getValue(FileMRIMetaData metaData, String key) {
		if (KEY_DISPLAY_NAME.equals(key)) {
			return metaData.getDisplayName();
		} else if (KEY_DESCRIPTION.equals(key)) {
			return metaData.getDescription();
		} else if (KEY_UNIT_STRING.equals(key)) {
			return metaData.getUnitString();
		} else if (KEY_UPDATE_TIME.equals(key)) {
			return Integer.valueOf(metaData.getUpdateTime());
		} else if (KEY_ATTRIBUTE_TYPE.equals(key)) {
			return metaData.getValueType();
		} else if (KEY_FAIL_SILENTLY.equals(key)) {
			return Boolean.valueOf(metaData.isFailSilently());
		}
		return metaData.getDefaultValues().get(key);
	}

	private static void setValue(FileMRIMetaData metaData, String key, Object value) {
		if (KEY_DISPLAY_NAME.equals(key)) {
			metaData.setDisplayName((String) value);
		} else if (KEY_DESCRIPTION.equals(key)) {
			metaData.setDescription((String) value);
		} else if (KEY_UNIT_STRING.equals(key)) {
			metaData.setUnitString((String) value);
		} else if (KEY_UPDATE_TIME.equals(key)) {
			metaData.setUpdateTime(((Integer) value).intValue());
		} else if (KEY_ATTRIBUTE_TYPE.equals(key)) {
			metaData.setAttributeType((String) value);
		} else if (KEY_FAIL_SILENTLY.equals(key)) {
			metaData.setFailSilently(((Boolean) value).booleanValue());
		} else {
			metaData.getDefaultValues().put(key, value);
		}
	}
}
