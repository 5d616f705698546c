package com.lansatra.mc.rjmx.subscription.internal;

/**
 * Tells which read values are to be dropped instead of sent to the listeners.
 */
public interface IValueFilter {

	/**
	 * @return true if the value is to be dropped
	 */
	boolean filterObject(Object value);
}
