package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator returning only the events of another iterator whose time stamps
 * lie within a time window (both ends included).
 * 
 */
public class FromToIterator implements Iterator<MRIValueEvent> {

	private final Iterator<MRIValueEvent> m_source;
	private final long m_from;
	private final long m_to;
	private MRIValueEvent m_next;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            the iterator to filter.
	 * @param from
	 *            minimum time stamp of the returned events.
	 * @param to
	 *            maximum time stamp of the returned events.
	 */
	public FromToIterator(Iterator<MRIValueEvent> source, long from, long to) {
		m_source = source;
		m_from = from;
		m_to = to;
	}

	@Override
	public boolean hasNext() {
		while (m_next == null && m_source.hasNext()) {
			MRIValueEvent event = m_source.next();
			if (event.getTimestamp() >= m_from && event.getTimestamp() <= m_to) {
				m_next = event;
			}
		}
		return m_next != null;
	}

	@Override
	public MRIValueEvent next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		MRIValueEvent event = m_next;
		m_next = null;
		return event;
	}
}
