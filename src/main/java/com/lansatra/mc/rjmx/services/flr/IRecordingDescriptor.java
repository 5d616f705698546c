package com.lansatra.mc.rjmx.services.flr;

/**
 * Describes one flight recording on a JVM.
 */
public interface IRecordingDescriptor {

	/**
	 * @return The name of the recording.
	 */
	String getName();

	/**
	 * @return The id of the recording.
	 */
	Long getId();
}
