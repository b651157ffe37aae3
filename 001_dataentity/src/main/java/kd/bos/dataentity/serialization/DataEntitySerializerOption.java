package kd.bos.dataentity.serialization;

/**
 * What the JSON serializer writes. By default references, entries and entity state are written,
 * so that an object read back equals the one written.
 */
public class DataEntitySerializerOption {

	private boolean includeComplexProperty = true;
	private boolean includeCollectionProperty = true;
	private boolean includeDataEntityState = true;
	/**
	 * Off by default, so the output has no "type" key unless asked.
	 */
	private boolean includeType;
	/**
	 * The default binder overrides nothing, so every property goes through the interface's default
	 * isSerializProperty. The serializer calls the binder for each property, so it must not be set
	 * to null.
	 */
	private IDataEntityBinder dataEntityBinder = new IDataEntityBinder() {
	};

	public boolean isIncludeComplexProperty() {
		return includeComplexProperty;
	}

	public void setIncludeComplexProperty(boolean value) {
		includeComplexProperty = value;
	}

	public boolean isIncludeCollectionProperty() {
		return includeCollectionProperty;
	}

	public void setIncludeCollectionProperty(boolean value) {
		includeCollectionProperty = value;
	}

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean value) {
		includeDataEntityState = value;
	}

	/**
	 * When set, the output also names the entity type (key "type").
	 */
	public boolean isIncludeType() {
		return includeType;
	}

	public void setIncludeType(boolean value) {
		includeType = value;
	}

	public IDataEntityBinder getDataEntityBinder() {
		return dataEntityBinder;
	}

	public void setDataEntityBinder(IDataEntityBinder value) {
		dataEntityBinder = value;
	}
}
