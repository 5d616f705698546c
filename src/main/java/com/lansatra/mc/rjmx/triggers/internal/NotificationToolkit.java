package com.lansatra.mc.rjmx.triggers.internal;

import com.lansatra.mc.rjmx.triggers.TriggerEvent;

import java.util.Date;

/**
 * Static helpers for notification events.
 */
public final class NotificationToolkit {

	private NotificationToolkit() {
	}

	/**
	 * @return the event as plain text: the rule, what happened, when, and the value
	 */
	public static String prettyPrint(TriggerEvent e) {
		String state;
		if (e.wasTriggered()) {
			state = "Triggered";
		} else if (e.wasRecovered()) {
			state = "Recovered";
		} else {
			state = "Invoked";
		}
		return "Rule: " + e.getRule().getName() + "\nState: " + state + "\nTime: " + new Date(e.getTime())
				+ "\nValue: " + e.getValue() + "\n";
	}
}
