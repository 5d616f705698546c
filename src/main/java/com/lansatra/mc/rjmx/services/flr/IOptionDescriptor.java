package com.lansatra.mc.rjmx.services.flr;

/**
 * Describes a recording option.
 */
public interface IOptionDescriptor {
}
