package com.lansatra.mc.rjmx.persistence.internal;

import com.lansatra.mc.rjmx.internal.PreferencesKeys;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;

/**
 * The persistence settings read from a preference node. Observers are notified when one of the
 * persistence keys changes on the node.
 */
public class PersistenceSettings extends Observable implements IPreferenceChangeListener {
	private static final List<String> KEYS = Arrays.asList(
			PreferencesKeys.PROPERTY_PERSISTENCE_DIRECTORY,
			PreferencesKeys.PROPERTY_PERSISTENCE_LOG_ROTATION_ENABLED,
			PreferencesKeys.PROPERTY_PERSISTENCE_LOG_FILE_MAX_SIZE,
			PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED,
			PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE);
	private static File defaultPersistenceDirectory;

	private final IEclipsePreferences preferences;

	public PersistenceSettings(IEclipsePreferences preferences) {
		this.preferences = preferences;
		preferences.addPreferenceChangeListener(this);
	}

	/**
	 * Sets the directory used when the preferences name none.
	 */
	public static void setDefaultPersistanceDirectory(File directory) {
		defaultPersistenceDirectory = directory;
	}

	/**
	 * @return a node of the default scope holding the default persistence settings
	 */
	public static IEclipsePreferences createDefaultPersistanceSettings(String nodeName) {
		IEclipsePreferences node = DefaultScope.INSTANCE.getNode(nodeName);
		node.putBoolean(PreferencesKeys.PROPERTY_PERSISTENCE_LOG_ROTATION_ENABLED,
				PreferencesKeys.DEFAULT_PERSISTENCE_LOG_ROTATION_ENABLED);
		node.putLong(PreferencesKeys.PROPERTY_PERSISTENCE_LOG_FILE_MAX_SIZE,
				PreferencesKeys.DEFAULT_PERSISTENCE_LOG_FILE_MAX_SIZE);
		node.putBoolean(PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED,
				PreferencesKeys.DEFAULT_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED);
		node.putLong(PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE,
				PreferencesKeys.DEFAULT_PERSISTENCE_MAX_TOTAL_LOG_SIZE);
		return node;
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent event) {
		if (KEYS.contains(event.getKey())) {
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * @return the stored directory, else the default directory
	 */
	public File getPersistenceDirectory() {
		String path = this.preferences.get(PreferencesKeys.PROPERTY_PERSISTENCE_DIRECTORY, null);
		if (path == null) {
			return defaultPersistenceDirectory;
		}
		return new File(path);
	}

	public boolean isLogRotationEnabled() {
		return this.preferences.getBoolean(PreferencesKeys.PROPERTY_PERSISTENCE_LOG_ROTATION_ENABLED,
				PreferencesKeys.DEFAULT_PERSISTENCE_LOG_ROTATION_ENABLED);
	}

	/**
	 * @return the size in bytes at which a log file is rotated
	 */
	public long getMaxFileSize() {
		return this.preferences.getLong(PreferencesKeys.PROPERTY_PERSISTENCE_LOG_FILE_MAX_SIZE,
				PreferencesKeys.DEFAULT_PERSISTENCE_LOG_FILE_MAX_SIZE);
	}

	public boolean isMaximumLogSizeEnabled() {
		return this.preferences.getBoolean(
				PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED,
				PreferencesKeys.DEFAULT_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED);
	}

	/**
	 * @return the total size in bytes the log files may take
	 */
	public long getMaxTotalLogSize() {
		return this.preferences.getLong(PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE,
				PreferencesKeys.DEFAULT_PERSISTENCE_MAX_TOTAL_LOG_SIZE);
	}
}
