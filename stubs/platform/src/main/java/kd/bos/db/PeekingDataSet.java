// Stand-in for the platform's peeking data set: the first rows of a result read ahead, then the remaining ones.
package kd.bos.db;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

public class PeekingDataSet extends AbstractDataSet {
	/** Makes the whole data set from the peeked rows and the remaining ones. */
	public interface DataSetCreator {
		DataSet create(DataSet fetched, DataSet remaining, boolean withRemainingData);
	}

	private final String name;
	private final List<Object[]> peekingValues;
	private final DataSet remaining;
	private final RowMeta rowMeta;
	private DataSetCreator dataSetCreator;
	private DataSet dataSet;
	private final Map<String, HashTable> hashTables = new HashMap<>();

	public PeekingDataSet(String name, List<Object[]> peekingValues, DataSet remaining, RowMeta rowMeta) {
		super(name);
		this.name = name;
		this.peekingValues = peekingValues;
		this.remaining = remaining;
		this.rowMeta = rowMeta;
	}

	public List<Object[]> getPeekingValues() {
		return peekingValues;
	}

	public DataSet getRemaining() {
		return remaining;
	}

	public int getPeekingRowCount() {
		return peekingValues.size();
	}

	/** The whole data, made once: the creator's data set if one is set, else the peeked rows followed by the remaining ones. */
	public DataSet getDataSet() {
		if (dataSet == null) {
			DataSet fetched = Algo.create(name).createDataSet(peekingValues.iterator(), rowMeta);
			dataSet = dataSetCreator != null ? dataSetCreator.create(fetched, remaining, true) : fetched.union(remaining);
		}
		return dataSet;
	}

	/** The field's values in the peeked rows. */
	public Iterator<Object> peekingRowFieldIterator(String field) {
		int i = rowMeta.getFieldIndex(field);
		return peekingValues.stream().map(v -> v[i]).iterator();
	}

	public DataSetCreator getDataSetCreator() {
		return dataSetCreator;
	}

	public void setDataSetCreator(DataSetCreator dataSetCreator) {
		this.dataSetCreator = dataSetCreator;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		DataSet ds = getDataSet();
		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				return ds.hasNext();
			}

			@Override
			public Row _next() {
				return ds.next();
			}
		};
	}

	/** Made once per key field, so a kept peeking data set can be joined again. */
	@Override
	public HashTable toHashTable(String keyField) {
		return hashTables.computeIfAbsent(keyField, k -> getDataSet().toHashTable(k));
	}

	@Override
	public void realClose() {
		(dataSet != null ? dataSet : remaining).close();
	}
}
