// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): one named, typed column of a RowMeta.
package kd.bos.algo;

public class Field {

	private final String alias;
	private final DataType dataType;
	private final boolean nullable;

	public Field(String alias, DataType dataType) {
		this(alias, dataType, true);
	}

	public Field(String alias, DataType dataType, boolean nullable) {
		this.alias = alias;
		this.dataType = dataType;
		this.nullable = nullable;
	}

	public String getAlias() {
		return alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return nullable;
	}
}
