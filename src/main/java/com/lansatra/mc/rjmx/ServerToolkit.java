package com.lansatra.mc.rjmx;

import com.lansatra.mc.common.jvm.JVMDescriptor;

/**
 * Static helpers for server handles.
 */
public final class ServerToolkit {
	private ServerToolkit() {
	}

	/**
	 * @return the JVM information of the server's descriptor, or null when it is not known
	 */
	public static JVMDescriptor getJvmInfo(IServerHandle server) {
		return server.getServerDescriptor().getJvmInfo();
	}
}
