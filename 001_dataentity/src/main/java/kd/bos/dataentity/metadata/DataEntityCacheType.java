/*
 * Enum of cache types, each with an int code and a reverse lookup: forValue(0) gives Share,
 * forValue(1) gives Multi, and any other code gives null.
 */
package kd.bos.dataentity.metadata;

import java.util.HashMap;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum DataEntityCacheType {
	Share(0),
	
	Multi(1);
	
	private int intValue;

	DataEntityCacheType(int value) {
		intValue = value;
		getMappings().put(value, this);
	}

	public int getValue() {
		return intValue;
	}
	
	private static HashMap<Integer, DataEntityCacheType> mappings;

	/**
	 * Created on first use, because the constructors register entries before any static
	 * initializer could run.
	 */
	private synchronized static HashMap<Integer, DataEntityCacheType> getMappings() {
		if (mappings == null) {
			mappings = new HashMap<Integer, DataEntityCacheType>(16);
		}
		return mappings;
	}

	public static DataEntityCacheType forValue(int value) {
		return getMappings().get(value);
	}
}
