package com.lansatra.mc.rjmx;

/**
 * An open connection to a server, giving access to the services working over it.
 */
public interface IConnectionHandle {

	/**
	 * @return the service of the given interface, or null when the connection has none
	 */
	<T> T getServiceOrNull(Class<T> serviceClass);

	/**
	 * @return the service of the given interface or, when the connection has none, a stand-in
	 *         whose methods do nothing and answer null, 0 or false
	 */
	<T> T getServiceOrDummy(Class<T> serviceClass);

	ServerDescriptor getServerDescriptor();
}
