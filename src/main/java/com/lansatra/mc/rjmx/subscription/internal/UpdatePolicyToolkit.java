package com.lansatra.mc.rjmx.subscription.internal;

/**
 * How often subscribed values are read.
 */
public final class UpdatePolicyToolkit {
	private static final int DEFAULT_UPDATE_INTERVAL = 1000;

	private UpdatePolicyToolkit() {
	}

	/**
	 * @return the interval, in milliseconds, for attributes whose metadata gives no update time
	 */
	public static int getDefaultUpdateInterval() {
		return DEFAULT_UPDATE_INTERVAL;
	}
}
