package kd.bos.dataentity.serialization;

/**
 * Options of the JSON reader: whether every row carries a trailing entity state.
 */
public class DataEntityDeserializerOption {

	private boolean includeDataEntityState;

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean value) {
		includeDataEntityState = value;
	}
}
