package com.lansatra.mc.rjmx.services.flr;

/**
 * The event type settings of a recording.
 */
public interface IEventSettingsHolder {
}
