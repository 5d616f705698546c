package com.lansatra.mc.rjmx.subscription.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.IMRIMetaDataService;
import com.lansatra.mc.rjmx.subscription.MRI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Collection of static methods for handling attributes
 */
public final class AttributeToolkit {

	
	/**
	 * Compares IMRIMetaData by the data path of their MRI
	 */
	private static class ConsoleAttributeInfoAttributeComparator
	implements
	Comparator<IMRIMetaData> {
		/**
		 * Orders by data path alone, so two entries with the same data path compare as equal even
		 * if their object names differ.
		 */
		public int compare(IMRIMetaData metaData1, IMRIMetaData metaData2) {
			return metaData1.getMRI().getDataPath().compareTo(metaData2.getMRI().getDataPath());
		}
	}

	/**
	 * Orders by the short name from getNiceObjectName, so different object names with the same
	 * short name compare as equal. Collections.sort is stable, so such names keep their input
	 * order.
	 */
	private static class ObjectNameComparator implements Comparator<ObjectName> {
		public int compare(ObjectName name1, ObjectName name2) {
			String strName1 = getNiceObjectName(name1);
			String strName2 = getNiceObjectName(name2);
			return strName1.compareTo(strName2);
		}
	}

	private final static Comparator<IMRIMetaData> ATTRIBUTE_INFO_COMPARATOR = new ConsoleAttributeInfoAttributeComparator();
	private static final Comparator<ObjectName> OBJECT_NAME_COMPARATOR = new ObjectNameComparator();

	private static final String KEY = "key";
	private static final String VALUE = "value";

	/* Constants */
	public static final String UNIT_PERCENT = "%";
	public static final String UNIT_BYTES = "bytes";
	public static final String UNIT_TIMESPAN_MS = "ms";
	public static final String UNIT_TIMESTAMP_MS_SINCE_1970 = "date";
	public static final String UNIT_TICKS = "ticks";
	public static final char VALUE_COMPOSITE_DELIMITER = '/';

	/*
	 * Default delimiter between mbeans and attributes and composite data names
	 */
	public static final char DELIMITER = '/';
	public static final String DELIMITER_STRING = "/";

	/**
	 * Should not be instantiated
	 */
	private AttributeToolkit() {
	}

	/**
	 * Prints the MRI:s and MRIMetaData in a sorted hierarchial way
	 * @param attributeMap Constains the MRI:s and IMrimetaDatas.
	 * @param printAttributes If true prints the data paths for every MRI
	 * @param printAttributeInfo If true prints attribute type, for every
	 * data path. printAttributes must be true to use this
	 */
	public static void prettyPrintAttributes(
			Map<MRI, IMRIMetaData> attributeMap,
			boolean printAttributes, boolean printAttributeInfo) {
		// Groups domain to canonical names, and canonical name to metadata. The sets drop entries
		// that are equal, so duplicates print once.
		Map<String, Set<String>> domainToName = new HashMap<String, Set<String>>();
		Map<String, Set<IMRIMetaData>> nameToMetaData = new HashMap<String, Set<IMRIMetaData>>();
		Iterator<Map.Entry<MRI, IMRIMetaData>> it = attributeMap.entrySet()
				.iterator();

		while (it.hasNext()) {
			Set<String> beans = null;
			Map.Entry<MRI, IMRIMetaData> entry = it.next();
			String domain = entry.getKey().getObjectName().getDomain();
			String canonicalName = entry.getKey().getObjectName()
					.getCanonicalName();

			// Map domains to beans
			beans = domainToName.get(domain);
			if (beans == null) {
				beans = new HashSet<String>();
				domainToName.put(domain, beans);
			}

			beans.add(canonicalName);

			// Map name to IMRIMetaData
			Set<IMRIMetaData> attrInfoSet = nameToMetaData.get(canonicalName);
			if (attrInfoSet == null) {
				attrInfoSet = new HashSet<IMRIMetaData>();
				nameToMetaData.put(canonicalName, attrInfoSet);
			}
			attrInfoSet.add(entry.getValue());
		}

		// Print sorted attributes.
		List<String> sortedDomains = new ArrayList<String>();
		sortedDomains.addAll(domainToName.keySet());
		Collections.sort(sortedDomains);

		for (String domain : sortedDomains) {
			System.out.println(domain);

			List<String> mbeans = new ArrayList<String>();
			mbeans.addAll(domainToName.get(domain));
			Collections.sort(mbeans);

			for(String qualName : mbeans) {
				System.out.println("\t+-" + qualName);

				if (printAttributes) {
					List<IMRIMetaData> metaDatas = new ArrayList<IMRIMetaData>();
					// Never null, because each canonical name is added to both maps in the same
					// loop pass.
					metaDatas.addAll(nameToMetaData.get(qualName));
					Collections.sort(metaDatas,
							AttributeToolkit.getAttributeInfoComparator());

					for(IMRIMetaData info : metaDatas) {
						System.out.println("\t\t+-" + info.getMRI().getDataPath());
						if (printAttributeInfo) {
							System.out.println("\t\t\t+-UpdateTime=" + info.getUpdateTime());
							System.out.println("\t\t\t+-Type=" + info.getValueType());
							if (info.getDisplayName() != null) {
								System.out.println("\t\t\t+-DisplayName: " + info.getDisplayName());
							}
							if (info.getDescription() != null) {
								System.out.println("\t\t\t+-Description: " + info.getDescription());
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Returns a string representation of all the bits in the affinityarray.
	 * @param affinity array of bitfields, 32 bits per integer
	 * @param printNumbers if true the numbers of the set bits are printed
	 * instead of the bits
	 * @return String with a 0 or 1 for every bit, or the numbers of the set
	 * bits each followed by " ,"
	 */
	public static String prettyPrintAffinityArray(int affinity[],
			boolean printNumbers) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < affinity.length; i++) {
			for (int j = 0; j < 32; j++) {
				// Shift binds tighter than &, so this tests affinity[i] & (1 << j). For j = 31 the
				// result is negative but still non-zero, so the top bit is counted.
				int bit = affinity[i] & 1 << j;
				if (bit != 0) {
					if (printNumbers) {
						// Bit j of element i is CPU number i * 32 + j. For example, bit 3 of
						// affinity[1] prints 35. Input {5} gives "0 ,2 ," here, or "1010" followed
						// by 28 zeros when printNumbers is false (lowest bit first).
						buf.append(i * 32 + j);
						buf.append(" ,");
					} else {
						buf.append('1');
					}
				} else if (!printNumbers) {
					buf.append('0');
				}
			}
		}
		return buf.toString();
	}

	public static Comparator<IMRIMetaData> getAttributeInfoComparator() {
		return ATTRIBUTE_INFO_COMPARATOR;
	}

	public static Comparator<ObjectName> getObjectNameComparator() {
		return OBJECT_NAME_COMPARATOR;
	}

	public static Properties convertMXTabularDataToMap(TabularData td) {
		Properties result = new Properties();
		Collection<?> values = td.values();
		for (Object value : values) {
			// Rows that are not CompositeData are skipped. Each row must have items named "key"
			// and "value", or CompositeData.get throws. A later row with the same key replaces an
			// earlier one.
			if (value instanceof CompositeData) {
				CompositeData cdata = (CompositeData) value;
				Object rkey = cdata.get(KEY);
				Object rvalue = cdata.get(VALUE);
				// Properties is a Hashtable, so a null key or value throws NullPointerException.
				result.put(rkey, rvalue);
			}
		}
		return result;
	}

	public static String getNiceObjectName(ObjectName name) {
		// Preference order is "type", then "name", then "Name", then the base name of "class",
		// then a value from the key list. The result is never null; "" is returned when nothing
		// matches.
		String nameStr = name.getKeyProperty("type");
		if (nameStr == null) {
			nameStr = name.getKeyProperty("name");
		}
		if (nameStr == null) {
			nameStr = name.getKeyProperty("Name");
			if (nameStr == null) {
				if (name.getKeyProperty("class") != null) {
					nameStr = getBaseClassName(name.getKeyProperty("class"));
				} else if (name.getKeyPropertyList().size() > 0) {
					int size = name.getKeyPropertyList().size();
					Enumeration<String> keys = name.getKeyPropertyList().keys();
					for (int i = 0; i < size; i++) {
						nameStr = name.getKeyProperty(keys.nextElement());
						if (nameStr != null && nameStr.length() > 0) {
							break;
						}
					}
				}
			}
			return nameStr == null ? "" : nameStr;
		} else {
			return nameStr;
		}
	}

	/**
	 * Returns the text after the last dot, so "java.lang.String" gives "String". A name without a
	 * dot is returned unchanged, and a trailing dot gives "".
	 */
	public static String getBaseClassName(String className) {
		int lastDot = className.lastIndexOf('.');
		if (lastDot != -1) {
			return className.substring(lastDot + 1);
		} else {
			return className;
		}
	}

	/**
	 * Retrieves meta data for the specified MRI from the meta data service of
	 * the connection.
	 * @param handle the connection to use
	 * @param descriptor the attribute to get the meta data for
	 * @param property the key of the property to get
	 * @return Object containing the data, unless there is no value or no meta
	 * data service, then null
	 */
	public static Object getMetaData(IConnectionHandle handle,
			MRI descriptor, String property) {
		// Returns null instead of failing when the connection has no metadata service.
		IMRIMetaDataService infoService = handle
				.getServiceOrNull(IMRIMetaDataService.class);
		if (infoService != null) {
			return infoService.getMetaData(descriptor, property);
		} else {
			return null;
		}
	}

	/**
	 * Gets the unit string to use, available in the mrimetadata.xml file
	 * @param handle the connection to use
	 * @param attributeDescriptor the attribute to get the unit string for
	 * @return The unit string to use with the specified attribute, or null if
	 * not available
	 */
	public static String getUnitString(IConnectionHandle handle,
			MRI attributeDescriptor) {
		// Throws ClassCastException if the stored value is not a String.
		return (String) getMetaData(handle, attributeDescriptor,
				"UnitString");
	}

	/**
	 * Gets the multiplier necessary to adjust the returned value with the
	 * factor found in the meta data
	 * @param handle the connection to use
	 * @param descriptor the mri to adjust
	 * @return Double value with the multiplier to use, or null
	 */
	public static Double getMultiplier(IConnectionHandle handle,
			MRI descriptor) {
		Object factor = getMetaData(handle, descriptor, "factor");
		// Only a String factor is used; any other type, or an unparsable string, yields null.
		if (factor instanceof String) {
			try {
				// The factor is inverted. "1024" gives 1/1024 = 0.0009765625, and "0" gives
				// positive infinity, not an exception.
				return 1.0 / Double.parseDouble((String) factor);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Gets an IValueFilter that is applicable for the specified descriptor.
	 * @param metaData the meta data to check if need a filter don't exist
	 * @return Filter instance, or null
	 * @see IValueFilter
	 */
	public static IValueFilter getValueFilter(IMRIMetaData metaData) {
		final String mri = metaData.getMRI().getQualifiedName();
		// Exact match on the qualified name: only these two CPU load attributes get a filter.
		if ("attribute://java.lang:type=OperatingSystem/ProcessCpuLoad"
				.equals(mri)
				|| "attribute://java.lang:type=OperatingSystem/SystemCpuLoad"
				.equals(mri)) {
			return new IValueFilter() {
				// Returning true drops the value. For example, -1.0 is dropped and 0.0 is kept.
				public boolean filterObject(Object value) {
					// Values that are not numbers are filtered out
					boolean filtered = true;
					if (value instanceof Number) {
						Number load = (Number) value;
						// A negative load means that no value is available
						filtered = load.doubleValue() < 0;
					}
					return filtered;
				}
			};
		}
		return null;
	}

}
