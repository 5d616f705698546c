package com.lansatra.mc.rjmx.services.flr;

/**
 * Information about an event type.
 */
public interface IEventTypeInfo {
}
