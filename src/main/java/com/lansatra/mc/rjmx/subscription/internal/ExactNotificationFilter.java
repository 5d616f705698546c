/*
 * Matches JMX notifications only when their type exactly equals an enabled type, instead of the
 * prefix matching of NotificationFilterSupport. A null type, or a NullPointerException while
 * iterating, rejects the notification.
 */
package com.lansatra.mc.rjmx.subscription.internal;

import java.util.Iterator;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;

public class ExactNotificationFilter extends NotificationFilterSupport {


	private static final long serialVersionUID = 4871273475821288058L;

	@Override
	public synchronized boolean isNotificationEnabled(Notification notification) {
		String type = notification.getType();
		if (type == null) {
			return false;
		}
		try {
			for (Iterator<String> i = getEnabledTypes().iterator(); i.hasNext();) {
				String enabledType = i.next();
				if (type.equals(enabledType)) {
					return true;
				}
			}
		} catch (NullPointerException e) {
			return false;
		}

		return false;
	}

}
