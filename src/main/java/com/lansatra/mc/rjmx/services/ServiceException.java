package com.lansatra.mc.rjmx.services;

/**
 * Thrown when a service for a connection cannot be made or used.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
