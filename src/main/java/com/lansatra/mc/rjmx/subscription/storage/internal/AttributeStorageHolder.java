package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sits between a handle and an actual storage implementation to perform
 * swapping.
 * 
 * The service will hand out only access via a holder to the handles, never to
 * the storage implementation directly. This is necessary to allow swapping
 * implementations or disposing the handle.
 * 
 */
final class AttributeStorageHolder extends AbstractAttributeStorage implements
		IAttributeStorageListener {

	/**
	 * Guarded by the synchronized add and remove methods. When this set becomes empty the holder
	 * disposes itself.
	 */
	private final Set<AttributeStorageHandle> m_interestedHandles = new HashSet<AttributeStorageHandle>();
	private final DefaultAttributeStorageService m_storageService;
	private final MRI m_attributeDescriptor;
	private AbstractAttributeStorage m_storageImplementation;

	/**
	 * Constructor.
	 * 
	 * The holder registers itself as storage listener of the given storage
	 * implementation.
	 * 
	 * @param storageService
	 *            service to handle this holder.
	 * @param attributeDescriptor
	 *            attribute descriptor of the attribute data automatically
	 *            stored in the given attribute storage implementation.
	 * @param storageImplementation
	 *            storage implementation to be used for storing attribute events
	 *            bound to this holder.
	 */
	public AttributeStorageHolder(
			DefaultAttributeStorageService storageService,
			MRI attributeDescriptor,
			AbstractAttributeStorage storageImplementation) {
		super();
		m_storageService = storageService;
		m_attributeDescriptor = attributeDescriptor;
		setStorageImplementation(storageImplementation);
	}

	/**
	 * Returns current attribute storage implementation held by this holder.
	 * 
	 * @return the current attribute storage.
	 */
	public AbstractAttributeStorage getStorageImplementation() {
		return m_storageImplementation;
	}

	/**
	 * Sets the given attribute storage for new attributes and simply ignores
	 * old.
	 * 
	 * @param newStorageImplementation
	 *            new storage implementation to be used for storing attribute
	 *            events.
	 */
	public void setStorageImplementation(
			AbstractAttributeStorage newStorageImplementation) {
		// The holder detaches from the old implementation so its events stop reaching this
		// holder's listeners. None of its stored events are carried over here.
		clearStorageImplementation();
		if (newStorageImplementation != null) {
			m_storageImplementation = newStorageImplementation;
			m_storageImplementation.addStorageListener(this);
		}
	}

	/**
	 * Stops listening to the current storage implementation if one exists.
	 */
	private void clearStorageImplementation() {
		if (m_storageImplementation != null) {
			m_storageImplementation.removeStorageListener(this);
		}
	}

	/**
	 * Adds the given handle as interested of the storage.
	 * 
	 * @param handle
	 *            the {@link AttributeStorageHandle} to add.
	 */
	public synchronized void addInterestedHandle(AttributeStorageHandle handle) {
		if (m_interestedHandles.contains(handle)) {
			throw new IllegalStateException("Handle already interested of holder!");
		}
		m_interestedHandles.add(handle);
	}

	/**
	 * Removes interest of the given handle of the storage.
	 * 
	 * @param handle
	 *            the handle not interested anymore on events in the storage.
	 */
	public synchronized void removeInterestedHandle(
			AttributeStorageHandle handle) {
		if (!m_interestedHandles.contains(handle)) {
			throw new IllegalStateException("Handle not interested of holder!");
		}
		m_interestedHandles.remove(handle);
		// Dropping the last handle disposes the holder, which removes it from the service and
		// unsubscribes its storage. Until a storage is set again, getAttributeStorage for this MRI
		// returns null.
		if (m_interestedHandles.size() < 1) {
			dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<MRIValueEvent> iterator() {
		// With no implementation, reads return an empty iterator instead of failing.
		if (null == m_storageImplementation) {
			return createEmptyIterator();
		}
		return m_storageImplementation.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<MRIValueEvent> iterator(long from, long to) {
		if (null == m_storageImplementation) {
			return createEmptyIterator();
		}
		return m_storageImplementation.iterator(from, to);
	}

	/**
	 * Creates an empty iterator.
	 * 
	 * It will never contain any elements and can be used in case someone
	 * tries to iterate over a non-existing attribute storage.
	 */
	private Iterator<MRIValueEvent> createEmptyIterator() {
		List<MRIValueEvent> list = Collections.emptyList();
		return list.iterator();
	}

	/**
	 * Informs the storage service that this holder is to be disposed, then
	 * clears the storage implementation.
	 */
	@Override
	public void dispose() {
		// The service is told first because it unsubscribes using getStorageImplementation(). The
		// implementation is still referenced after clearStorageImplementation().
		m_storageService.removeAttributeStorageHolder(m_attributeDescriptor);
		clearStorageImplementation();
	}

	/**
	 * The holder never stores anything. Events from the implementation arrive through
	 * storageUpdated instead.
	 */
	@Override
	protected void storeEvent(MRIValueEvent attributeValueEvent) {
		// Not used, we pass on the event directly to our listeners.
	}

	@Override
	public void storageUpdated(AttributeStorageEventType eventType,
			MRIValueEvent attributeValueEvent) {
		// Listeners registered through handles live on the holder, so they keep receiving events
		// after the implementation is swapped.
		fireStorageEvent(eventType, attributeValueEvent);
	}
}
