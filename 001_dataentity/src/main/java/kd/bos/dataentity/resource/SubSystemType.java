/*
 * Lists subsystems and uses each constant's ordinal as its integer code.
 */
package kd.bos.dataentity.resource;

public enum SubSystemType {
	Common, HR, BOS, BASE, FIN, SCM, CRM, MFG, Portal, PUBLIC, Tools, Others, SL, CY, RETAIL, ECC;

	public int getValue() {
		return this.ordinal();
	}

	/**
	 * A code outside 0 to 15 throws ArrayIndexOutOfBoundsException.
	 */
	public static SubSystemType forValue(int value) {
		return values()[value];
	}

}
