/*
 * Converts duration option values between the server's Long (milliseconds or nanoseconds, chosen
 * at construction) and text. toHuman gives localized text for display, toConfigString gives
 * SI-formatted text for configuration, and toServerValue parses config text back into a Long. Both
 * formatting methods render -1 as N/A. The nested periodicity variant always uses milliseconds and
 * maps 0 to and from the everyChunk keyword before deferring to the base logic.
 */
package com.lansatra.mc.rjmx.services.flr.internal;

import com.lansatra.mc.common.unit.QuantityConversionException;
import com.lansatra.mc.common.util.TimeRangeToolkit;

public class DurationConverter extends AbstractConverter<Long> {
	
	public static class PeriodicityConverter extends DurationConverter {

		private static final String EVERY_CHUNK = "everyChunk";
		
		public PeriodicityConverter() {
			// false selects milliseconds, so "everyChunk" yields 0 and any other text goes to
			// parseMillis.
			super(false);
		}
				
		@Override
		public Long toServerValue(String configString) throws QuantityConversionException {			
			if (EVERY_CHUNK.equals(configString)) {
				return 0L;
			} else {
				return super.toServerValue(configString);
			}
		}
		
		@Override
		public String toHuman(Long serverValue) {
			// 0 means once per chunk, so it is shown as the keyword rather than as a zero
			// duration.
			if (serverValue == 0) {
				return EVERY_CHUNK;
			} else {
				return super.toHuman(serverValue);
			}
		}
		
		@Override
		public String toConfigString(Long serverValue) {
			if (serverValue == 0) {
				return EVERY_CHUNK;
			} else {
				return super.toConfigString(serverValue);
			}
		}
	}

	private static final String N_A = "N/A";

	// A server value of -1 is shown as N/A.

	private boolean useNanos;

	public DurationConverter(boolean useNanosNotMillis) {
		useNanos = useNanosNotMillis;
	}

	@Override
	public Class<Long> getType() {
		return Long.class;
	}

	@Override
	public Long toServerValue(String configString) throws QuantityConversionException {
		if (useNanos) {
			return TimeRangeToolkit.parseNanos(configString);
		}
		return TimeRangeToolkit.parseMillis(configString);
	}

	@Override
	public String toHuman(Long serverValue) {
		// The -1 check comes first, so that marker never reaches the time formatter.
		if (serverValue == -1) {
			return N_A;
		}
		if (useNanos) {
			return TimeRangeToolkit.convertNanosToNormalizedString(serverValue,
					TimeRangeToolkit.Format.LOCALIZED);
		}
		return TimeRangeToolkit.convertMillisToNormalizedString(serverValue,
				TimeRangeToolkit.Format.LOCALIZED);
	}

	@Override
	public String toConfigString(Long serverValue) {
		if (serverValue == -1) {
			return N_A; 
		}
		if (useNanos) {
			return TimeRangeToolkit.convertNanosToNormalizedString(serverValue,
					TimeRangeToolkit.Format.SI);
		}
		return TimeRangeToolkit.convertMillisToNormalizedString(serverValue,
				TimeRangeToolkit.Format.SI);
	}
}
