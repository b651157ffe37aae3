/*
 * Paging position for entry rows. Start index is a plain int starting at 0. The other two are
 * boxed, so callers can tell "not set" from 0.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * 分录分页信息：起始行、页大小、总行数；页大小与总行数未设置时为 null
 */
public class EntryInfo implements Serializable {

	private static final long serialVersionUID = 4711958012245468431L;
	private int startRowIndex;
	private Integer pageSize;
	private Integer rowCount;

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	/**
	 * Takes an int, so once set, neither page size nor row count can be reset to null.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
