package com.lansatra.mc.rjmx.services.flr;

/**
 * Thrown when a flight recorder operation fails.
 */
public class FlightRecorderException extends Exception {

	private static final long serialVersionUID = 1L;

	public FlightRecorderException(String message) {
		super(message);
	}

	public FlightRecorderException(String message, Throwable cause) {
		super(message, cause);
	}
}
