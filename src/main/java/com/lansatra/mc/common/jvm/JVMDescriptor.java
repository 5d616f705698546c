package com.lansatra.mc.common.jvm;

/**
 * What is known of a Java VM: its type and its Java version, each possibly null when unknown.
 */
public final class JVMDescriptor {
	private final JVMType jvmType;
	private final String javaVersion;

	public JVMDescriptor(JVMType jvmType, String javaVersion) {
		this.jvmType = jvmType;
		this.javaVersion = javaVersion;
	}

	public JVMType getJvmType() {
		return jvmType;
	}

	/**
	 * @return the Java version, such as "1.6.0_45" or "17.0.2", or null
	 */
	public String getJavaVersion() {
		return javaVersion;
	}
}
