package kd.bos.dataentity.entity;

/**
 * 分录分页读取：把从 startRowIndex 起的 pageSize 行读入集合
 */
public interface IEntryReader {

	/**
	 * Rows go into the given collection instead of being returned.
	 */
	void fetchEntryRows(DynamicObjectCollection coll, int startRowIndex, int pageSize);
}
