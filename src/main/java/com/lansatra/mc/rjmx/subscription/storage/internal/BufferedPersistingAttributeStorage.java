package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.persistence.internal.AggregatorClosedException;
import com.lansatra.mc.rjmx.persistence.internal.PersistentDataAggregator;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffers attribute values in memory and logs all values to disk.
 * 
 */
public class BufferedPersistingAttributeStorage extends
		AbstractAttributeStorage {
	private static final Logger LOGGER = Logger
			.getLogger(RJMXPlugin.PLUGIN_ID);
	/**
	 * All reads are served from this in-memory buffer. The aggregator is only written to here.
	 */
	private final BufferingAttributeStorage readBufferStorage;
	private final PersistentDataAggregator persistenceAggregator;

	/**
	 * Constructs a new buffered persisting storage for attribute events.
	 * 
	 * A default buffer (buffer size: 7 days) will be used for storing the
	 * actual attribute values in memory for faster access.
	 * 
	 * @param persistenceAggregator
	 *            the aggregator to use for storing data in the persistence data
	 *            store.
	 */
	public BufferedPersistingAttributeStorage(
			PersistentDataAggregator persistenceAggregator) {
		// The default buffer holds DEFAULT_CACHE_SIZE events, which is 604,800.
		this(persistenceAggregator, new BufferingAttributeStorage());
	}

	/**
	 * Constructs a new buffered persisting storage for attribute events.
	 * 
	 * A default buffer (buffer size: 7 days) will be used for storing the
	 * actual attribute values in memory for faster access. The buffer will be
	 * fed with all elements returned by the given iterator as a side effect.
	 * 
	 * @param persistenceAggregator
	 *            the aggregator to use for storing data in the persistence data
	 *            store.
	 * @param pastData
	 *            iterator pointing to the first event in past and iterating
	 *            forward, normally this would be taken from the
	 *            AttributeStorage that kept track of these attributes before
	 *            the introduction of persistent storage.
	 */
	public BufferedPersistingAttributeStorage(
			PersistentDataAggregator persistenceAggregator,
			Iterator<MRIValueEvent> pastData) {
		// This constructor must run first so readBufferStorage is assigned before the past events
		// are copied.
		this(persistenceAggregator);
		if (pastData != null) {
			while (pastData.hasNext()) {
				// Past events go only to the memory buffer, never to the aggregator, so they are
				// not written to disk again.
				readBufferStorage.storeEvent(pastData.next());
			}
		}
	}

	/**
	 * Constructs a new buffered persisting storage for attribute events.
	 * 
	 * The given buffer will be used for storing the actual attribute values in
	 * memory for faster access.
	 * 
	 * @param persistenceAggregator
	 *            the aggregator to use for storing data in the persistence data
	 *            store.
	 * @param bufferAttributeStorage
	 *            storage to use for buffering recent attribute events.
	 */
	public BufferedPersistingAttributeStorage(
			PersistentDataAggregator persistenceAggregator,
			BufferingAttributeStorage bufferAttributeStorage) {
		super();
		this.readBufferStorage = bufferAttributeStorage;
		this.persistenceAggregator = persistenceAggregator;
	}

	/**
	 * Returns the <code>BufferAttributeStorage</code> used for buffering data
	 * for faster view.
	 * 
	 * @return instance of the <code>BufferAttributeStorage</code> used as
	 *         in-memory cache.
	 */
	public BufferingAttributeStorage getBufferAttributeStorage() {
		return readBufferStorage;
	}

	@Override
	protected void storeEvent(MRIValueEvent attributeValueEvent) {
		// The buffer is written before the disk. If the disk write fails, the event is still
		// readable from memory.
		readBufferStorage.storeEvent(attributeValueEvent);
		persistEvent(attributeValueEvent);
	}

	/**
	 * Persists the event to the underlying <code>PersistentDataAggregator</code>
	 * See {@link PersistentDataAggregator#addAttributeEvent(MRIValueEvent)} for
	 * details.
	 * 
	 * @param attributeValueEvent
	 *            the event to persist.
	 */
	public void persistEvent(MRIValueEvent attributeValueEvent) {
		// A closed aggregator is logged at FINE and other I/O failures at WARNING. Neither is
		// rethrown, so storing never fails for the caller.
		try {
			persistenceAggregator.addAttributeEvent(attributeValueEvent);
		} catch (AggregatorClosedException e) {
			LOGGER
					.log(
							Level.FINE,
							"Could not add attribute event to the persistance storage since it was closed.",
							e);
		} catch (IOException e) {
			LOGGER
					.log(Level.WARNING,
							"Could not add attribute event to the persistance storage.",
							e);
		}
	}

	@Override
	public Iterator<MRIValueEvent> iterator(long from, long to) {
		// Only the buffer is read, so events older than the buffer's capacity are not returned
		// even though they were persisted.
		return readBufferStorage.iterator(from, to);
	}

	@Override
	public Iterator<MRIValueEvent> iterator() {
		return readBufferStorage.iterator();
	}

	@Override
	public void dispose() {
		// Only the buffer is cleared. The aggregator comes from the service, is passed to every
		// persisting storage, and is closed by the service.
		readBufferStorage.dispose();
	}

}
