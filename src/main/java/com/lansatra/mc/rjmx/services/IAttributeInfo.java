package com.lansatra.mc.rjmx.services;

/**
 * @see IReadOnlyAttribute
 */
public interface IAttributeInfo {

	/**
	 * @return The name of the attribute.
	 */
	String getName();

	/**
	 * @return The type of the attribute.
	 */
	String getType();
}
