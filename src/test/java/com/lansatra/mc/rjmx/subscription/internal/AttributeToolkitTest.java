/*
 * Covers three helpers: picking a short display name from an ObjectName's key properties, printing
 * CPU affinity masks, and choosing a value filter from an MRI's meta data.
 */
package com.lansatra.mc.rjmx.subscription.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lansatra.mc.rjmx.subscription.MRI;

import javax.management.ObjectName;

import org.junit.Test;

public class AttributeToolkitTest {

	@Test
	public void printsNamesAndAffinity() throws Exception {
		// By these cases, type wins over name, name over Name, and Name over class. Class gives
		// its simple name after the last dot, and otherwise the first non-empty value is used.
		assertEquals("T", AttributeToolkit.getNiceObjectName(new ObjectName("d:name=N,type=T")));
		assertEquals("N", AttributeToolkit.getNiceObjectName(new ObjectName("d:Name=M,name=N")));
		assertEquals("M", AttributeToolkit.getNiceObjectName(new ObjectName("d:Name=M,class=a.C")));
		assertEquals("C", AttributeToolkit.getNiceObjectName(new ObjectName("d:class=a.C,k=v")));
		assertEquals("v", AttributeToolkit.getNiceObjectName(new ObjectName("d:k=v")));
		// The first non-empty key value, whichever key the list gives first
		assertEquals("v", AttributeToolkit.getNiceObjectName(new ObjectName("d:x=,y=v")));
		assertEquals("v", AttributeToolkit.getNiceObjectName(new ObjectName("d:y=,x=v")));

		// 5 is binary 101, setting bits 0 and 2. 8 in the second int sets bit 3, which counts as
		// 32 + 3 = 35.
		assertEquals("0 ,2 ,35 ,", AttributeToolkit.prettyPrintAffinityArray(new int[] { 5, 8 }, true));
		// In bit form, 5 prints 32 characters with bit 0 first: 101 followed by 29 zeros.
		assertEquals("101" + "0".repeat(29), AttributeToolkit.prettyPrintAffinityArray(new int[] { 5 }, false));
	}

	@Test
	public void filtersOnlyMissingCpuLoad() {
		IValueFilter filter = AttributeToolkit.getValueFilter(new FileMRIMetaData(new MRI(
				MRI.Type.ATTRIBUTE, "java.lang:type=OperatingSystem", "ProcessCpuLoad")));
		// For ProcessCpuLoad, -1.0 and non-numbers are filtered out and 0.0 is kept. Another
		// attribute of the same MBean gets no filter at all.
		assertTrue(filter.filterObject(-1.0));
		assertFalse(filter.filterObject(0.0));
		assertTrue(filter.filterObject("x"));
		assertNull(AttributeToolkit.getValueFilter(new FileMRIMetaData(new MRI(MRI.Type.ATTRIBUTE,
				"java.lang:type=OperatingSystem", "FreeMemorySize"))));
	}
}
