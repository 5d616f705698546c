package com.lansatra.mc.rjmx.triggers.internal;

import com.lansatra.mc.common.xml.XmlEnabled;
import com.lansatra.mc.rjmx.triggers.TriggerEvent;

/**
 * What a notification rule does when it is evaluated; its settings are kept as XML.
 */
public abstract class AbstractNotificationAction implements XmlEnabled {
	public static final String XML_COMPONENT_TAG = "action";

	public abstract void handleNotificationEvent(TriggerEvent e);

	public abstract String getName();

	public abstract String getDescription();

	@Override
	public String getComponentTag() {
		return XML_COMPONENT_TAG;
	}
}
