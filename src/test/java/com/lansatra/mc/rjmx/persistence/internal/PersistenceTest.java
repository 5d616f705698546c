/*
 * Tests writing subscribed attribute values to log files inside one framework, started for the
 * whole class in a temporary folder. The first test enables persistence through a connection's
 * attribute storage service. It polls the log files until two values appear, then checks that the
 * meta data file names the bundle and the MRI. The second test drives a write manager directly
 * with tiny size limits. It checks file rotation and the total size cap, and that a file of
 * another connection whose guid shares a prefix is left in place.
 */
package com.lansatra.mc.rjmx.persistence.internal;

import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.ServerDescriptor;
import com.lansatra.mc.rjmx.TestFramework;
import com.lansatra.mc.rjmx.internal.DefaultConnectionHandle;
import com.lansatra.mc.rjmx.internal.PreferencesKeys;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;
import com.lansatra.mc.rjmx.subscription.storage.internal.DefaultAttributeStorageService;
import com.lansatra.mc.rjmx.subscription.storage.internal.IAttributeStorageService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

public class PersistenceTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final MRI USED = MRI.createFromQualifiedName("attribute://java.lang:type=Memory/HeapMemoryUsage/used");
	private static Framework framework;

	@BeforeClass
	public static void start() throws Exception {
		framework = TestFramework.start(tmp.newFolder());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestFramework.stop(framework);
	}

	private static DefaultConnectionHandle connect(String guid) {
		return new DefaultConnectionHandle(new ServerDescriptor(guid, "name", null),
				ManagementFactory.getPlatformMBeanServer());
	}

	@Test
	public void persistsEnabledBundle() throws Exception {
		File dir = tmp.newFolder();
		// The folder goes into the plug-in preferences before the connection is made, and the test
		// then expects the logs in this folder.
		RJMXPlugin.getDefault().getRJMXPreferences().put(PreferencesKeys.PROPERTY_PERSISTENCE_DIRECTORY, dir.getPath());
		DefaultConnectionHandle handle = connect("guid");
		DefaultAttributeStorageService service = (DefaultAttributeStorageService) handle
				.getServiceOrNull(IAttributeStorageService.class);
		// Persisting a bundle named heap holding the one MRI is what starts values flowing into
		// the log files.
		service.getPersistentDataAggregator().enablePersistence(new AttributeBundleModel("heap"), new MRI[] {USED});
		PersistenceFileManager files = new PersistenceFileManager("guid", dir);
		// Polls at most 100 times, 100 ms apart, so it waits about 10 s for two values before the
		// assertion decides.
		for (int i = 0; i < 100 && countValues(files) < 2; i++) {
			Thread.sleep(100);
		}
		handle.close();
		Assert.assertTrue(countValues(files) >= 2);
		// The meta data file is read as UTF-8 text, and both the bundle name and the MRI's
		// qualified name must appear in it.
		String meta = new String(Files.readAllBytes(new File(dir, files.getMetaDataFileName()).toPath()), "UTF-8");
		Assert.assertTrue(meta.contains("heap") && meta.contains(USED.getQualifiedName()));
	}

	/**
	 * Counts the value lines in all of this connection's log files, asserting the layout of each
	 * line as it goes, so one malformed line fails the test.
	 */
	private static int countValues(PersistenceFileManager files) throws Exception {
		int values = 0;
		for (File log : files.findLogFiles()) {
			for (String line : Files.readAllLines(log.toPath())) {
				// Lines starting with '#' are headers and are not counted.
				if (!line.startsWith("#")) {
					String[] parts = line.split("\t");
					// Each value line is tab-separated: its first field must be 0 and its second
					// and third fields must parse as positive longs.
					Assert.assertEquals("0", parts[0]);
					Assert.assertTrue(Long.parseLong(parts[1]) > 0 && Long.parseLong(parts[2]) > 0);
					values++;
				}
			}
		}
		return values;
	}

	@Test
	public void rotatesAndLimitsLogFiles() throws Exception {
		File dir = tmp.newFolder();
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("persistence.test");
		node.put(PreferencesKeys.PROPERTY_PERSISTENCE_DIRECTORY, dir.getPath());
		node.putBoolean(PreferencesKeys.PROPERTY_PERSISTENCE_LOG_ROTATION_ENABLED, true);
		// Rotation is set to 100 bytes per file and the total cap to 300 bytes, so 30 events must
		// spread over several files, with the oldest removed.
		node.putLong(PreferencesKeys.PROPERTY_PERSISTENCE_LOG_FILE_MAX_SIZE, 100);
		node.putBoolean(PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE_ENABLED, true);
		node.putLong(PreferencesKeys.PROPERTY_PERSISTENCE_MAX_TOTAL_LOG_SIZE, 300);
		// Another connection ("uid", "1") whose files a careless prefix for "uid_1" would take
		File other = new File(dir, "uid_1_99.log");
		// createNewFile returns false if the file already exists, so the assertion confirms that a
		// new file was made in the fresh folder.
		Assert.assertTrue(other.createNewFile());
		DefaultConnectionHandle handle = connect("uid_1");
		IMRIMetaData info = MRIMetaDataToolkit.getAttributeInfo(handle, USED);
		// Not a safe file name: '/' would name a missing folder
		PersistenceWriteManager manager = new PersistenceWriteManager("uid_1", "a/b:c", new PersistenceSettings(node));
		manager.setAttributesToPersist(new IMRIMetaData[] {info});
		// Writes 30 events whose two long arguments both run from 1000 to 1029.
		for (int i = 0; i < 30; i++) {
			manager.writeAttributeEvent(new MRIValueEvent(handle, USED, 1000L + i, 1000L + i));
		}
		manager.close();
		handle.close();

		File[] logs = manager.findLogFiles();
		long total = 0;
		for (File log : logs) {
			total += log.length();
			// A file may pass the 100-byte maximum, but by less than 30 bytes.
			Assert.assertTrue(log.length() < 130);
		}
		Assert.assertTrue(logs.length > 1 && total <= 300);
		// A first file with an index of 5 or more shows that lower-indexed files were removed to
		// meet the 300-byte total.
		Assert.assertTrue(manager.extractFileIndex(logs[0].getName()) >= 5);
		Assert.assertTrue(manager.extractFileIndex(logs[logs.length - 1].getName()) > 0);
		// The cleanup must not touch the file of the connection whose guid is uid plus index 1.
		Assert.assertTrue(other.exists());
	}
}
