/*
 * Static lookups that pick one recording descriptor, either from a list by name or from an array
 * by numeric id. Each returns the first match, or null when the key is null or nothing matches.
 */
package com.lansatra.mc.rjmx.services.flr;

import java.util.List;

public final class FlightRecorderToolkit {

	private FlightRecorderToolkit() {
		throw new AssertionError("Not to be instantiated!");
	}

	public static IRecordingDescriptor getDescriptorByName(List<IRecordingDescriptor> descriptors,
			String name) {
		if (name == null) {
			return null;
		}
		for (IRecordingDescriptor desc : descriptors) {
			if (name.equals(desc.getName())) {
				return desc;
			}
		}
		return null;
	}

	public static IRecordingDescriptor getDescriptorByID(IRecordingDescriptor[] descriptors,
			Integer id) {
		if (id == null) {
			return null;
		}
		for (IRecordingDescriptor desc : descriptors) {
			// Compares unboxed values, so equal ids held in distinct Integer objects still match.
			if (id.intValue() == desc.getId().intValue()) {
				return desc;
			}
		}
		return null;
	}
}
