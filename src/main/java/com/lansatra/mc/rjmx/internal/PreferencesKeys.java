package com.lansatra.mc.rjmx.internal;

import java.io.File;

/**
 * Preference keys of the RJMX plug-in and their default values.
 */
public final class PreferencesKeys {
	/**
	 * Folder under the user's home where attribute values are persisted by default.
	 */
	public static final String DEFAULT_PERSISTENCE_PATH = System.getProperty("user.home")
			+ File.separator + ".mc_persistence";

	public static final String PROPERTY_PERSISTENCE_DIRECTORY = "persistence.directory";
	public static final String PROPERTY_PERSISTENCE_LOG_ROTATION_ENABLED = "persistence.log.rotation.enabled";
	public static final String PROPERTY_PERSISTENCE_LOG_FILE_MAX_SIZE = "persistence.log.file.max.size";
	public static final String PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED = "persistence.max.total.log.size.enabled";
	public static final String PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE = "persistence.max.total.log.size";

	public static final boolean DEFAULT_PERSISTENCE_LOG_ROTATION_ENABLED = true;
	/** 10 MB */
	public static final long DEFAULT_PERSISTENCE_LOG_FILE_MAX_SIZE = 10L * 1024 * 1024;
	public static final boolean DEFAULT_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED = true;
	/** 100 MB */
	public static final long DEFAULT_PERSISTENCE_MAX_TOTAL_LOG_SIZE = 100L * 1024 * 1024;

	private PreferencesKeys() {
	}
}
