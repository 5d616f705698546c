/*
 * Holds the texts of the JVM support checks as public static fields, filled from the messages
 * bundle when the class is loaded.
 */
package com.lansatra.mc.rjmx;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of this plug-in, read from messages.properties.
 */
public final class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.lansatra.mc.rjmx.messages";

	public static String JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_NOT_HOTSPOT;
	public static String JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_NOT_HOTSPOT_SHORT;
	public static String JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_OLD_HOTSPOT;
	public static String JVMSupport_FLIGHT_RECORDER_NOT_SUPPORTED_OLD_HOTSPOT_SHORT;
	public static String JVMSupport_JROCKIT_NOT_LONGER_SUPPORTED;
	public static String JVMSupport_JROCKIT_NOT_LONGER_SUPPORTED_SHORT;
	public static String JVMSupport_MESSAGE_JROCKIT_NOT_SUPPORTED;
	public static String JVMSupport_MESSAGE_NOT_A_KNOWN_JVM;
	public static String JVMSupport_MESSAGE_TOO_OLD_JVM;
	public static String JVMSupport_TITLE_JROCKIT_NOT_SUPPORTED;
	public static String JVMSupport_TITLE_NOT_A_KNOWN_JVM;
	public static String JVMSupport_TITLE_TOO_OLD_JVM;

	static {
		// NLS sets each public static String field from the bundle key of the same name, so a
		// renamed field needs its key renamed too.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
