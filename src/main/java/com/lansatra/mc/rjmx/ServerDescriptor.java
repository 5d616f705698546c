package com.lansatra.mc.rjmx;

import com.lansatra.mc.common.jvm.JVMDescriptor;

/**
 * Describes a server: a unique id, a name for people and what is known of its JVM (may be null).
 */
public final class ServerDescriptor {
	private final String guid;
	private final String displayName;
	private final JVMDescriptor jvmInfo;

	public ServerDescriptor(String guid, String displayName, JVMDescriptor jvmInfo) {
		this.guid = guid;
		this.displayName = displayName;
		this.jvmInfo = jvmInfo;
	}

	public String getGUID() {
		return guid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public JVMDescriptor getJvmInfo() {
		return jvmInfo;
	}
}
