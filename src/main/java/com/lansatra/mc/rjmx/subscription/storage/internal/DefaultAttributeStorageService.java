package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.internal.IDisposableService;
import com.lansatra.mc.rjmx.persistence.internal.PersistenceSettings;
import com.lansatra.mc.rjmx.persistence.internal.PersistentDataAggregator;
import com.lansatra.mc.rjmx.subscription.ISubscriptionService;
import com.lansatra.mc.rjmx.subscription.MRI;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of the attribute storage service for the live state of
 * console sessions.
 * 
 */
public class DefaultAttributeStorageService implements
		IAttributeStorageService, IDisposableService {
	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);
	private final IConnectionHandle handle;

	private final ISubscriptionService attributeSubscriptionService;
	private PersistentDataAggregator aggregator;

	/**
	 * The map is guarded by synchronizing on itself, and the aggregator by this object's monitor.
	 * These are separate locks.
	 */
	private final Map<MRI, AttributeStorageHolder> activeStorages = new HashMap<MRI, AttributeStorageHolder>();
	private final PersistenceSettings persistenceSettings;

	public DefaultAttributeStorageService(IConnectionHandle handle,
			PersistenceSettings persistenceSettings) {
		this.handle = handle;
		this.attributeSubscriptionService = handle
				.getServiceOrDummy(ISubscriptionService.class);
		this.persistenceSettings = persistenceSettings;
	}

	/**
	 * Returns the persistent data aggregator used for storing
	 * BufferedPersistingAttributeStorage data in a persistent storage. If the
	 * aggregator has yet to be created, this method will create a new
	 * aggregator prepped to store data for the current connection.
	 * 
	 * @return a PersistentDataAggregator.
	 */
	public synchronized PersistentDataAggregator getPersistentDataAggregator() {
		// The aggregator is created lazily. After closePersistentDataAggregator, the next call
		// creates a fresh one.
		if (aggregator == null) {
			aggregator = new PersistentDataAggregator(handle,
					persistenceSettings);
		}
		return aggregator;
	}

	/**
	 * Closes down the Persistent Data Aggregator, effectively closing down the
	 * aggregators files.
	 */
	public synchronized void closePersistentDataAggregator() {
		if (aggregator != null) {
			try {
				aggregator.close();
			} catch (IOException ioe) {
				LOGGER.log(Level.WARNING,
						"Could not close the persistence logs.", ioe);
			}
			// The reference is cleared even when close fails, so the next getter call never
			// returns a closed aggregator.
			aggregator = null;
		}
	}

	/**
	 * Sets the given attribute storage for the given attribute descriptor.
	 * 
	 * In case a storage already exists previously stored attribute values are
	 * kept, new values are stored in the new attribute storage implementation.
	 * 
	 * @param attributeDescriptor
	 *            descriptor for attribute data to be stored.
	 * @param attributeStorage
	 *            storage implementation to use for storing values related to
	 *            this attribute.
	 */
	@Override
	public void setAttributeStorage(MRI attributeDescriptor,
			AbstractAttributeStorage attributeStorage) {
		// Rejecting null here means a holder created by this method always has an implementation.
		if (attributeStorage == null) {
			throw new NullPointerException(
					"Attribute storage must not be null!");
		}
		// The look-up and the change run under the map lock, so two callers setting a storage for
		// the same new descriptor cannot both create a holder.
		synchronized (activeStorages) {
			AttributeStorageHolder holder = getAttributeStorageHolder(attributeDescriptor);
			if (holder == null) {
				// The subscription is added before the holder is published in the map. The new holder
				// has no interested handles until getAttributeStorage hands one out.
				addSubscription(attributeDescriptor, attributeStorage);
				holder = new AttributeStorageHolder(this, attributeDescriptor,
						attributeStorage);
				activeStorages.put(attributeDescriptor, holder);
			} else {
				// The existing holder keeps its handles and listeners. Only the value listener and the
				// implementation are replaced, and no events are copied by this method.
				swapSubscription(attributeDescriptor, holder
						.getStorageImplementation(), attributeStorage);
				holder.setStorageImplementation(attributeStorage);
			}
		}
	}

	/**
	 * Get an attribute storage for this attribute.
	 * 
	 * NOTE: The caller must call dispose on the returned handle if it is not
	 * used anymore to avoid memory leaks.
	 * 
	 * @param attributeDescriptor
	 *            descriptor for the attribute data to be retrieved.
	 * @return a handle to the current attribute storage for this descriptor
	 *         (Note: This handle may change upon storage updates). In case no
	 *         storage exists for this descriptor null is returned.
	 */
	@Override
	public AttributeStorageHandle getAttributeStorage(MRI attributeDescriptor) {
		AttributeStorageHolder holder = getAttributeStorageHolder(attributeDescriptor);
		if (holder != null) {
			// Each call registers a new handle with the holder. Disposing the last one removes the
			// holder and its subscription.
			return new AttributeStorageHandle(holder);
		}
		return null;
	}

	private void addSubscription(MRI attributeDescriptor,
			AbstractAttributeStorage attributeStorage) {
		if (attributeStorage != null) {
			attributeSubscriptionService.addMRIValueListener(
					attributeDescriptor, attributeStorage
							.getAttributeValueListener());
		}
	}

	private void removeSubscription(MRI attributeDescriptor,
			AbstractAttributeStorage attributeStorage) {
		if (attributeStorage != null) {
			attributeSubscriptionService.removeMRIValueListener(
					attributeDescriptor, attributeStorage
							.getAttributeValueListener());
		}
	}

	private void swapSubscription(MRI attributeDescriptor,
			AbstractAttributeStorage oldAttributeStorage,
			AbstractAttributeStorage newAttributeStorage) {
		// The listener is substituted only when both storages exist. Otherwise a plain remove and
		// add is done, and each of those ignores null.
		if (oldAttributeStorage == null || newAttributeStorage == null) {
			removeSubscription(attributeDescriptor, oldAttributeStorage);
			addSubscription(attributeDescriptor, newAttributeStorage);
		} else {
			attributeSubscriptionService.substituteMRIValueListener(
					oldAttributeStorage.getAttributeValueListener(),
					newAttributeStorage.getAttributeValueListener());
		}
	}

	private AttributeStorageHolder getAttributeStorageHolder(
			MRI attributeDescriptor) {
		AttributeStorageHolder holder;
		synchronized (activeStorages) {
			holder = activeStorages.get(attributeDescriptor);
		}
		return holder;
	}

	/**
	 * Removes the attribute storage holder for the given attribute descriptor.
	 * 
	 * This method assumes that all handles of interest of this storage have
	 * asked the storage to be disposed.
	 * 
	 * @param attributeDescriptor
	 *            descriptor for the attribute data to be removed.
	 */
	public void removeAttributeStorageHolder(MRI attributeDescriptor) {
		AttributeStorageHolder holder = null;
		synchronized (activeStorages) {
			// The holder is removed under the map lock, but unsubscribed outside it.
			holder = activeStorages.remove(attributeDescriptor);
		}
		if (holder != null) {
			removeSubscription(attributeDescriptor, holder
					.getStorageImplementation());
		}
	}

	@Override
	public void dispose() {
		synchronized (activeStorages) {
			Collection<AttributeStorageHolder> values = activeStorages.values();
			// The holders are copied because holder.dispose() calls removeAttributeStorageHolder,
			// which edits the map. Iterating the live values view would throw
			// ConcurrentModificationException. The nested lock on activeStorages is reentrant, so
			// it does not deadlock.
			AttributeStorageHolder copy[] = values
					.toArray(new AttributeStorageHolder[values.size()]);
			for (AttributeStorageHolder holder : copy) {
				holder.dispose();
			}
		}
		// Clean up the PersistentDataAggregator, closing down access to the
		// files
		closePersistentDataAggregator();
	}

}
