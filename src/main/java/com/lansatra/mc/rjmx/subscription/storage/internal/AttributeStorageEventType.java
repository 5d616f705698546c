package com.lansatra.mc.rjmx.subscription.storage.internal;

/**
 * Kinds of changes an attribute storage reports to its
 * {@link IAttributeStorageListener}s.
 * 
 */
public enum AttributeStorageEventType {
	/**
	 * An attribute event has been stored.
	 */
	EVENT_STORED
}
