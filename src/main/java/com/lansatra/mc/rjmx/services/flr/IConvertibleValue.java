package com.lansatra.mc.rjmx.services.flr;

/**
 * A recording option value of type T.
 */
public interface IConvertibleValue<T> {
}
