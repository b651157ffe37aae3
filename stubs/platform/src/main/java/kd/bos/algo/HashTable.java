// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): the keyed build side of a hash join.
package kd.bos.algo;

public interface HashTable {

	RowMeta getRowMeta();

	/** The row with this key, or null. */
	Row lookup(Object key);

	void close();

	boolean exceedMemory();

	String getKeyField();

	DataSet toDataSet();
}
