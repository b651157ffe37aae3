// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): base of rows, resolving names through the row meta.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

	public abstract RowMeta getRowMeta();

	@Override
	public abstract int size();

	@Override
	public abstract Object get(int index);

	@Override
	public Object get(String field) {
		return get(getRowMeta().getFieldIndex(field));
	}

	@Override
	public Integer getInteger(int index) {
		Object v = get(index);
		return v == null || v instanceof Integer ? (Integer) v : Integer.valueOf(((Number) v).intValue());
	}

	/** A copy holding the current values, valid after its source has moved on or closed. */
	public Row persist() {
		Object[] values = new Object[size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = get(i);
		}
		return new ArrayRow(getRowMeta(), values);
	}
}
