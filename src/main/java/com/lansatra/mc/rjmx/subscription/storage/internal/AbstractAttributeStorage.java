package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.subscription.IMRIValueListener;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of attribute storages.
 * 
 * A storage is fed through its attribute value listener, see
 * {@link #getAttributeValueListener()}, and informs its storage listeners of
 * every stored event.
 * 
 */
public abstract class AbstractAttributeStorage implements
		Iterable<MRIValueEvent> {

	/**
	 * Events arrive on the subscription thread while listeners come and go on
	 * others, so firing iterates over a copy.
	 */
	private final List<IAttributeStorageListener> m_storageListeners = new CopyOnWriteArrayList<IAttributeStorageListener>();

	/**
	 * The one listener of this storage; the subscription service removes and
	 * substitutes it by identity.
	 */
	private final IMRIValueListener m_valueListener = new IMRIValueListener() {
		@Override
		public void valueChanged(MRIValueEvent event) {
			storeEvent(event);
			fireStorageEvent(AttributeStorageEventType.EVENT_STORED, event);
		}
	};

	/**
	 * Adds a listener informed of storage changes.
	 * 
	 * @param listener
	 *            the listener to add.
	 */
	public void addStorageListener(IAttributeStorageListener listener) {
		m_storageListeners.add(listener);
	}

	/**
	 * Removes a listener added by {@link #addStorageListener}.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public void removeStorageListener(IAttributeStorageListener listener) {
		m_storageListeners.remove(listener);
	}

	/**
	 * Informs all storage listeners.
	 * 
	 * @param eventType
	 *            the kind of change.
	 * @param attributeValueEvent
	 *            the attribute event the change concerns.
	 */
	protected void fireStorageEvent(AttributeStorageEventType eventType,
			MRIValueEvent attributeValueEvent) {
		for (IAttributeStorageListener listener : m_storageListeners) {
			listener.storageUpdated(eventType, attributeValueEvent);
		}
	}

	/**
	 * Returns the listener that stores each attribute event it receives and
	 * informs the storage listeners. It is the same object for the whole life
	 * of this storage.
	 * 
	 * @return the attribute value listener of this storage.
	 */
	public IMRIValueListener getAttributeValueListener() {
		return m_valueListener;
	}

	/**
	 * Stores the given attribute event.
	 * 
	 * @param attributeValueEvent
	 *            the event to store.
	 */
	protected abstract void storeEvent(MRIValueEvent attributeValueEvent);

	/**
	 * Returns an iterator over all stored events, oldest first.
	 * 
	 * @return an iterator over the stored events.
	 */
	@Override
	public abstract Iterator<MRIValueEvent> iterator();

	/**
	 * Returns an iterator over the stored events stamped within the given time
	 * window.
	 * 
	 * @param from
	 *            minimum time stamp.
	 * @param to
	 *            maximum time stamp.
	 * @return an iterator over the stored events within the window.
	 */
	public abstract Iterator<MRIValueEvent> iterator(long from, long to);

	/**
	 * Frees the resources held by this storage.
	 */
	public abstract void dispose();
}
