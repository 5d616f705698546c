package com.lansatra.mc.rjmx;

/**
 * A known server, connected or not.
 */
public interface IServerHandle {

	ServerDescriptor getServerDescriptor();
}
