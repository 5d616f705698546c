package com.lansatra.mc.rjmx.services.flr;

/**
 * The metadata of an event type.
 */
public interface EventTypeMetadata {
}
