package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

/**
 * Listener informed of changes in an attribute storage.
 * 
 */
public interface IAttributeStorageListener {

	/**
	 * Called when the storage has changed.
	 * 
	 * @param eventType
	 *            the kind of change.
	 * @param attributeValueEvent
	 *            the attribute event the change concerns.
	 */
	void storageUpdated(AttributeStorageEventType eventType,
			MRIValueEvent attributeValueEvent);
}
