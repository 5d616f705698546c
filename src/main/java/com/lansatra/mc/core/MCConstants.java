package com.lansatra.mc.core;

/**
 * Constants shared by the application.
 */
public final class MCConstants {
	/**
	 * Text shown for a value that is not available.
	 */
	public static final String NOT_AVAILABLE = "N/A";

	private MCConstants() {
	}
}
