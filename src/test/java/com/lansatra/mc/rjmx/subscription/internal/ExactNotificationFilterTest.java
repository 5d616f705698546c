/*
 * Contrasts JMX's NotificationFilterSupport, which passes any type starting with an enabled
 * prefix, with ExactNotificationFilter, which per these checks passes only a type equal to an
 * enabled one and rejects a null type.
 */
package com.lansatra.mc.rjmx.subscription.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;

import org.junit.Test;

public class ExactNotificationFilterTest {

	@Test
	public void passesOnlyExactTypes() {
		NotificationFilterSupport prefix = new NotificationFilterSupport();
		ExactNotificationFilter exact = new ExactNotificationFilter();
		prefix.enableType("jmx.attribute");
		exact.enableType("jmx.attribute");
		// jmx.attribute.change starts with jmx.attribute, so only the prefix filter passes it.
		Notification longer = new Notification("jmx.attribute.change", "source", 1);
		assertTrue(prefix.isNotificationEnabled(longer));
		assertFalse(exact.isNotificationEnabled(longer));
		assertTrue(exact.isNotificationEnabled(new Notification("jmx.attribute", "source", 2)));
		assertFalse(exact.isNotificationEnabled(new Notification(null, "source", 3)));
	}
}
