package com.lansatra.mc.rjmx.triggers.extension.internal;

import com.lansatra.mc.rjmx.triggers.internal.AbstractNotificationAction;
import com.lansatra.mc.rjmx.triggers.internal.NotificationActionMail;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes notification actions from the type names they are stored under.
 */
public class TriggerFactory {
	public static final String ACTION_TYPE_MAIL = "mail";

	private final Map<String, Class<? extends AbstractNotificationAction>> m_actionTypes = new HashMap<String, Class<? extends AbstractNotificationAction>>();

	/**
	 * Registers the known action types.
	 */
	public void initializeFactory() {
		m_actionTypes.put(ACTION_TYPE_MAIL, NotificationActionMail.class);
	}

	/**
	 * @return a new action of the type, or null when the type is not registered
	 */
	public AbstractNotificationAction createAction(String typeName) {
		Class<? extends AbstractNotificationAction> actionClass = m_actionTypes.get(typeName);
		if (actionClass == null) {
			return null;
		}
		try {
			return actionClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create an action of type " + typeName, e);
		}
	}

	/**
	 * @return the type name the action is stored under, or null when its class is not registered
	 */
	public String getTypeName(AbstractNotificationAction action) {
		for (Map.Entry<String, Class<? extends AbstractNotificationAction>> entry : m_actionTypes.entrySet()) {
			if (entry.getValue() == action.getClass()) {
				return entry.getKey();
			}
		}
		return null;
	}
}
