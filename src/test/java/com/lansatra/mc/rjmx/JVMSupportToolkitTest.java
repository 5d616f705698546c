/*
 * Tests the JVM support checks of JVMSupportToolkit and the version comparisons of
 * ConnectionToolkit. Descriptor cases build a ServerHandle from a JVM type and version alone.
 * Connection cases register a fake Runtime MBean in a fresh MBean server and swap the strings it
 * reports between checks, so one handle is checked against several JVMs. The platform MBean server
 * of the running JVM is the supported case.
 */
package com.lansatra.mc.rjmx;

import static org.junit.Assert.*;

import com.lansatra.mc.common.jvm.JVMDescriptor;
import com.lansatra.mc.common.jvm.JVMType;
import com.lansatra.mc.rjmx.internal.DefaultConnectionHandle;
import com.lansatra.mc.rjmx.internal.ServerHandle;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class JVMSupportToolkitTest {
	public interface RtMBean {
		String getVmName();

		String getVmVersion();

		String getSpecVersion();
	}

	/**
	 * The getters read the values array, so a test reassigns it to change what the registered
	 * MBean reports: index 0 is the VM name, 1 the VM version, 2 the spec version.
	 */
	public static class Rt implements RtMBean {
		String[] values;

		public String getVmName() {
			return values[0];
		}

		public String getVmVersion() {
			return values[1];
		}

		public String getSpecVersion() {
			return values[2];
		}
	}

	private static DefaultConnectionHandle connect(MBeanServerConnection server) {
		return new DefaultConnectionHandle(new ServerDescriptor("g", "n", null), server);
	}

	/**
	 * No MBeanServerConnection is given, so only the descriptor's type and version drive the
	 * result.
	 */
	private static String check(JVMType type, String version, boolean shortMessage) {
		return JVMSupportToolkit.checkFlightRecorderSupport(new ServerHandle(new ServerDescriptor("g",
				"n", new JVMDescriptor(type, version))), shortMessage);
	}

	@Test
	public void thisJvmIsSupported() {
		DefaultConnectionHandle handle = connect(ManagementFactory.getPlatformMBeanServer());
		assertEquals(0, JVMSupportToolkit.checkSupport(handle).length);
		assertNull(JVMSupportToolkit.checkFlightRecorderSupport(handle, false));
	}

	@Test
	public void serverChecks() {
		assertEquals("JRockit is no longer supported", check(JVMType.JROCKIT, "1.6.0_45", true));
		assertEquals(Messages.JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_NOT_HOTSPOT, check(JVMType.OTHER, "17", false));
		assertEquals(Messages.JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_OLD_HOTSPOT_SHORT, check(JVMType.HOTSPOT, "1.6.0_45", true));
		// Without a JVM type or a version, the check reports nothing rather than a refusal.
		assertNull(check(null, "1.6.0_45", false));
		assertNull(check(JVMType.HOTSPOT, null, false));
		assertNull(check(JVMType.HOTSPOT, "17.0.2", false));
	}

	@Test
	public void connectionRules() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		Rt rt = new Rt();
		// Registered under the platform Runtime MBean name, so the toolkit reads these strings as
		// the connected JVM's.
		server.registerMBean(rt, new ObjectName("java.lang:type=Runtime"));
		DefaultConnectionHandle handle = connect(server);
		rt.values = new String[] {"Oracle JRockit(R)", "R28.2.2-1.6.0_29", "1.0"};
		assertEquals(Messages.JVMSupport_TITLE_JROCKIT_NOT_SUPPORTED, JVMSupportToolkit.checkSupport(handle)[0]);
		rt.values = new String[] {"Eclipse OpenJ9 VM", "openj9-0.41.0", "17"};
		// An unknown JVM yields at least two messages, and the second one names it as not known.
		assertEquals(Messages.JVMSupport_MESSAGE_NOT_A_KNOWN_JVM, JVMSupportToolkit.checkSupport(handle)[1]);
		rt.values = new String[] {"Java HotSpot(TM) Server VM", "20.45-b01", "1.0"};
		assertEquals(Messages.JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_OLD_HOTSPOT,
				JVMSupportToolkit.checkFlightRecorderSupport(handle, false));
		rt.values = new String[] {"Java HotSpot(TM) Server VM", "24.80-b11", "1.7"};
		assertTrue(ConnectionToolkit.isHotspotVersionAboveOrEqual(handle, 23));
		// Java 9 and later: the VM version restarts at 9 yet is newer than 23
		rt.values = new String[] {"OpenJDK 64-Bit Server VM", "11.0.2+9", "11"};
		assertEquals(0, JVMSupportToolkit.checkSupport(handle).length);

		// Both the old 1.x form and the newer major-only form of version string are compared.
		assertTrue(ConnectionToolkit.isJDKVersionAboveOrEqual("1.6.0_45", 1.6f));
		assertFalse(ConnectionToolkit.isJDKVersionAboveOrEqual("1.6.0_45", 1.7f));
		assertTrue(ConnectionToolkit.isJDKVersionAboveOrEqual("17.0.2", 17));
		assertFalse(ConnectionToolkit.isJDKVersionAboveOrEqual("17.0.2", 18));
	}
}
