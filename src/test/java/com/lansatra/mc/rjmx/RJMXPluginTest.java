/*
 * Starts and stops the plugin inside a test OSGi framework rooted in a temporary folder, and
 * checks its services, its preference defaults and what survives a restart. The first test changes
 * settings and metadata, restarts, reads them back and then checks the server model written to the
 * settings file. The second checks startup with models removed or unparsable. Stored XML is
 * compared after a round trip through XmlToolkit, so formatting differences do not matter.
 */
package com.lansatra.mc.rjmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.internal.PreferencesKeys;
import com.lansatra.mc.rjmx.model.IServerModel;
import com.lansatra.mc.rjmx.model.internal.ServerModel;
import com.lansatra.mc.rjmx.persistence.internal.PersistenceSettings;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.internal.FileMRIMetaDataDB;
import com.lansatra.mc.rjmx.triggers.internal.NotificationRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

/**
 * The instance preferences are loaded once per JVM and kept across framework restarts, so the
 * tests share one instance area and set up the stored models on the kept node between a stop and
 * the next start.
 */
public class RJMXPluginTest {
	private static final String PER_CHART = RJMXPlugin.PREFERENCE_ATTRIBUTE_VALUES_PER_CHART;
	/**
	 * One HotSpot 17 server with guid g-1; it is put into the node before the second start and
	 * expected back in the settings file after the final stop.
	 */
	private static final String SERVERS = "<servers><server><guid>g-1</guid><displayname>Local</displayname>"
			+ "<jvmtype>HOTSPOT</jvmtype><javaversion>17.0.2</javaversion></server></servers>";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testSettingsSurviveRestart() throws Exception {
		Framework framework = TestFramework.start(tmp.getRoot());
		RJMXPlugin plugin = RJMXPlugin.getDefault();
		IEclipsePreferences node = plugin.getRJMXPreferences();
		// getService answers by class: the server model is one instance under both its class and
		// its interface, and an unregistered type gives null.
		assertNotNull(plugin.getService(NotificationRegistry.class));
		assertSame(plugin.getService(ServerModel.class), plugin.getService(IServerModel.class));
		assertNull(plugin.getService(String.class));
		PersistenceSettings settings = plugin.getService(PersistenceSettings.class);
		assertEquals(new File(PreferencesKeys.DEFAULT_PERSISTENCE_PATH), settings.getPersistenceDirectory());
		assertTrue(settings.getPersistenceDirectory().isDirectory());

		// Only the persistence keys reach the observers
		final int[] notified = new int[1];
		settings.addObserver((o, arg) -> notified[0]++);
		plugin.setMaximumAttributeValuesPerChart(42);
		assertEquals(0, notified[0]);
		node.put(PreferencesKeys.PROPERTY_PERSISTENCE_DIRECTORY, tmp.getRoot().getPath());
		assertEquals(1, notified[0]);
		assertEquals(tmp.getRoot(), settings.getPersistenceDirectory());
		// Removed so the directory setting does not carry over to the later starts that share this
		// instance area.
		node.remove(PreferencesKeys.PROPERTY_PERSISTENCE_DIRECTORY);

		MRI mri = new MRI(MRI.Type.ATTRIBUTE, "java.lang:type=Memory", "HeapMemoryUsage");
		// Stored under server guid g-1; the second start must return it, which shows it is
		// persisted across the restart.
		plugin.getService(FileMRIMetaDataDB.class).setMetaData("g-1", mri, "DisplayName", "Heap");

		// The defaults are a separate node, so these values hold even though 42 was just written
		// to the live node.
		IEclipsePreferences defaults = RJMXPlugin.creatDefaultRJMXPreferences();
		assertEquals(100000, defaults.getInt(PER_CHART, 0));
		assertTrue(defaults.getBoolean(PreferencesKeys.PROPERTY_PERSISTENCE_LOG_ROTATION_ENABLED, false));
		assertEquals(PreferencesKeys.DEFAULT_PERSISTENCE_MAX_TOTAL_LOG_SIZE,
				defaults.getLong(PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE, 0));
		TestFramework.stop(framework);
		// After stop no plugin instance remains, so the node obtained earlier is used directly to
		// set up the next start.
		assertNull(RJMXPlugin.getDefault());

		// The second start reads what the first stop wrote, its stop writes the server model back
		node.put("server_model", SERVERS);
		framework = TestFramework.start(tmp.getRoot());
		plugin = RJMXPlugin.getDefault();
		assertEquals(42, plugin.getMaxAttributeValuesPerChart());
		assertEquals("Heap", plugin.getService(FileMRIMetaDataDB.class).getMetaData("g-1", mri, "DisplayName"));
		TestFramework.stop(framework);
		// Read from the settings file on disk rather than the node, which shows the stop wrote the
		// model out.
		assertEquals(normalize(SERVERS), load().getProperty("server_model"));
	}

	@Test
	public void testStartWithMissingOrBrokenModels() throws Exception {
		Framework framework = TestFramework.start(tmp.getRoot());
		IEclipsePreferences node = RJMXPlugin.getDefault().getRJMXPreferences();
		// Started once only to obtain the preferences node, which is still written to after the
		// stop.
		TestFramework.stop(framework);

		// Nothing stored: the per-chart default is written, empty models are stored on stop
		node.remove("server_model");
		node.remove("triggers_model");
		node.remove(PER_CHART);
		framework = TestFramework.start(tmp.getRoot());
		assertEquals("100000", node.get(PER_CHART, null));
		TestFramework.stop(framework);
		Properties stored = load();
		assertEquals(normalize("<servers/>"), stored.getProperty("server_model"));
		assertEquals(normalize("<notification_rules/>"), stored.getProperty("triggers_model"));

		// A broken server model is only logged, the triggers still load, a stored per-chart value
		// is kept
		node.put("server_model", "<servers><server>");
		node.put("triggers_model", "<notification_rules><rule><name>r1</name></rule></notification_rules>");
		node.putInt(PER_CHART, 7);
		framework = TestFramework.start(tmp.getRoot());
		RJMXPlugin plugin = RJMXPlugin.getDefault();
		assertEquals(7, plugin.getMaxAttributeValuesPerChart());
		assertEquals("r1", plugin.getService(NotificationRegistry.class).getRules().iterator().next().getName());
		TestFramework.stop(framework);
		// The broken model was not loaded, so the empty server model is what the stop writes back.
		assertEquals(normalize("<servers/>"), load().getProperty("server_model"));
	}

	private static String normalize(String xml) throws Exception {
		return XmlToolkit.storeDocumentToString(XmlToolkit.loadDocumentFromString(xml));
	}

	/**
	 * Reads the plugin's instance preferences file under the temporary folder as Java properties.
	 */
	private static Properties load() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(tmp.getRoot(),
				".metadata/.plugins/org.eclipse.core.runtime/.settings/com.lansatra.mc.rjmx.prefs"))) {
			properties.load(in);
		}
		return properties;
	}
}
