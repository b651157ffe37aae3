package kd.bos.dataentity.metadata;

import java.util.List;

/**
 * One row of a save: its key columns, the changed columns and the operation.
 */
public interface ISaveMetaRow {
	IColumnValuePair getOid();

	IColumnValuePair getParentOid();

	IColumnValuePair getLocale();

	IColumnValuePair getVersion();

	/**
	 * Only the changed columns; key columns come from the getters above.
	 */
	List<IColumnValuePair> getDirtyValues();

	RowOperateType getOperate();
}
