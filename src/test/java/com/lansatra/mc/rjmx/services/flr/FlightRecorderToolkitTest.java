/*
 * Checks lookup of recording descriptors by name in a list and by id in an array, using anonymous
 * descriptors that return only a name and an id.
 */
package com.lansatra.mc.rjmx.services.flr;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FlightRecorderToolkitTest {

	/**
	 * Each getId call boxes id anew, and 1000 is outside the Long cache, so the lookup for 1000
	 * succeeds only if ids are compared by value.
	 */
	private static IRecordingDescriptor recording(final String name, final long id) {
		return new IRecordingDescriptor() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public Long getId() {
				return id;
			}
		};
	}

	@Test
	public void findsDescriptorsByNameAndId() {
		IRecordingDescriptor a = recording("a", 1);
		IRecordingDescriptor b = recording("b", 1000);
		List<IRecordingDescriptor> list = Arrays.asList(a, b);
		assertSame(b, FlightRecorderToolkit.getDescriptorByName(list, "b"));
		assertNull(FlightRecorderToolkit.getDescriptorByName(list, "c"));
		// A descriptor with a null name is not returned for a null name.
		assertNull(FlightRecorderToolkit.getDescriptorByName(Arrays.asList(recording(null, 2)), null));
		IRecordingDescriptor[] array = {a, b};
		assertSame(b, FlightRecorderToolkit.getDescriptorByID(array, 1000));
		assertNull(FlightRecorderToolkit.getDescriptorByID(array, 2));
		// A null id matches no descriptor.
		assertNull(FlightRecorderToolkit.getDescriptorByID(array, null));
	}
}
