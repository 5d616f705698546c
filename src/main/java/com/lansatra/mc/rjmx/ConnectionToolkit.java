package com.lansatra.mc.rjmx;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Tells what JVM is at the other end of a connection, from its java.lang:type=Runtime MBean.
 */
public final class ConnectionToolkit {
	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);
	private static final String RUNTIME_MBEAN_NAME = "java.lang:type=Runtime";
	/**
	 * The leading "major" or "major.minor" of a version, so "1.6.0_45" gives 1.6 and "25.392-b08"
	 * gives 25.392.
	 */
	private static final Pattern VERSION_START = Pattern.compile("^\\d+(\\.\\d+)?");

	private ConnectionToolkit() {
	}

	public static boolean isJRockit(IConnectionHandle handle) {
		String vmName = getRuntimeAttribute(handle, "VmName");
		return vmName != null && vmName.contains("JRockit");
	}

	/**
	 * @return true if the VM name is that of a HotSpot or OpenJDK VM
	 */
	public static boolean isHotSpot(IConnectionHandle handle) {
		String vmName = getRuntimeAttribute(handle, "VmName");
		return vmName != null && (vmName.contains("HotSpot") || vmName.contains("OpenJDK"));
	}

	/**
	 * Compares the HotSpot VM version, such as 25.392 for Java 8, with the given version. The VM
	 * versions of Java 9 and later restart at the Java version (9, 11, 17...); such a VM is newer
	 * than any HotSpot version of the older numbering, which ended at 25.
	 * 
	 * @return true if the VM version is the given version or newer; false if it can not be read
	 */
	public static boolean isHotspotVersionAboveOrEqual(IConnectionHandle handle, float version) {
		String specVersion = getRuntimeAttribute(handle, "SpecVersion");
		if (specVersion != null && isJDKVersionAboveOrEqual(specVersion, 9)) {
			return true;
		}
		String vmVersion = getRuntimeAttribute(handle, "VmVersion");
		return vmVersion != null && isJDKVersionAboveOrEqual(vmVersion, version);
	}

	/**
	 * Compares the leading "major.minor" of a Java version with the given version, so
	 * "1.6.0_45" counts as 1.6 and "17.0.2" as 17.
	 * 
	 * @return true if the Java version is the given version or newer; false if it can not be read
	 */
	public static boolean isJDKVersionAboveOrEqual(String javaVersion, float version) {
		Matcher matcher = VERSION_START.matcher(javaVersion);
		return matcher.find() && Float.parseFloat(matcher.group()) >= version;
	}

	/**
	 * @return the String attribute of the Runtime MBean, or null if it can not be read
	 */
	private static String getRuntimeAttribute(IConnectionHandle handle, String attribute) {
		MBeanServerConnection connection = handle.getServiceOrNull(MBeanServerConnection.class);
		try {
			return (String) connection.getAttribute(new ObjectName(RUNTIME_MBEAN_NAME), attribute);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not read " + attribute + " of " + RUNTIME_MBEAN_NAME, e);
			return null;
		}
	}
}
