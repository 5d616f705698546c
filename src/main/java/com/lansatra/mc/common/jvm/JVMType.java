package com.lansatra.mc.common.jvm;

/**
 * The kinds of Java VM told apart by the JVM checks.
 */
public enum JVMType {
	HOTSPOT, JROCKIT, OTHER
}
