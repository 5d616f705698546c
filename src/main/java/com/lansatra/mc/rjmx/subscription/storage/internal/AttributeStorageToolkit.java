package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.internal.PreferencesKeys;
import com.lansatra.mc.rjmx.persistence.internal.PersistentDataAggregator;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;

import java.io.File;
import java.util.logging.Level;

/**
 * Toolkit for attribute storage setup.
 * 
 */
public final class AttributeStorageToolkit {

	/**
	 * Xml element used to retrieve the persistence data directory.
	 */
	public static final String XML_ELEMENT_PERSISTENCE_PATH = "persistence_path";

	private AttributeStorageToolkit() {
		// Hide constructor, only static usage anyway
	}

	static {
		// The directory is created once, on class load, before any persisting storage exists. A
		// failure is only logged and never thrown.
		createPersistenceDirectory();
	}

	/**
	 * Creates the directory given by the system property
	 * "com.lansatra.console.preferences.persistence_path". If the system
	 * property has not been set
	 * {@link PreferencesKeys#DEFAULT_PERSISTENCE_PATH} will be used.
	 */
	public static void createPersistenceDirectory() {
		String directory = System.getProperty(
				"com.lansatra.console.preferences.persistence_path",
				PreferencesKeys.DEFAULT_PERSISTENCE_PATH);
		File f = new File(directory);
		// The isDirectory check keeps an existing directory from being reported as a failure. If
		// the path is an existing plain file, mkdirs fails and the error is logged.
		if (!f.isDirectory() && !f.mkdirs()) {
			RJMXPlugin
					.getDefault()
					.getLogger()
					.log(
							Level.SEVERE,
							String
									.format(
											"Could not create persistence directory %s. Logging attributes to disk will fail!",
											f.toString()));
		}
	}

	/**
	 * Updates all storages currently registered for the given subscription
	 * keys.
	 * 
	 * The previous handles are disposed by this method.
	 * 
	 * @param connection
	 *            the {@link IConnectionHandle}.
	 * @param infos
	 *            the {@link IMRIMetaData} infos.
	 */
	public static void updateStoragesForAttributes(
			IConnectionHandle connection, IMRIMetaData[] infos) {
		// The cast requires the connection's storage service to be a
		// DefaultAttributeStorageService. Anything else throws ClassCastException.
		DefaultAttributeStorageService attributeStorageService = (DefaultAttributeStorageService) connection
				.getServiceOrDummy(IAttributeStorageService.class);
		PersistentDataAggregator persistentDataAggregator = attributeStorageService
				.getPersistentDataAggregator();
		for (IMRIMetaData info : infos) {
			// The old handle is taken before the swap for two reasons: its events seed the new
			// storage, and its interest keeps the holder alive. setAttributeStorage then swaps
			// into the existing holder instead of creating a new one.
			AttributeStorageHandle currentHandle = attributeStorageService
					.getAttributeStorage(info.getMRI());
			AbstractAttributeStorage storage;
			if (persistentDataAggregator.isPersistenceEnabledFor(info)) {
				storage = getPersistingAttributeStorage(currentHandle,
						persistentDataAggregator);
			} else {
				storage = getNonPersistingAttributeStorage(currentHandle);
			}
			attributeStorageService.setAttributeStorage(info.getMRI(), storage);
			if (currentHandle != null) {
				// The handle is disposed only after the swap. Disposing it first could remove the
				// last interest, dispose the holder and lose its listeners.
				currentHandle.dispose();
			}
		}
	}

	/**
	 * Gets a {@link BufferedPersistingAttributeStorage}, based on the current
	 * storage for the attribute. This method assumes the attribute is
	 * persistable.
	 * 
	 * @param currentHandle
	 *            the handle for the current storage of the attribute, or
	 *            <code>null</code> if there is no storage for the attribute
	 *            yet.
	 * @param persistentDataAggregator
	 *            the {@link PersistentDataAggregator} used for that attribute
	 * @return a new {@link BufferedPersistingAttributeStorage}.
	 */
	private static BufferedPersistingAttributeStorage getPersistingAttributeStorage(
			AttributeStorageHandle currentHandle,
			PersistentDataAggregator persistentDataAggregator) {
		if (currentHandle == null) {
			return new BufferedPersistingAttributeStorage(
					persistentDataAggregator);
		} else {
			return new BufferedPersistingAttributeStorage(
					persistentDataAggregator, currentHandle.iterator());
		}
	}

	/**
	 * Gets a {@link BufferingAttributeStorage}, based on the current storage
	 * for the attribute. This method assumes the attribute is not persistable.
	 * 
	 * @param currentHandle
	 *            the handle for the current storage of the attribute, or
	 *            <code>null</code> if there is no storage for the attribute
	 *            yet.
	 * @return a new {@link BufferingAttributeStorage}.
	 */
	private static BufferingAttributeStorage getNonPersistingAttributeStorage(
			AttributeStorageHandle currentHandle) {
		if (currentHandle == null) {
			return new BufferingAttributeStorage();
		} else {
			return new BufferingAttributeStorage(currentHandle.iterator());
		}
	}

}
