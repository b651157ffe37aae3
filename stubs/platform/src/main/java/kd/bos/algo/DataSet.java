// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a one-pass stream of rows with relational operations.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	interface Listener {
		void beforeClosed();
	}

	RowMeta getRowMeta();

	/** The data set itself: iterating it consumes it. */
	@Override
	Iterator<Row> iterator();

	@Override
	void close();

	boolean isEmpty();

	/** An independent copy of the rows not yet read; this data set can still be read from where it was. */
	DataSet copy();

	DataSet select(String... fields);

	DataSet select(boolean distinct, String[] fields);

	DataSet distinct();

	/** Each item is "field [asc|desc]"; null or blank items are skipped. */
	DataSet orderBy(String[] fields);

	DataSet union(DataSet other);

	/** Reads all rows into a table keyed by the field (the first row of a key wins; null keys are left out). */
	HashTable toHashTable(String keyField);

	HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean outer);

	void addListener(Listener listener);
}
