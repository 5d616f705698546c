package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.util.Iterator;

/**
 * A handle to an
 * {@link com.lansatra.mc.rjmx.subscription.storage.internal.AttributeStorageHolder}.
 * 
 * You can iterate on stored attribute events or add storage listener to be
 * informed of new stored events.
 * 
 */
public final class AttributeStorageHandle implements Iterable<MRIValueEvent> {

	private final AttributeStorageHolder m_storageHolder;
	private IAttributeStorageListener m_storageListener;

	/**
	 * Constructor.
	 * 
	 * This handles the interest towards the given storage holder.
	 * 
	 * @param storageHolder
	 *            the holder with the actual attribute storage.
	 */
	AttributeStorageHandle(AttributeStorageHolder storageHolder) {
		m_storageHolder = storageHolder;
		// Registering here means every handle must be disposed exactly once. A second registration
		// or removal makes the holder throw IllegalStateException.
		m_storageHolder.addInterestedHandle(this);
	}

	/**
	 * Returns an iterator for all stored attribute events.
	 * 
	 * In case attribute events are stored asynchronously this iterator may not
	 * contain the latest events ever received.
	 * 
	 * @return an iterator on attribute events currently stored in this storage.
	 */
	@Override
	public Iterator<MRIValueEvent> iterator() {
		// This delegates to the holder, so iteration follows whichever implementation the holder
		// currently has, and is empty when it has none.
		return m_storageHolder.iterator();
	}

	/**
	 * Returns an iterator for a specific time window of stored attribute
	 * events.
	 * 
	 * In case attribute events are stored asynchronously this iterator may not
	 * contain the latest events ever received.
	 * 
	 * @param from
	 *            Minimum system time stamp value beyond which the iterator
	 *            starts filtering the events.
	 * 
	 * @param to
	 *            Maximum system time stamp value at which the iterator stops
	 *            filtering the events.
	 * @return an iterator containing a subset of the attribute events stored in
	 *         this storage.
	 */
	public Iterator<MRIValueEvent> iterator(long from, long to) {
		return m_storageHolder.iterator(from, to);
	}

	/**
	 * Frees this holder handle and closes the underlying attribute storage and
	 * resources unblocking this handle for GC.
	 */
	public void dispose() {
		// The listener is removed before the interest is dropped, because dropping the last handle
		// disposes the holder.
		clearStorageListener();
		m_storageHolder.removeInterestedHandle(this);
	}

	/**
	 * Sets the one and only listener for storage events.
	 * 
	 * @param listener
	 *            the {@link IAttributeStorageListener} or null to clear the
	 *            listener.
	 */
	public void setStorageListener(IAttributeStorageListener listener) {
		// Clearing first keeps at most one listener per handle registered on the holder. Passing
		// null leaves none.
		clearStorageListener();
		if (null != listener) {
			m_storageListener = listener;
			m_storageHolder.addStorageListener(m_storageListener);
		}
	}

	/**
	 * Clears the current storage listener if one exists.
	 */
	private void clearStorageListener() {
		if (m_storageListener != null) {
			m_storageHolder.removeStorageListener(m_storageListener);
			m_storageListener = null;
		}
	}
}
