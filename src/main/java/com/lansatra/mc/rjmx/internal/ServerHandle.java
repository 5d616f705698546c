/*
 * Wraps one ServerDescriptor, fixed at construction, as an IServerHandle that returns it
 * unchanged.
 */
package com.lansatra.mc.rjmx.internal;

import com.lansatra.mc.rjmx.IServerHandle;
import com.lansatra.mc.rjmx.ServerDescriptor;

/**
 * A server known by its descriptor.
 */
public final class ServerHandle implements IServerHandle {
	private final ServerDescriptor descriptor;

	public ServerHandle(ServerDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public ServerDescriptor getServerDescriptor() {
		return descriptor;
	}
}
