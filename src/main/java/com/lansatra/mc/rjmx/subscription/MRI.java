package com.lansatra.mc.rjmx.subscription;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Names a value on a server: its type, the MBean and the data path within it. The data path is an
 * attribute name, followed by "/" and an item name for each level of composite data, so
 * "HeapMemoryUsage/used" is item "used" of the attribute HeapMemoryUsage.
 * <p>
 * The qualified name reads type://objectName/dataPath, such as
 * "attribute://java.lang:type=OperatingSystem/ProcessCpuLoad". Two MRIs are equal when their
 * qualified names are.
 */
public final class MRI {

	/**
	 * The kinds of values an MRI can name.
	 */
	public enum Type {
		ATTRIBUTE("attribute");

		private final String typeName;

		private Type(String typeName) {
			this.typeName = typeName;
		}

		public String getTypeName() {
			return typeName;
		}

		/**
		 * @throws IllegalArgumentException
		 *             if no type has the given name
		 */
		public static Type fromString(String typeName) {
			for (Type type : values()) {
				if (type.typeName.equals(typeName)) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown MRI type " + typeName);
		}
	}

	private static final String TYPE_DELIMITER = "://";

	private final Type type;
	private final ObjectName objectName;
	private final String dataPath;
	private final String qualifiedName;

	public MRI(Type type, ObjectName objectName, String dataPath) {
		this.type = type;
		this.objectName = objectName;
		this.dataPath = dataPath;
		// The canonical name orders the keys, so names that differ only in key order are equal.
		qualifiedName = type.getTypeName() + TYPE_DELIMITER + objectName.getCanonicalName() + '/'
				+ dataPath;
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the object name is malformed
	 */
	public MRI(Type type, String objectName, String dataPath) {
		this(type, createObjectName(objectName), dataPath);
	}

	/**
	 * Parses a qualified name. The object name ends at the first "/" after its domain, so object
	 * names whose values hold a "/" can not be parsed.
	 * 
	 * @throws IllegalArgumentException
	 *             if the name is not a qualified MRI name
	 */
	public static MRI createFromQualifiedName(String qualifiedName) {
		int typeEnd = qualifiedName.indexOf(TYPE_DELIMITER);
		int objectNameStart = typeEnd + TYPE_DELIMITER.length();
		int dataPathStart = qualifiedName.indexOf('/', qualifiedName.indexOf(':', objectNameStart)) + 1;
		if (typeEnd < 0 || dataPathStart <= objectNameStart) {
			throw new IllegalArgumentException("Not a qualified MRI name: " + qualifiedName);
		}
		return new MRI(Type.fromString(qualifiedName.substring(0, typeEnd)), qualifiedName.substring(
				objectNameStart, dataPathStart - 1), qualifiedName.substring(dataPathStart));
	}

	private static ObjectName createObjectName(String objectName) {
		try {
			return new ObjectName(objectName);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Type getType() {
		return type;
	}

	public ObjectName getObjectName() {
		return objectName;
	}

	public String getDataPath() {
		return dataPath;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MRI && qualifiedName.equals(((MRI) obj).qualifiedName);
	}

	@Override
	public int hashCode() {
		return qualifiedName.hashCode();
	}

	@Override
	public String toString() {
		return qualifiedName;
	}
}
