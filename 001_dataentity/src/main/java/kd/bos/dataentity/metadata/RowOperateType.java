package kd.bos.dataentity.metadata;

/**
 * What a save does with one row.
 */
public enum RowOperateType {
	/**
	 * The declaration order gives ordinal() values 0 to 3.
	 */
	Unknow, None, Insert, Update
}
