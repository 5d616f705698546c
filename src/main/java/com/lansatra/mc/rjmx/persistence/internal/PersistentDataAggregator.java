/*
 * Decides which attributes of one connection are persisted, and forwards their value events to a
 * PersistenceWriteManager built from the server's GUID and display name. Bundles are tracked
 * twice. currentBundles holds each open bundle's attributes, and updateAttributesPersistence turns
 * their union into the persisted metadata set. persistedBundles only ever grows and is what the
 * metadata file describes. Every change to the persisted set reaches the write manager through
 * setPersistenceEnabled, so the next event starts a new log file.
 */
package com.lansatra.mc.rjmx.persistence.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.IMRIMetaDataService;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;
import com.lansatra.mc.rjmx.subscription.storage.internal.AttributeStorageToolkit;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles aggregation of data, deciding what is to be persisted.
 */
public class PersistentDataAggregator {
	/**
	 * Set to null by close; addAttributeEvent treats null as closed and throws.
	 */
	private PersistenceWriteManager writeManager;
	private final Set<IMRIMetaData> persistentAttributeInfos;
	private final IConnectionHandle registeredConnectionHandle;
	/**
	 * Attributes are added here but never removed, so the metadata file still lists attributes of
	 * bundles that were disabled.
	 */
	private final Map<AttributeBundleModel, Set<MRI>> persistedBundles;
	private final Map<AttributeBundleModel, List<MRI>> currentBundles;
	/**
	 * Stays false until enablePersistence or disablePersistence runs, so close writes metadata
	 * only after one of them.
	 */
	private boolean allowChangingMetaData = false;
	private final PersistenceSettings persistenceSettings;

	public PersistentDataAggregator(final IConnectionHandle handle, PersistenceSettings settings) {
		registeredConnectionHandle = handle;
		this.persistentAttributeInfos = new HashSet<IMRIMetaData>();
		this.persistedBundles = new HashMap<AttributeBundleModel, Set<MRI>>();
		this.currentBundles = new HashMap<AttributeBundleModel, List<MRI>>();
		writeManager = new PersistenceWriteManager(handle.getServerDescriptor().getGUID(), handle
				.getServerDescriptor().getDisplayName(), settings);
		this.persistenceSettings = settings;
	}

	public void close() throws IOException {
		try {
			persistMetaData();
		} finally {
			// The log file is released even when the metadata cannot be written.
			writeManager.close();
			writeManager = null;
		}
	}

	public void enablePersistence(AttributeBundleModel bundle, MRI[] attributes)
			throws IOException {
		synchronized (this) {
			allowChangingMetaData = true;
			// Arrays.asList is backed by the caller's array, so later changes to that array show
			// up in currentBundles.
			List<MRI> attributeList = Arrays.asList(attributes);
			persistBundleAttributes(bundle, attributeList);
			currentBundles.put(bundle, attributeList);
			updateAttributesPersistence(getMetaDataService());
			persistMetaData();
		}
	}

	private void persistBundleAttributes(AttributeBundleModel bundle, List<MRI> attributes) {
		Set<MRI> persistedMRI = persistedBundles.get(bundle);
		if (persistedMRI == null) {
			persistedMRI = new HashSet<MRI>();
			persistedBundles.put(bundle, persistedMRI);
		}
		persistedMRI.addAll(attributes);
	}

	public void disablePersistence(AttributeBundleModel bundle) throws IOException {
		synchronized (this) {
			allowChangingMetaData = true;
			currentBundles.remove(bundle);
			// only remove this bundle model from current bundles; attributes
			// still used by another open bundle stay persisted.

			updateAttributesPersistence(getMetaDataService());
			persistMetaData();

			// Rotates even when the persisted set did not change, so later events always go to a
			// new file.
			writeManager.rotate();
		}
	}

	private IMRIMetaDataService getMetaDataService() {
		return registeredConnectionHandle.getServiceOrDummy(IMRIMetaDataService.class);
	}

	public void reenablePersistence(MRI[] descriptions) throws IOException {
		synchronized (this) {
			// These attributes join no bundle and no metadata is written. The next enable or
			// disable call turns them off again unless an open bundle contains them.
			HashSet<MRI> attributeDescriptorSet = new HashSet<MRI>(Arrays.asList(descriptions));
			enableNotAlreadyEnabledAttributes(attributeDescriptorSet, getMetaDataService());
		}
	}

	private HashSet<IMRIMetaData> updateAttributesPersistence(IMRIMetaDataService metaDataService) throws IOException {
		// Example: bundles A {x,y} and B {y,z} give {x,y,z}; after B is removed the union is
		// {x,y}, so z is disabled and y stays.
		HashSet<MRI> attributeDescriptorsInAllBundles = new HashSet<MRI>();
		for (List<MRI> currentBundleMRI : currentBundles.values()) {
			attributeDescriptorsInAllBundles.addAll(currentBundleMRI);
		}
		HashSet<IMRIMetaData> changedAttributeInfos = new HashSet<IMRIMetaData>();
		changedAttributeInfos.addAll(disableAttributesNotInSet(attributeDescriptorsInAllBundles));
		changedAttributeInfos.addAll(enableNotAlreadyEnabledAttributes(attributeDescriptorsInAllBundles, metaDataService));
		return changedAttributeInfos;
	}

	private HashSet<IMRIMetaData> disableAttributesNotInSet(HashSet<MRI> attributeDescriptorSet) throws IOException {
		// Collected first because setPersistenceEnabled removes from persistentAttributeInfos,
		// which would break this iteration.
		HashSet<IMRIMetaData> infosToDisable = new HashSet<IMRIMetaData>();
		for (Iterator<IMRIMetaData> it = persistentAttributeInfos.iterator(); it.hasNext();) {
			IMRIMetaData info = it.next();
			if (!attributeDescriptorSet.contains(info.getMRI())) {
				infosToDisable.add(info);
			}
		}
		if (infosToDisable.size() > 0) {
			setPersistenceEnabled(infosToDisable.toArray(new IMRIMetaData[infosToDisable.size()]), false);
		}
		// Storages are updated even when the array is empty.
		updateStoragesForAttributes(infosToDisable.toArray(new IMRIMetaData[infosToDisable.size()]));
		return infosToDisable;
	}

	private void updateStoragesForAttributes(IMRIMetaData[] infosToUpdate) {
		AttributeStorageToolkit.updateStoragesForAttributes(registeredConnectionHandle, infosToUpdate);
	}

	private HashSet<IMRIMetaData> enableNotAlreadyEnabledAttributes(HashSet<MRI> attributeDescriptorsInBundles, IMRIMetaDataService metaDataService)
			throws IOException {
		HashSet<IMRIMetaData> attributeInfosToEnable = new HashSet<IMRIMetaData>();
		for (MRI mri : attributeDescriptorsInBundles) {
			// The service may be the dummy returned by getServiceOrDummy.
			IMRIMetaData info = metaDataService.getMetaData(mri);
			if (!isPersistenceEnabledFor(info)) {
				attributeInfosToEnable.add(info);
			}
		}
		if (attributeInfosToEnable.size() > 0) {
			setPersistenceEnabled(attributeInfosToEnable.toArray(new IMRIMetaData[attributeInfosToEnable.size()]), true);
		}
		updateStoragesForAttributes(attributeInfosToEnable.toArray(new IMRIMetaData[attributeInfosToEnable.size()]));
		return attributeInfosToEnable;
	}

	private void persistMetaData() throws IOException {
		if (allowChangingMetaData) {
			writeManager.writeMetaData(persistedBundles);
		}
	}

	synchronized void setPersistenceEnabled(IMRIMetaData info, boolean enabled) throws IOException {
		setPersistenceEnabled(new IMRIMetaData[] { info }, enabled);
	}

	private synchronized void setPersistenceEnabled(IMRIMetaData[] infos, boolean enabled)
			throws IOException {

		File persistenceDirectory = persistenceSettings.getPersistenceDirectory();
		// mkdir creates only the last path element, so the parent must already exist; this check
		// also runs when disabling.
		if (!persistenceDirectory.exists() && !persistenceDirectory.mkdir()) {
			throw new IOException(
					"Persistence directory does not exists and could not be created "
							+ persistenceDirectory.getAbsolutePath());
		}
		if (!persistenceDirectory.isDirectory()) {
			throw new IOException(
					"A file exists with the same name as the persistence directory "
							+ persistenceDirectory.getAbsolutePath());
		}

		boolean persistenceSetChanged = false;
		for (IMRIMetaData info : infos) {
			if (enabled) {
				// The |= records whether any add or remove changed the set; duplicates and absent
				// entries change nothing.
				persistenceSetChanged |= persistentAttributeInfos.add(info);
			} else {
				persistenceSetChanged |= persistentAttributeInfos.remove(info);
			}
		}
		if (persistenceSetChanged) {
			// The whole set is sent again, so every id is reassigned in this HashSet's iteration
			// order.
			writeManager.setAttributesToPersist(persistentAttributeInfos
					.toArray(new IMRIMetaData[persistentAttributeInfos.size()]));
		}
	}

	public synchronized boolean isPersistenceEnabledFor(IMRIMetaData info) {
		return persistentAttributeInfos.contains(info);
	}

	public synchronized void addAttributeEvent(MRIValueEvent e) throws IOException {

		if (writeManager == null) {
			throw new AggregatorClosedException("Persistence aggregator has been closed.");
		}
		IMRIMetaData info = MRIMetaDataToolkit.getAttributeInfo(e.getConnectionHandle(),
				e.getSubscriptionAttribute());
		// Events for attributes that are not persisted are dropped without error.
		if (isPersistenceEnabledFor(info)) {
			writeManager.writeAttributeEvent(e);
		}
	}

}
