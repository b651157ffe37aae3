// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the rows of a data set held in memory for paged reading.
package kd.bos.algo;

import java.util.List;

import com.google.common.collect.Lists;

public class CachedDataSet {

	private final RowMeta rowMeta;
	private final List<Row> rows;

	/** Reads and closes the data set. */
	public CachedDataSet(DataSet ds) {
		this.rowMeta = ds.getRowMeta();
		this.rows = Lists.newArrayList((java.util.Iterator<Row>) ds);
		ds.close();
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	/** The rows from index start, at most length of them. */
	public java.util.Iterator<Row> iterator(int start, int length) {
		int from = Math.min(Math.max(start, 0), rows.size());
		return rows.subList(from, Math.min(rows.size(), from + Math.max(length, 0))).iterator();
	}
}
