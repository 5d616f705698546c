package com.lansatra.mc.rjmx.triggers;

import com.lansatra.mc.rjmx.triggers.internal.NotificationRule;

/**
 * Tells the action of a notification rule that the rule has triggered, recovered or was invoked.
 */
public class TriggerEvent {
	private final NotificationRule rule;
	private final boolean triggered;
	private final boolean recovered;
	private final long time;
	private final Object value;

	/**
	 * @param time
	 *            when the rule was evaluated, in milliseconds since the epoch
	 * @param value
	 *            the value the rule was evaluated on
	 */
	public TriggerEvent(NotificationRule rule, boolean triggered, boolean recovered, long time, Object value) {
		this.rule = rule;
		this.triggered = triggered;
		this.recovered = recovered;
		this.time = time;
		this.value = value;
	}

	public NotificationRule getRule() {
		return rule;
	}

	public boolean wasTriggered() {
		return triggered;
	}

	public boolean wasRecovered() {
		return recovered;
	}

	public long getTime() {
		return time;
	}

	public Object getValue() {
		return value;
	}
}
