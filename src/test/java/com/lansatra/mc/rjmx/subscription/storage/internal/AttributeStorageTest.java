/*
 * Starts a framework, puts a buffering storage on heap used for a platform connection, and waits
 * for two events through the storage listener. It then checks three things: a full iteration holds
 * both events, a window bounded by the second event's timestamp holds only that event, and
 * disposing the storage removes it from the service.
 */
package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.ServerDescriptor;
import com.lansatra.mc.rjmx.TestFramework;
import com.lansatra.mc.rjmx.internal.DefaultConnectionHandle;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

public class AttributeStorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesSubscribedValues() throws Exception {
		Framework framework = TestFramework.start(tmp.getRoot());
		try {
			DefaultConnectionHandle handle = new DefaultConnectionHandle(new ServerDescriptor("g", "name", null),
					ManagementFactory.getPlatformMBeanServer());
			MRI used = MRI.createFromQualifiedName("attribute://java.lang:type=Memory/HeapMemoryUsage/used");
			IAttributeStorageService service = handle.getServiceOrNull(IAttributeStorageService.class);
			// The test writes no events itself; anything the listener hears reaches the storage
			// through the connection.
			service.setAttributeStorage(used, new BufferingAttributeStorage());
			AttributeStorageHandle storage = service.getAttributeStorage(used);
			BlockingQueue<MRIValueEvent> heard = new LinkedBlockingQueue<MRIValueEvent>();
			storage.setStorageListener((type, event) -> heard.add(event));
			// Each poll waits up to 10 s and returns null on timeout.
			MRIValueEvent first = heard.poll(10, TimeUnit.SECONDS);
			MRIValueEvent second = heard.poll(10, TimeUnit.SECONDS);
			Assert.assertTrue(second.getValue() instanceof Number);

			List<MRIValueEvent> all = toList(storage.iterator());
			Assert.assertTrue(all.contains(first) && all.contains(second));
			// Both bounds are the second event's timestamp, and the test expects second inside the
			// window, so the bounds include that instant.
			List<MRIValueEvent> window = toList(storage.iterator(second.getTimestamp(), second.getTimestamp()));
			Assert.assertTrue(window.contains(second) && !window.contains(first));

			storage.dispose();
			// After dispose, the service no longer returns a storage for the MRI.
			Assert.assertNull(service.getAttributeStorage(used));
			handle.close();
		} finally {
			TestFramework.stop(framework);
		}
	}

	/**
	 * Drains the iterator into a new list in iteration order.
	 */
	private static List<MRIValueEvent> toList(Iterator<MRIValueEvent> it) {
		List<MRIValueEvent> result = new ArrayList<MRIValueEvent>();
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}
}
