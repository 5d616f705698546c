package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.common.util.BoundedList;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.util.Iterator;

/**
 * Stores data in memory.
 * 
 * Old values are forgotten as soon as the predefined limit is reached. See
 * {@link #DEFAULT_CACHE_SIZE}.
 * 
 */
public class BufferingAttributeStorage extends AbstractAttributeStorage {
	/**
	 * 60 * 60 * 24 * 7 = 604,800 events, which covers one week at one event per second.
	 */
	private static final int DEFAULT_CACHE_SIZE = 60 * 60 * 24 * 7; // 1 week of
																	// 1 event
																	// per sec
																	// by
																	// default
	private final BoundedList<MRIValueEvent> m_cache;

	/**
	 * Constructs a new buffering attribute storage.
	 */
	public BufferingAttributeStorage() {
		this(DEFAULT_CACHE_SIZE);
	}

	/**
	 * Constructs a new buffering attribute storage.
	 * 
	 * @param bufferSize
	 *            maximum elements to be kept in internal memory before old
	 *            values are forgotten.
	 */
	public BufferingAttributeStorage(int bufferSize) {
		m_cache = new BoundedList<MRIValueEvent>(bufferSize);
	}

	/**
	 * Constructs a new buffering attribute storage.
	 * 
	 * The buffer will be fed with all elements returned by the given iterator
	 * as a side effect.
	 * 
	 * @param pastData
	 *            an iterator pointing to the first event in past and iterating
	 *            forward, normally this would be taken from the
	 *            AttributeStorage that kept track of these attributes before
	 *            the introduction of persistent storage. At most
	 *            {@link #DEFAULT_CACHE_SIZE} elements will be kept.
	 */
	public BufferingAttributeStorage(Iterator<MRIValueEvent> pastData) {
		this(DEFAULT_CACHE_SIZE);
		if (pastData != null) {
			// This locks the iterator itself for the copy, and only holds off other code that
			// synchronizes on the same iterator object.
			synchronized (pastData) {
				while (pastData.hasNext()) {
					storeEvent(pastData.next());
				}
			}
		}
	}

	@Override
	protected synchronized void storeEvent(MRIValueEvent attributeValueEvent) {
		m_cache.add(attributeValueEvent);
	}

	@Override
	public Iterator<MRIValueEvent> iterator(long from, long to) {
		// FromToIterator filters the cached events down to the from/to window.
		return new FromToIterator(m_cache.iterator(), from, to);
	}

	@Override
	public Iterator<MRIValueEvent> iterator() {
		return m_cache.iterator();
	}

	@Override
	public void dispose() {
		// All buffered events are dropped.
		m_cache.clear();
	}

}
