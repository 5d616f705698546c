package com.lansatra.mc.rjmx.internal;

/**
 * A service that holds resources which must be released when its connection closes.
 */
public interface IDisposableService {

	/**
	 * Releases the resources held by the service.
	 */
	void dispose();
}
