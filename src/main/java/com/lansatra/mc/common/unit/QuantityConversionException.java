package com.lansatra.mc.common.unit;

/**
 * Thrown when a text cannot be read as a quantity.
 */
public class QuantityConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public QuantityConversionException(String message) {
		super(message);
	}
}
