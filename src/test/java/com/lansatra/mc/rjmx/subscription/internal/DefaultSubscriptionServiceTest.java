/*
 * Tests the subscription service, with one framework shared by the whole class and a 100 ms update
 * time set on each subscribed MRI. Values arrive at that rate and stop after the handle is closed.
 * Listeners can replace or remove themselves from within a callback. Negative CPU load readings
 * are not delivered.
 */
package com.lansatra.mc.rjmx.subscription.internal;

import static org.junit.Assert.*;

import com.lansatra.mc.rjmx.ServerDescriptor;
import com.lansatra.mc.rjmx.TestFramework;
import com.lansatra.mc.rjmx.internal.DefaultConnectionHandle;
import com.lansatra.mc.rjmx.subscription.*;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

public class DefaultSubscriptionServiceTest {
	private static final MRI USED = MRI.createFromQualifiedName("attribute://java.lang:type=Memory/HeapMemoryUsage/used");
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static Framework framework;

	public interface LoadMBean {
		double getProcessCpuLoad();
	}

	public static class Load implements LoadMBean {
		int reads;

		public double getProcessCpuLoad() {
			return reads++ % 2 == 0 ? -1 : 0.5;
		}
	}

	static class Recorder implements IMRIValueListener {
		/**
		 * This list allows events to be added from the delivering thread while the test thread
		 * reads it.
		 */
		final List<Object> values = new CopyOnWriteArrayList<Object>();

		public void valueChanged(MRIValueEvent event) {
			values.add(event.getValue());
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		framework = TestFramework.start(folder.getRoot());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestFramework.stop(framework);
	}

	/** Subscribes the recorder to mri, read every 100 ms. */
	private static DefaultConnectionHandle subscribe(MBeanServerConnection server, MRI mri, IMRIValueListener l) {
		// The MRI's text serves as the guid, keeping the UpdateTime stored here apart from other
		// servers' meta data.
		DefaultConnectionHandle handle = new DefaultConnectionHandle(new ServerDescriptor(mri.toString(), "n", null), server);
		// The update time is set before the listener is added, so reads run every 100 ms from the
		// start.
		handle.getServiceOrNull(IMRIMetaDataService.class).setMetaData(mri, "UpdateTime", 100);
		handle.getServiceOrNull(ISubscriptionService.class).addMRIValueListener(mri, l);
		return handle;
	}

	@Test
	public void readsCompositeItemAtUpdateTimeUntilClosed() throws Exception {
		Recorder recorder = new Recorder();
		DefaultConnectionHandle handle = subscribe(ManagementFactory.getPlatformMBeanServer(), USED, recorder);
		Thread.sleep(1000);
		handle.close();
		// The default interval of one second would give two values at most
		assertTrue(recorder.values.size() >= 5);
		// The first value is heap used, a positive Long.
		assertTrue((Long) recorder.values.get(0) > 0);
		// The first pause lets any read already under way finish, and the 300 ms after it must
		// bring no new values.
		Thread.sleep(200);
		int count = recorder.values.size();
		Thread.sleep(300);
		assertEquals(count, recorder.values.size());
	}

	private static ISubscriptionService service(MRIValueEvent event) {
		return event.getConnectionHandle().getServiceOrNull(ISubscriptionService.class);
	}

	@Test
	public void substitutedAndRemovedListenersHearNoMore() throws Exception {
		final Recorder second = new Recorder() {
			public void valueChanged(MRIValueEvent event) {
				super.valueChanged(event);
				// The second listener removes itself once it holds two values, so it records
				// exactly two.
				if (values.size() == 2) {
					service(event).removeMRIValueListener(USED, this);
				}
			}
		};
		Recorder first = new Recorder() {
			public void valueChanged(MRIValueEvent event) {
				super.valueChanged(event);
				// The first listener hands its subscription to second on its first value, so it
				// records only one.
				service(event).substituteMRIValueListener(this, second);
			}
		};
		DefaultConnectionHandle handle = subscribe(ManagementFactory.getPlatformMBeanServer(), USED, first);
		Thread.sleep(1000);
		handle.close();
		assertEquals(1, first.values.size());
		assertEquals(2, second.values.size());
	}

	@Test
	public void dropsNegativeCpuLoad() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		server.registerMBean(new Load(), new ObjectName("java.lang:type=OperatingSystem"));
		Recorder recorder = new Recorder();
		DefaultConnectionHandle handle = subscribe(server, new MRI(MRI.Type.ATTRIBUTE,
				"java.lang:type=OperatingSystem", "ProcessCpuLoad"), recorder);
		Thread.sleep(1000);
		handle.close();
		assertTrue(recorder.values.size() >= 2);
		// The reads give -1, 0.5, -1, 0.5; with each -1 dropped, the first two values delivered
		// are 0.5 and 0.5.
		assertEquals(Arrays.asList(0.5, 0.5), recorder.values.subList(0, 2));
	}
}
