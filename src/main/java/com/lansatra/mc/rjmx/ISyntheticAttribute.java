/*
 * Declares a value that is read and written through a caller-supplied MBeanServerConnection, with
 * failures reported as the checked JMX exceptions listed on each method.
 */
package com.lansatra.mc.rjmx;

import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ReflectionException;

public interface ISyntheticAttribute {
	public abstract Object getValue(MBeanServerConnection connection)
			throws MBeanException, ReflectionException;

	public abstract void setValue(MBeanServerConnection connection, Object value)
			throws InvalidAttributeValueException, MBeanException,
			ReflectionException;
}
