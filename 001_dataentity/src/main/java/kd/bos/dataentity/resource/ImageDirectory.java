/*
 * Maps each image directory to an integer code (1 and 2) and looks it up by code through a static
 * map that each constant fills from its own constructor.
 */
package kd.bos.dataentity.resource;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ImageDirectory {

	/**
	 * gui目录
	 */
	Gui(1),
	/**
	 * web目录
	 */
	Web(2);
	
	private int intValue;
	private static java.util.HashMap<Integer, ImageDirectory> mappings;

	/**
	 * Created on first use because the constants are built before any other static initializer
	 * runs, so the map must already exist when the constructors put their codes into it.
	 */
	private synchronized static java.util.HashMap<Integer, ImageDirectory> getMappings() {
		if (mappings == null) {
			mappings = new java.util.HashMap<Integer, ImageDirectory>();
		}
		return mappings;
	}

	private ImageDirectory(int value) {
		intValue = value;
		ImageDirectory.getMappings().put(value, this);
	}

	public int getValue() {
		return intValue;
	}
	
	/**
	 * Gives null for a code that no constant has, such as 3.
	 */
	public static ImageDirectory forValue(int value) {
		return getMappings().get(value);
	}
	
	
}
