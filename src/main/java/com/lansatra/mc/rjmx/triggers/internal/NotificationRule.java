package com.lansatra.mc.rjmx.triggers.internal;

/**
 * A named rule and the action it runs; the action is null when it could not be loaded.
 */
public class NotificationRule {
	private final String m_name;
	private final AbstractNotificationAction m_action;

	public NotificationRule(String name, AbstractNotificationAction action) {
		m_name = name;
		m_action = action;
	}

	public String getName() {
		return m_name;
	}

	public AbstractNotificationAction getAction() {
		return m_action;
	}
}
