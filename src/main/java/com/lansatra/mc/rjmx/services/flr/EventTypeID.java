package com.lansatra.mc.rjmx.services.flr;

/**
 * Identifies an event type.
 */
public interface EventTypeID {
}
