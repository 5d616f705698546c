package com.lansatra.mc.rjmx.subscription.storage.internal;

import com.lansatra.mc.rjmx.subscription.MRI;

/**
 * Service providing access for {@link AttributeStorageHolder}s.
 * 
 */
public interface IAttributeStorageService {

	/**
	 * Sets the given attribute storage for the given attribute descriptor.
	 * 
	 * In case a storage already exists previously stored attribute values are
	 * kept, new values are stored in the new attribute storage implementation.
	 * 
	 * @param attributeDescriptor
	 *            descriptor for attribute data to be stored.
	 * @param attributeStorage
	 *            storage implementation to use for storing values related to
	 *            this attribute.
	 */
	void setAttributeStorage(MRI attributeDescriptor,
			AbstractAttributeStorage attributeStorage);

	/**
	 * Get an attribute storage for this attribute.
	 * 
	 * NOTE: The caller must call dispose on the returned handle if it is not
	 * used anymore to avoid memory leaks.
	 * 
	 * @param attributeDescriptor
	 *            descriptor for the attribute data to be retrieved.
	 * @return a handle to the current attribute storage for this descriptor
	 *         (Note: This handle may change upon storage updates). In case no
	 *         storage exists for this descriptor null is returned.
	 */
	AttributeStorageHandle getAttributeStorage(MRI attributeDescriptor);

}
