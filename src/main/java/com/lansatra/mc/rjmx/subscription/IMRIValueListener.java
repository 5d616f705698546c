package com.lansatra.mc.rjmx.subscription;

/**
 * Hears of the values read for a subscribed MRI.
 */
public interface IMRIValueListener {

	void valueChanged(MRIValueEvent event);
}
