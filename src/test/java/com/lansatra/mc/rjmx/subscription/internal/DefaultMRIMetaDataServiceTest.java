/*
 * Tests the meta data service on platform MBean server connections, with each test starting its
 * own framework in a per-test temporary folder. Meta data joins what the MBean server reports with
 * values stored per server guid. Setting a value, and registering or unregistering an MBean, each
 * notify the service's observers. Stored values survive a framework restart. Stored XML containing
 * a malformed entry loads the readable entries and is written back without the bad one.
 */
package com.lansatra.mc.rjmx.subscription.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.ServerDescriptor;
import com.lansatra.mc.rjmx.TestFramework;
import com.lansatra.mc.rjmx.internal.DefaultConnectionHandle;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.IMRIMetaDataService;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.timer.Timer;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

public class DefaultMRIMetaDataServiceTest {
	private static final MRI HEAP = new MRI(MRI.Type.ATTRIBUTE, "java.lang:type=Memory", "HeapMemoryUsage");
	/**
	 * The used item of the composite HeapMemoryUsage, addressed with a slash path.
	 */
	private static final MRI USED = new MRI(MRI.Type.ATTRIBUTE, "java.lang:type=Memory", "HeapMemoryUsage/used");
	private static final MRI UPTIME = new MRI(MRI.Type.ATTRIBUTE, "java.lang:type=Runtime", "Uptime");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static DefaultConnectionHandle connect(String guid) {
		return new DefaultConnectionHandle(new ServerDescriptor(guid, guid, null),
				ManagementFactory.getPlatformMBeanServer());
	}

	private static IMRIMetaDataService service(DefaultConnectionHandle handle) {
		return handle.getServiceOrNull(IMRIMetaDataService.class);
	}

	@Test
	public void joinsServerAndStoredMetaData() throws Exception {
		Framework framework = TestFramework.start(folder.getRoot());
		try {
			DefaultConnectionHandle handle = connect("s1");
			IMRIMetaData uptime = service(handle).getMetaData(UPTIME);
			// The primitive attribute reports long, while the composite item below reports the
			// wrapper class name.
			assertEquals("long", uptime.getValueType());
			assertTrue(MRIMetaDataToolkit.isNumerical(uptime));
			assertTrue(service(handle).getAvailableMRIs().contains(USED));
			assertEquals("java.lang.Long", service(handle).getMetaData(USED).getValueType());
			// The composite's children must include the same meta data the service returns for the
			// item itself.
			assertTrue(Arrays.asList(service(handle).getMetaData(HEAP).getCompositeChildren())
					.contains(service(handle).getMetaData(USED)));

			List<Object> heard = new ArrayList<Object>();
			((Observable) service(handle)).addObserver((o, arg) -> heard.add(arg));
			uptime.setMetaData("Description", "mine");
			uptime.setMetaData("factor", "bad");
			assertEquals("mine", uptime.getDescription());
			// Both setMetaData calls notified, including the one storing factor with the
			// unparseable value bad.
			assertEquals(2, heard.size());
			// The unparseable factor yields no multiplier.
			assertNull(AttributeToolkit.getMultiplier(handle, UPTIME));
			// A connection with guid s2 does not see the description set under s1, so stored
			// values are kept per server.
			assertNotEquals("mine", service(connect("s2")).getMetaData(UPTIME).getDescription());

			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName timer = new ObjectName("test:type=Timer");
			server.registerMBean(new Timer(), timer);
			// Registering an MBean notifies once more, and unregistering it, two lines below,
			// notifies again.
			assertEquals(3, heard.size());
			assertTrue(service(handle).getAvailableMRIsOnServer(timer).size() > 0);
			server.unregisterMBean(timer);
			assertEquals(4, heard.size());
			handle.close();
		} finally {
			TestFramework.stop(framework);
		}
	}

	@Test
	public void storedMetaDataSurvivesRestart() throws Exception {
		Framework framework = TestFramework.start(folder.getRoot());
		DefaultConnectionHandle handle = connect("s1");
		// Marks HEAP as composite so that the stored entry can hold USED as a child with its
		// factor.
		service(handle).setMetaData(HEAP, "AttributeType", CompositeFileMRIMetaData.VALUE_COMPOSITE_CLASS_NAME);
		service(handle).setMetaData(HEAP, "UnitString", "bytes");
		service(handle).setMetaData(USED, "factor", "1024");
		handle.close();
		// Stopping the framework writes the stored meta data into the preferences that the restart
		// reads.
		TestFramework.stop(framework);

		framework = TestFramework.start(folder.getRoot());
		try {
			handle = connect("s1");
			assertEquals("bytes", AttributeToolkit.getUnitString(handle, HEAP));
			// The factor stored as the text 1024 gives a multiplier of 1/1024, which is exact in
			// binary floating point, hence the zero delta.
			assertEquals(1 / 1024.0, AttributeToolkit.getMultiplier(handle, USED), 0);
			// Keys not stored still come from the MBean
			assertEquals(service(connect("s2")).getMetaData(HEAP).getDescription(),
					service(handle).getMetaData(HEAP).getDescription());
		} finally {
			TestFramework.stop(framework);
		}
	}

	@Test
	public void loadsAndStoresMalformedStoredMetaData() throws Exception {
		String composite = "<type>" + CompositeFileMRIMetaData.VALUE_COMPOSITE_CLASS_NAME + "</type>";
		// A composite whose second child is itself a composite, then an entry with no type
		String xml = "<mrimetadatadb><server><guid>s3</guid><metadata><mri.dataPath>HeapMemoryUsage</mri.dataPath>"
				+ "<mri.objectName>java.lang:type=Memory</mri.objectName>" + composite
				+ "<metadata><mri.dataPath>used</mri.dataPath><type>java.lang.Long</type></metadata>"
				+ "<metadata><mri.dataPath>max</mri.dataPath>" + composite + "</metadata></metadata>"
				+ "<metadata><mri.dataPath>Uptime</mri.dataPath><mri.objectName>java.lang:type=Runtime</mri.objectName>"
				+ "<displayname>Up time</displayname><keys>DisplayName</keys></metadata></server></mrimetadatadb>";
		// The instance preferences are kept across restarts, so the stored value is set between them
		Framework framework = TestFramework.start(folder.getRoot());
		// The node is fetched while the plug-in runs and is written below, after the framework has
		// stopped.
		IEclipsePreferences node = RJMXPlugin.getDefault().getRJMXPreferences();
		TestFramework.stop(framework);
		// Written while the framework is down, so the next start loads this XML.
		node.put("AttributeMetaDataManager", xml);
		framework = TestFramework.start(folder.getRoot());
		try {
			// The Uptime entry loads even though the composite before it holds a nested composite.
			assertEquals("Up time", service(connect("s3")).getMetaData(UPTIME).getDisplayName());
		} finally {
			TestFramework.stop(framework);
		}
		// Written back by the plug-in's stop, with the child that loaded
		String stored = node.get("AttributeMetaDataManager", "");
		// Only the child that loaded is written back: used stays and the nested composite max is
		// dropped.
		assertTrue(stored.contains("<mri.dataPath>used</mri.dataPath>"));
		assertFalse(stored.contains("<mri.dataPath>max</mri.dataPath>"));
	}
}
