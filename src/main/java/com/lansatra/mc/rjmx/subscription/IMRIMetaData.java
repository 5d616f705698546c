package com.lansatra.mc.rjmx.subscription;

/**
 * Metadata describing one MRI: its names, value type, unit and update time.
 */
public interface IMRIMetaData {

	/**
	 * @return the MRI described
	 */
	MRI getMRI();

	/**
	 * @param key
	 *            the metadata key, for example "UnitString" or "factor"
	 * @return the value stored under key, or null
	 */
	Object getMetaData(String key);

	/**
	 * Stores value under key.
	 */
	void setMetaData(String key, Object value);

	String getDescription();

	/**
	 * @return the class name of the values, for example "long" or
	 *         "javax.management.openmbean.CompositeData"
	 */
	String getValueType();

	String getDisplayName();

	/**
	 * @return the update time in milliseconds, or a negative value for the default
	 */
	int getUpdateTime();

	String getUnitString();

	/**
	 * @return true if failures reading the value should not be reported
	 */
	boolean isFailSilently();

	/**
	 * @return the metadata of the items of a composite value
	 */
	IMRIMetaData[] getCompositeChildren();
}
