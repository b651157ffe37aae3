/*
 * Enum of type flags with int codes 0 to 4 and a reverse lookup; forValue returns null for a code
 * outside that range, such as 5.
 */
package kd.bos.dataentity.metadata;

import java.util.HashMap;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum DataEntityTypeFlag {
	Class(0),

	Abstract(1),

	Final(2),

	Interface(3),

	Primitive(4);

	private int intValue;

	DataEntityTypeFlag(int value) {
		intValue = value;
		getMappings().put(value, this);
	}

	public int getValue() {
		return intValue;
	}

	private static HashMap<Integer, DataEntityTypeFlag> mappings;

	/**
	 * Each constructor calls this, so the map must be created on first use there.
	 */
	private synchronized static HashMap<Integer, DataEntityTypeFlag> getMappings() {
		if (mappings == null) {
			mappings = new HashMap<Integer, DataEntityTypeFlag>(16);
		}
		return mappings;
	}

	public static DataEntityTypeFlag forValue(int value) {
		return getMappings().get(value);
	}
}
