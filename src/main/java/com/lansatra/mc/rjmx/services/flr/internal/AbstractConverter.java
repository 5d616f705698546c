package com.lansatra.mc.rjmx.services.flr.internal;

import com.lansatra.mc.common.unit.QuantityConversionException;

/**
 * Converts a recording setting between its config text, its display text and its server value.
 *
 * @param <T>
 *            the type of the server value
 */
public abstract class AbstractConverter<T> {

	/**
	 * @return The type of the server value.
	 */
	public abstract Class<T> getType();

	/**
	 * @param configString
	 *            the config text
	 * @return The server value it names.
	 * @throws QuantityConversionException
	 *             if the text cannot be read
	 */
	public abstract T toServerValue(String configString) throws QuantityConversionException;

	/**
	 * @return The server value as text for people.
	 */
	public abstract String toHuman(T serverValue);

	/**
	 * @return The server value as config text, readable back by toServerValue.
	 */
	public abstract String toConfigString(T serverValue);
}
