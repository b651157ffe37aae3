// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a hash table of rows held in memory.
package kd.bos.algo.dataset.hashjoin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowsDataSet;

public class MemHashTable extends AbstractHashTable {

	private final RowMeta rowMeta;
	private final String keyField;
	private final Map<Object, Row> rows;

	/** The map must be keyed by {@link #key(Object)}. */
	public MemHashTable(RowMeta rowMeta, String keyField, Map<Object, Row> rows) {
		this.rowMeta = rowMeta;
		this.keyField = keyField;
		this.rows = rows;
	}

	/** Integral numbers of any type meet as Long, so an Integer key finds a Long one. */
	public static Object key(Object k) {
		if (k instanceof Integer || k instanceof Short || k instanceof Byte) {
			return ((Number) k).longValue();
		}
		if (k instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) k).stripTrailingZeros();
			return d.scale() <= 0 && d.precision() - d.scale() < 19 ? (Object) d.longValue() : d;
		}
		return k;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Row lookup(Object key) {
		return key == null ? null : rows.get(key(key));
	}

	/** Keeps its rows: a peeking data set kept for a later query hands out the same table again (PeekingDataSet). */
	@Override
	public void close() {
	}

	@Override
	public boolean exceedMemory() {
		return false;
	}

	@Override
	public String getKeyField() {
		return keyField;
	}

	@Override
	public DataSet toDataSet() {
		return new RowsDataSet("hashtable", rowMeta, new ArrayList<>(rows.values())::iterator);
	}
}
