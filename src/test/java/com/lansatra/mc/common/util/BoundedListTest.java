/*
 * Checks a BoundedList of capacity three: it keeps only the newest three items, an iterator sees
 * the contents as of its creation, and clear empties it.
 */
package com.lansatra.mc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class BoundedListTest {

	@Test
	public void forgetsOldestAndIteratesSnapshot() {
		BoundedList<Integer> list = new BoundedList<Integer>(3);
		for (int i = 1; i <= 5; i++) {
			list.add(i);
		}
		// Taken while the list holds 3, 4, 5; the later add of 6 must not show through this
		// iterator.
		Iterator<Integer> before = list.iterator();
		list.add(6);
		Assert.assertEquals(Arrays.asList(3, 4, 5), toList(before));
		Assert.assertEquals(Arrays.asList(4, 5, 6), toList(list.iterator()));
		list.clear();
		Assert.assertFalse(list.iterator().hasNext());
	}

	private static List<Integer> toList(Iterator<Integer> it) {
		List<Integer> result = new ArrayList<Integer>();
		while (it.hasNext()) {
			result.add(it.next());
		}
		return result;
	}
}
