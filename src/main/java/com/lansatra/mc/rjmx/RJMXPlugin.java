/*
 * Acts as the OSGi bundle activator for the RJMX layer and owns the attribute metadata database,
 * the notification trigger registry and the server model for the bundle's lifetime. On start it
 * sets the persistence directory, gives the registry a trigger factory, and restores all three
 * models from instance-scope preferences stored as XML strings. On stop it writes them back and
 * flushes. Other code reaches these objects through getDefault and the class-keyed getService
 * lookup.
 */
package com.lansatra.mc.rjmx;

import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.core.CorePlugin;
import com.lansatra.mc.rjmx.internal.PreferencesKeys;
import com.lansatra.mc.rjmx.model.IServerModel;
import com.lansatra.mc.rjmx.model.internal.ServerModel;
import com.lansatra.mc.rjmx.persistence.internal.PersistenceSettings;
import com.lansatra.mc.rjmx.subscription.internal.FileMRIMetaDataDB;
import com.lansatra.mc.rjmx.triggers.extension.internal.TriggerFactory;
import com.lansatra.mc.rjmx.triggers.internal.NotificationRegistry;
import com.lansatra.mc.rjmx.util.internal.XmlSerializerToolkit;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;
import org.w3c.dom.Document;

public final class RJMXPlugin extends Plugin {
	public static final String PLUGIN_ID = "com.lansatra.mc.rjmx";

	private static final Logger LOGGER = Logger.getLogger(PLUGIN_ID);
	public static final String PREFERENCE_ATTRIBUTE_VALUES_PER_CHART = "attributes.per.chart";
	public static final int DEFAULT_ATTRIBUTE_VALUES_PER_CHART = 100000;
	private static final String PREFERENCE_ATTRIBUTE_META_DATA_MANAGER = "AttributeMetaDataManager";
	private static final String SERVER_MODEL_PREF = "server_model";
	private static final String TRIGGERS_MODEL_PREF = "triggers_model";
	/**
	 * Set in start and cleared in stop, so getDefault returns null outside the bundle's active
	 * period.
	 */
	private static RJMXPlugin plugin;
	private final FileMRIMetaDataDB metaDataManager = new FileMRIMetaDataDB();
	private final NotificationRegistry notificationModel = new NotificationRegistry();
	private final ServerModel serverModel = new ServerModel();

	private IEclipsePreferences rjmxPreferences;
	private PersistenceSettings persistenceSettings;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		PersistenceSettings
				.setDefaultPersistanceDirectory(setUpPersistenceDirectory());
		TriggerFactory tf = new TriggerFactory();
		tf.initializeFactory();
		// The factory is set on the registry before initAllSettings imports the triggers model
		// into it.
		this.notificationModel.setFactory(tf);
		initAllSettings();
		// Runs after the import, so a stored chart limit is kept; the default is written only when
		// the key is absent.
		setPreferenceIfNotExist(PREFERENCE_ATTRIBUTE_VALUES_PER_CHART, DEFAULT_ATTRIBUTE_VALUES_PER_CHART);
	}

	/**
	 * Each model loads in its own try block, so a failure in the server model is logged as a
	 * warning and the triggers model is still attempted.
	 */
	private void initAllSettings() {
		XmlSerializerToolkit.importFromRJMXPreferences(this.metaDataManager,
				PREFERENCE_ATTRIBUTE_META_DATA_MANAGER);
		try {
			Document doc = XmlToolkit
					.loadDocumentFromString(getRJMXPreferences().get(
							SERVER_MODEL_PREF, null));
			this.serverModel.importServers(doc);
		} catch (Exception e) {
			getLogger().log(Level.WARNING,
					"Could not load server model from preferences", e);
		}

		try {
			Document doc = XmlToolkit
					.loadDocumentFromString(getRJMXPreferences().get(
							TRIGGERS_MODEL_PREF, null));
			this.notificationModel.importFromXML(doc);
		} catch (Exception e) {
			getLogger().log(Level.WARNING,
					"Could not load notification model from preferences", e);
		}
	}

	/**
	 * Writes the three models back under the same keys initAllSettings reads, then flushes so the
	 * values reach the backing store.
	 */
	private void storeAllSettings() throws Exception {
		XmlSerializerToolkit.exportToRJMXPreferences(this.metaDataManager,
				PREFERENCE_ATTRIBUTE_META_DATA_MANAGER);
		getRJMXPreferences().put(
				SERVER_MODEL_PREF,
				XmlToolkit.storeDocumentToString(this.serverModel
						.exportServers()));
		getRJMXPreferences()
				.put(TRIGGERS_MODEL_PREF,
						XmlToolkit.storeDocumentToString(this.notificationModel
								.exportToXml(null, true)));
		getRJMXPreferences().flush();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Any exception from storeAllSettings propagates before plugin is cleared and super.stop
		// runs.
		storeAllSettings();
		synchronized (this) {
			if (this.rjmxPreferences != null) {
				this.rjmxPreferences.flush();
			}
		}
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the default path when it exists or can be created, and otherwise the workspace
	 * directory; any exception while checking or creating also leads to that fallback.
	 */
	private File setUpPersistenceDirectory() {
		File persistenceDirectory = new File(
				PreferencesKeys.DEFAULT_PERSISTENCE_PATH);
		try {
			if (persistenceDirectory.exists()) {
				return persistenceDirectory;
			}
			// mkdir creates only the last path segment, so a missing parent directory also sends
			// control to the fallback.
			if (persistenceDirectory.mkdir() && persistenceDirectory.exists()) {
				return persistenceDirectory;
			}
		} catch (Exception e) {
			// Fall back to the workspace directory below
		}
		System.out
				.println("Warning! Persistence directory "
						+ persistenceDirectory.getAbsolutePath()
						+ " could not be created");
		System.out
				.println("Will use workspace direcory "
						+ CorePlugin.getDefault().getWorkspaceDirectory()
						+ " for persistence instead.");
		return CorePlugin.getDefault().getWorkspaceDirectory();
	}

	public static RJMXPlugin getDefault() {
		return plugin;
	}

	/**
	 * Created on first use and cached; synchronized so concurrent callers share one node.
	 */
	public synchronized IEclipsePreferences getRJMXPreferences() {
		if (this.rjmxPreferences == null) {
			IScopeContext scope = new InstanceScope();
			this.rjmxPreferences = scope.getNode(PLUGIN_ID);
		}

		return this.rjmxPreferences;
	}

	/**
	 * Static and separate from this plugin's instance preferences: it builds a default set under
	 * its own node name and seeds the chart limit.
	 */
	public static IEclipsePreferences creatDefaultRJMXPreferences() {
		IEclipsePreferences defaultSettings = PersistenceSettings
				.createDefaultPersistanceSettings("com.lansatra.mc.rjmx.default");
		defaultSettings.putInt(PREFERENCE_ATTRIBUTE_VALUES_PER_CHART, DEFAULT_ATTRIBUTE_VALUES_PER_CHART);
		return defaultSettings;
	}

	public Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Matches by exact class identity. IServerModel and ServerModel both return the same server
	 * model, and any other class, including a subtype, returns null.
	 */
	public <T> T getService(Class<T> clazz) {
		if (clazz == NotificationRegistry.class)
			return (T) this.notificationModel;
		if (clazz == PersistenceSettings.class)
			return (T) getPersistenceSettings();
		if (clazz == FileMRIMetaDataDB.class)
			return (T) this.metaDataManager;
		if (clazz == IServerModel.class)
			return (T) this.serverModel;
		if (clazz == ServerModel.class) {
			return (T) this.serverModel;
		}
		return null;
	}

	private synchronized PersistenceSettings getPersistenceSettings() {
		if (this.persistenceSettings == null) {
			this.persistenceSettings = new PersistenceSettings(
					getRJMXPreferences());
		}
		return this.persistenceSettings;
	}

	public int getMaxAttributeValuesPerChart() {
		// Falls back to the default when the key is absent.
		return getRJMXPreferences().getInt(
				PREFERENCE_ATTRIBUTE_VALUES_PER_CHART,
				DEFAULT_ATTRIBUTE_VALUES_PER_CHART);
	}

	/**
	 * Not flushed here; the value reaches the backing store when stop flushes the preferences.
	 */
	public void setMaximumAttributeValuesPerChart(int attributes) {
		getRJMXPreferences()
				.putInt(
						PREFERENCE_ATTRIBUTE_VALUES_PER_CHART,
						attributes);
	}

	protected void setPreferenceIfNotExist(String name, int value) {
		if (!prefsContains(name))
			getRJMXPreferences().putInt(name, value);
	}

	/**
	 * Scans the node's own keys one by one; a BackingStoreException counts as absent, so
	 * setPreferenceIfNotExist then writes the value.
	 */
	private boolean prefsContains(String myKey) {
		try {
			for (String key : getRJMXPreferences().keys()) {
				if (myKey.equals(key))
					return true;
			}
			return false;
		} catch (BackingStoreException e) {
			// Treat unreadable preferences as not containing the key
		}
		return false;
	}
}
