package com.lansatra.mc.rjmx.subscription;

/**
 * Reads subscribed MRIs over a connection and sends their values to the listeners.
 */
public interface ISubscriptionService {

	/**
	 * Subscribes the listener to the values of the MRI.
	 */
	void addMRIValueListener(MRI mri, IMRIValueListener listener);

	/**
	 * Stops sending values of the MRI to the listener; the MRI is no longer read once it has no
	 * listener.
	 */
	void removeMRIValueListener(MRI mri, IMRIValueListener listener);

	/**
	 * Puts the new listener in the place of the old one, for every MRI the old one listens to.
	 */
	void substituteMRIValueListener(IMRIValueListener oldListener, IMRIValueListener newListener);
}
