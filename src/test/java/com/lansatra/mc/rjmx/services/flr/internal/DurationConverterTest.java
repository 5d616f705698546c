/*
 * Tests the duration converter: config text and human text against server values in milliseconds
 * (false) or nanoseconds (true), the periodicity variant, and text that must be rejected.
 */
package com.lansatra.mc.rjmx.services.flr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.NumberFormat;

import org.junit.Test;

import com.lansatra.mc.common.unit.QuantityConversionException;

public class DurationConverterTest {

	@Test
	public void configTextRoundTripsInBothUnits() throws Exception {
		DurationConverter millis = new DurationConverter(false);
		// 5 min is 5 × 60 × 1000 = 300000 ms, and printing 300000 gives back the whole-minute
		// form.
		assertEquals(Long.valueOf(300000), millis.toServerValue("5 min"));
		assertEquals("5 min", millis.toConfigString(300000L));
		// 1500 ms is not a whole number of seconds, so the text keeps ms.
		assertEquals("1500 ms", millis.toConfigString(millis.toServerValue("1500ms")));
		// 2 d is 2 × 86400000 = 172800000 ms.
		assertEquals(Long.valueOf(172800000), millis.toServerValue("2 d"));
		DurationConverter nanos = new DurationConverter(true);
		// In nanosecond mode, 20 ms is 20 × 1000000 = 20000000 ns.
		assertEquals(Long.valueOf(20000000), nanos.toServerValue("20 ms"));
		assertEquals("500 us", nanos.toConfigString(nanos.toServerValue("500 us")));
		// 3600000000000 ns is exactly 3600 s, which prints as one hour.
		assertEquals("1 h", nanos.toConfigString(3600000000000L));
		assertEquals("N/A", nanos.toConfigString(-1L));
	}

	@Test
	public void humanTextUsesLargestUnitInLocaleFormat() {
		// The expected text is built with the default locale's number format, so the decimal
		// separator matches the converter's.
		String oneAndHalf = NumberFormat.getNumberInstance().format(1.5);
		assertEquals(oneAndHalf + " s", new DurationConverter(false).toHuman(1500L));
		assertEquals(oneAndHalf + " s", new DurationConverter(true).toHuman(1500000000L));
		assertEquals("N/A", new DurationConverter(false).toHuman(-1L));
	}

	@Test
	public void periodicityKeepsEveryChunk() throws Exception {
		DurationConverter periodicity = new DurationConverter.PeriodicityConverter();
		// The periodicity converter maps 0 to everyChunk for parsing, config text and human text
		// alike.
		assertEquals(Long.valueOf(0), periodicity.toServerValue("everyChunk"));
		assertEquals("everyChunk", periodicity.toConfigString(0L));
		assertEquals("everyChunk", periodicity.toHuman(0L));
		assertEquals("10 s", periodicity.toConfigString(periodicity.toServerValue("10 s")));
	}

	@Test
	public void unreadableTextThrows() {
		// Rejects, in order: a word, a number without a unit, an unknown unit, and 9999999 d,
		// which is about 8.6 × 10^20 ns and so exceeds Long.MAX_VALUE of about 9.2 × 10^18.
		for (String text : new String[] {"soon", "5", "5 weeks", "9999999 d"}) {
			try {
				new DurationConverter(true).toServerValue(text);
				fail(text);
			} catch (QuantityConversionException e) {
				// expected
			}
		}
	}
}
