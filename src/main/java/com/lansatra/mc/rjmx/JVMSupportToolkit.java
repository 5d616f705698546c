/*
 * Decides whether a target JVM is supported and returns localized message strings for each
 * unsupported case. The checks run in a fixed order: JRockit first, then anything not HotSpot,
 * then HotSpot that is too old. A JVM matching several rules therefore gets only the first
 * message. A live connection is tested through ConnectionToolkit against HotSpot version 23.0,
 * while a server handle is tested from its JVMDescriptor against Java version 1.7.
 */
package com.lansatra.mc.rjmx;

import com.lansatra.mc.common.jvm.JVMDescriptor;
import com.lansatra.mc.common.jvm.JVMType;

public final class JVMSupportToolkit {
	/**
	 * Throwing here makes even reflective instantiation fail; every member of the class is static.
	 */
	private JVMSupportToolkit() {
		throw new IllegalArgumentException("Don't instantiate this toolkit");
	}

	/**
	 * Returns a two-element {title, message} array for the first failing check, or an empty array
	 * when all checks pass, so callers test the length rather than null.
	 */
	public static String[] checkSupport(IConnectionHandle connection) {
		String title = null;
		String message = null;
		if (ConnectionToolkit.isJRockit(connection)) {
			title = Messages.JVMSupport_TITLE_JROCKIT_NOT_SUPPORTED;
			message = Messages.JVMSupport_MESSAGE_JROCKIT_NOT_SUPPORTED;
		} else if (!ConnectionToolkit.isHotSpot(connection)) {
			title = Messages.JVMSupport_TITLE_NOT_A_KNOWN_JVM;
			message = Messages.JVMSupport_MESSAGE_NOT_A_KNOWN_JVM;
		} else if (!ConnectionToolkit.isHotspotVersionAboveOrEqual(connection,
				23.0F)) {
			title = Messages.JVMSupport_TITLE_TOO_OLD_JVM;
			message = Messages.JVMSupport_MESSAGE_TOO_OLD_JVM;
		}

		if (title != null) {
			return new String[] { title, message };
		}
		return new String[0];
	}

	public static String checkFlightRecorderSupport(
			IConnectionHandle handle, boolean shortMessage) {
		if (ConnectionToolkit.isJRockit(handle)) {
			return getJFRJRockitNotSupported(shortMessage);
		}

		if (!ConnectionToolkit.isHotSpot(handle)) {
			return getJFRNonHotSpotNotSupported(shortMessage);
		}

		if (!ConnectionToolkit.isHotspotVersionAboveOrEqual(handle,
				23.0F)) {
			return getJFROldHotSpotNotSupported(shortMessage);
		}

		return null;
	}

	/**
	 * Unlike the connection overload, missing information counts as supported: a null descriptor,
	 * a null JVM type or a null Java version all return null.
	 */
	public static String checkFlightRecorderSupport(IServerHandle server,
			boolean shortMessage) {
		if (ServerToolkit.getJvmInfo(server) != null) {
			JVMDescriptor jvmInfo = ServerToolkit
					.getJvmInfo(server);
			if (jvmInfo.getJvmType() == null) {
				return null;
			}

			if (jvmInfo.getJvmType() == JVMType.JROCKIT) {
				return getJFRJRockitNotSupported(shortMessage);
			}

			if (jvmInfo.getJvmType() != JVMType.HOTSPOT) {
				return getJFRNonHotSpotNotSupported(shortMessage);
			}

			if (jvmInfo.getJavaVersion() == null) {
				return null;
			}

			// Only a HotSpot descriptor with a known Java version reaches this check, and it is
			// compared against 1.7 rather than the HotSpot 23.0 used for live connections.
			if (!ConnectionToolkit.isJDKVersionAboveOrEqual(
					jvmInfo.getJavaVersion(), 1.7F)) {
				return getJFROldHotSpotNotSupported(shortMessage);
			}
		}

		return null;
	}

	private static String getJFROldHotSpotNotSupported(boolean shortMessage) {
		return shortMessage ? Messages.JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_OLD_HOTSPOT_SHORT
				: Messages.JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_OLD_HOTSPOT;
	}

	private static String getJFRNonHotSpotNotSupported(boolean shortMessage) {
		return shortMessage ? Messages.JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_NOT_HOTSPOT_SHORT
				: Messages.JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_NOT_HOTSPOT;
	}

	private static String getJFRJRockitNotSupported(boolean shortMessage) {
		return shortMessage ? Messages.JVMSupport_JROCKIT_NOT_LONGER_SUPPORTED_SHORT
				: Messages.JVMSupport_JROCKIT_NOT_LONGER_SUPPORTED;
	}
}
