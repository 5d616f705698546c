/*
 * Converts between time-span text such as "1.5 s" and a long count of nanoseconds or milliseconds.
 * Both directions use the parallel UNITS and NANOS tables, where one index picks a unit and its
 * length in nanoseconds, and the base unit of the long is also given as an index.
 */
package com.lansatra.mc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lansatra.mc.common.unit.QuantityConversionException;

/**
 * Reads and writes time spans such as "20 ms", "5 min" or "1 h".
 */
public final class TimeRangeToolkit {

	/**
	 * How a time span is written.
	 */
	public enum Format {
		/** For people: the largest unit the value reaches, in the default locale's number format. */
		LOCALIZED,
		/** Exact: the largest unit that divides the value, readable back by the parser. */
		SI
	}

	private static final String[] UNITS = {"ns", "us", "ms", "s", "min", "h", "d"};
	private static final long[] NANOS = {1L, 1000L, 1000000L, 1000000000L, 60000000000L,
			3600000000000L, 86400000000000L};
	private static final int NANOS_INDEX = 0;
	private static final int MILLIS_INDEX = 2;
	/**
	 * A number with optional sign and fraction, then a lowercase unit, with blanks allowed around
	 * both, so " 20 ms" matches but "20 MS" does not.
	 */
	private static final Pattern TIME_SPAN = Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*([a-z]+)\\s*");

	private TimeRangeToolkit() {
		throw new AssertionError("Not to be instantiated!");
	}

	public static long parseNanos(String text) throws QuantityConversionException {
		return parse(text, NANOS_INDEX);
	}

	public static long parseMillis(String text) throws QuantityConversionException {
		return parse(text, MILLIS_INDEX);
	}

	public static String convertNanosToNormalizedString(long nanos, Format format) {
		return format(nanos, NANOS_INDEX, format);
	}

	public static String convertMillisToNormalizedString(long millis, Format format) {
		return format(millis, MILLIS_INDEX, format);
	}

	private static long parse(String text, int unitIndex) throws QuantityConversionException {
		Matcher matcher = TIME_SPAN.matcher(text);
		if (matcher.matches()) {
			for (int i = 0; i < UNITS.length; i++) {
				if (UNITS[i].equals(matcher.group(2))) {
					try {
						// Scales exactly to the base unit and rounds half up, so "1.5 s" read as
						// millis gives 1.5 × 1000000000 / 1000000 = 1500.
						return new BigDecimal(matcher.group(1)).multiply(BigDecimal.valueOf(NANOS[i]))
								.divide(BigDecimal.valueOf(NANOS[unitIndex]), 0, RoundingMode.HALF_UP)
								.longValueExact();
					} catch (ArithmeticException e) {
						// A result beyond the long range makes longValueExact throw, and it ends
						// in the same conversion error as an unknown unit.
						break;
					}
				}
			}
		}
		throw new QuantityConversionException("Cannot read the time span '" + text + "'");
	}

	private static String format(long value, int unitIndex, Format format) {
		for (int i = UNITS.length - 1; i > unitIndex; i--) {
			long ratio = NANOS[i] / NANOS[unitIndex];
			// Units are tried from days down, so SI takes the largest one that divides evenly:
			// 300000 ms skips h (ratio 3600000) and gives "5 min" (ratio 60000), while zero falls
			// through to the base unit.
			if (format == Format.SI && value != 0 && value % ratio == 0) {
				return value / ratio + " " + UNITS[i];
			}
			if (format == Format.LOCALIZED && Math.abs(value) >= ratio) {
				return NumberFormat.getNumberInstance().format((double) value / ratio) + " " + UNITS[i];
			}
		}
		if (format == Format.SI) {
			return value + " " + UNITS[unitIndex];
		}
		return NumberFormat.getNumberInstance().format(value) + " " + UNITS[unitIndex];
	}
}
