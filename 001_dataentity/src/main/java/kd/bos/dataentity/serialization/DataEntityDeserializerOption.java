package kd.bos.dataentity.serialization;

/**
 * Options of the JSON reader: whether every row carries a trailing entity state. No caller asks for it here; a
 * written document says so itself (its "state" flag).
 */
public class DataEntityDeserializerOption {

	/**
	 * Returns false for every document; there is no setter.
	 */
	public boolean isIncludeDataEntityState() {
		return false;
	}
}
