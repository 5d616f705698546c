package com.lansatra.mc.rjmx.subscription.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.services.ServiceException;
import com.lansatra.mc.rjmx.subscription.MRI;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenMBeanAttributeInfo;

/**
 * Metadata read from the MBean info of the server: every attribute, and the items of composite
 * attributes as "Attribute/item". Observers hear of MBeans registered or unregistered.
 */
public class MBeanMRIMetaDataDB extends Observable {

	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);
	private static final String KEY_DISPLAY_NAME = "DisplayName";
	private static final String KEY_DESCRIPTION = "Description";
	private static final String KEY_ATTRIBUTE_TYPE = "AttributeType";
	private static final Set<String> KEYS = new HashSet<String>(Arrays.asList(KEY_DISPLAY_NAME,
			KEY_DESCRIPTION, KEY_ATTRIBUTE_TYPE));

	private final MBeanServerConnection m_connection;
	private final ExactNotificationFilter m_registrationFilter = new ExactNotificationFilter();
	private final NotificationListener m_registrationListener = new NotificationListener() {
		@Override
		public void handleNotification(Notification notification, Object handback) {
			// Filtered here, since a remote server does not know the filter class
			if (m_registrationFilter.isNotificationEnabled(notification)) {
				setChanged();
				notifyObservers(notification);
			}
		}
	};

	public MBeanMRIMetaDataDB(IConnectionHandle handle) throws ServiceException {
		m_connection = handle.getServiceOrNull(MBeanServerConnection.class);
		m_registrationFilter.enableType(MBeanServerNotification.REGISTRATION_NOTIFICATION);
		m_registrationFilter.enableType(MBeanServerNotification.UNREGISTRATION_NOTIFICATION);
		try {
			m_connection.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME,
					m_registrationListener, null, null);
		} catch (Exception e) {
			throw new ServiceException("Could not listen to MBean registrations", e);
		}
	}

	/**
	 * @return the MRIs of every MBean on the server
	 */
	public Set<MRI> getAvailableMRIs() {
		Set<MRI> mris = new HashSet<MRI>();
		try {
			for (ObjectName mbeanName : m_connection.queryNames(null, null)) {
				mris.addAll(getAvailableMRIs(mbeanName));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not list the MBeans of the server", e);
		}
		return mris;
	}

	/**
	 * @return the MRIs of the attributes of the MBean and of the items of its composite attributes
	 */
	public Set<MRI> getAvailableMRIs(ObjectName mbeanName) {
		Set<MRI> mris = new HashSet<MRI>();
		MBeanInfo info = getMBeanInfo(mbeanName);
		if (info != null) {
			for (MBeanAttributeInfo attribute : info.getAttributes()) {
				mris.add(new MRI(MRI.Type.ATTRIBUTE, mbeanName, attribute.getName()));
				CompositeType compositeType = getCompositeType(attribute);
				if (compositeType != null) {
					for (String item : compositeType.keySet()) {
						mris.add(new MRI(MRI.Type.ATTRIBUTE, mbeanName, attribute.getName()
								+ AttributeToolkit.DELIMITER + item));
					}
				}
			}
		}
		return mris;
	}

	/**
	 * @return "DisplayName", "Description" or "AttributeType" of an attribute or composite item
	 *         found on the server, else null
	 */
	public Object getMetaData(MRI mri, String key) {
		String dataPath = mri.getDataPath();
		int delimiter = dataPath.indexOf(AttributeToolkit.DELIMITER);
		MBeanAttributeInfo attribute = getAttributeInfo(mri.getObjectName(), delimiter < 0
				? dataPath : dataPath.substring(0, delimiter));
		if (attribute == null) {
			return null;
		}
		if (KEY_DISPLAY_NAME.equals(key)) {
			return dataPath;
		}
		if (delimiter < 0) {
			if (KEY_DESCRIPTION.equals(key)) {
				return attribute.getDescription();
			} else if (KEY_ATTRIBUTE_TYPE.equals(key)) {
				return attribute.getType();
			}
			return null;
		}
		CompositeType compositeType = getCompositeType(attribute);
		String item = dataPath.substring(delimiter + 1);
		if (compositeType == null || !compositeType.containsKey(item)) {
			return null;
		}
		if (KEY_DESCRIPTION.equals(key)) {
			return compositeType.getDescription(item);
		} else if (KEY_ATTRIBUTE_TYPE.equals(key)) {
			return compositeType.getType(item).getClassName();
		}
		return null;
	}

	/**
	 * @return the keys getMetaData answers for mri; none if the attribute is not on the server
	 */
	public Set<String> getMetaDataKeys(MRI mri) {
		Set<String> keys = new HashSet<String>();
		if (getMetaData(mri, KEY_ATTRIBUTE_TYPE) != null) {
			keys.addAll(KEYS);
		}
		return keys;
	}

	/**
	 * Stops listening to MBean registrations.
	 */
	public void dispose() {
		try {
			m_connection.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME,
					m_registrationListener);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Could not remove the MBean registration listener", e);
		}
	}

	private MBeanAttributeInfo getAttributeInfo(ObjectName mbeanName, String attributeName) {
		MBeanInfo info = getMBeanInfo(mbeanName);
		if (info != null) {
			for (MBeanAttributeInfo attribute : info.getAttributes()) {
				if (attribute.getName().equals(attributeName)) {
					return attribute;
				}
			}
		}
		return null;
	}

	private MBeanInfo getMBeanInfo(ObjectName mbeanName) {
		try {
			return m_connection.getMBeanInfo(mbeanName);
		} catch (Exception e) {
			// The MBean may have been unregistered since it was listed
			LOGGER.log(Level.FINE, "Could not read the MBean info of " + mbeanName, e);
			return null;
		}
	}

	/**
	 * The open type comes from an OpenMBeanAttributeInfo or, as MXBeans give it, from the
	 * "openType" field of the descriptor.
	 */
	private static CompositeType getCompositeType(MBeanAttributeInfo attribute) {
		Object openType;
		if (attribute instanceof OpenMBeanAttributeInfo) {
			openType = ((OpenMBeanAttributeInfo) attribute).getOpenType();
		} else {
			openType = attribute.getDescriptor().getFieldValue("openType");
		}
		return openType instanceof CompositeType ? (CompositeType) openType : null;
	}
}
