package com.lansatra.mc.rjmx.subscription;

import java.util.Set;

import javax.management.ObjectName;

/**
 * Service giving the metadata of the MRIs of one connection.
 */
public interface IMRIMetaDataService {

	/**
	 * @return the MRIs the server offers
	 */
	Set<MRI> getAvailableMRIsOnServer();

	/**
	 * @return the MRIs the server offers together with those that have stored metadata
	 */
	Set<MRI> getAvailableMRIs();

	/**
	 * @return the MRIs the server offers for the given MBean
	 */
	Set<MRI> getAvailableMRIsOnServer(ObjectName mbeanName);

	/**
	 * @return the MRIs of the given MBean, offered by the server or with stored metadata
	 */
	Set<MRI> getAvailableMRIs(ObjectName mbeanName);

	/**
	 * @return the metadata of mri
	 */
	IMRIMetaData getMetaData(MRI mri);

	/**
	 * @return the value stored under key for mri, or null
	 */
	Object getMetaData(MRI mri, String key);

	/**
	 * Stores value under key for mri.
	 */
	void setMetaData(MRI mri, String key, Object value);

	/**
	 * @return the keys that have a value for mri
	 */
	Set<String> getMetaDataKeys(MRI mri);
}
