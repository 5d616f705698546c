package com.lansatra.mc.rjmx.subscription;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.subscription.internal.CompositeFileMRIMetaData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers for IMRIMetaData.
 */
public final class MRIMetaDataToolkit {

	private static final Set<String> NUMERICAL_TYPES = new HashSet<String>(Arrays.asList("byte",
			"short", "int", "long", "float", "double", Byte.class.getName(), Short.class.getName(),
			Integer.class.getName(), Long.class.getName(), Float.class.getName(), Double.class
					.getName()));

	private MRIMetaDataToolkit() {
	}

	/**
	 * @return the metadata of mri from the metadata service of the connection, or null when the
	 *         connection has none
	 */
	public static IMRIMetaData getAttributeInfo(IConnectionHandle handle, MRI mri) {
		IMRIMetaDataService service = handle.getServiceOrNull(IMRIMetaDataService.class);
		if (service != null) {
			return service.getMetaData(mri);
		}
		return null;
	}

	/**
	 * @return true if type is the class name of CompositeData
	 */
	public static boolean isCompositeType(String type) {
		return CompositeFileMRIMetaData.VALUE_COMPOSITE_CLASS_NAME.equals(type);
	}

	/**
	 * @return true if the value type is a primitive or boxed number type
	 */
	public static boolean isNumerical(IMRIMetaData metaData) {
		return NUMERICAL_TYPES.contains(metaData.getValueType());
	}

	/**
	 * @return the value under key as a boolean; a Boolean, or a String reading "true", gives true
	 */
	public static boolean getBooleanValue(IMRIMetaData metaData, String key) {
		Object value = metaData.getMetaData(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
