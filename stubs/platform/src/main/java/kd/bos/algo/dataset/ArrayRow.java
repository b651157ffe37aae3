// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a row backed by an array of values.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ArrayRow extends AbstractRow {

	private final RowMeta rowMeta;
	private final Object[] values;

	public ArrayRow(RowMeta rowMeta, Object[] values) {
		this.rowMeta = rowMeta;
		this.values = values;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int size() {
		return rowMeta.getFieldCount();
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public Row persist() {
		return this;
	}
}
