package com.lansatra.mc.rjmx.services;

import com.lansatra.mc.core.MCConstants;

/**
 * Attributes are read-only.
 */
public interface IReadOnlyAttribute {

	/**
	 * Marker value for an attribute that is not currently accessible. Its string form is the
	 * "not available" text.
	 */
	public final static Object ILLEGAL_VALUE = new Object() {
		// Marks an inaccessible attribute by identity, so test with ==; only its text is the
		// not-available string.
		@Override
		public String toString() {
			return MCConstants.NOT_AVAILABLE;
		}
	};

	/**
	 * @return The value of the attribute.
	 */
	Object getValue();

	/**
	 * @return Meta data for this attribute.
	 */
	IAttributeInfo getInfo();

}
