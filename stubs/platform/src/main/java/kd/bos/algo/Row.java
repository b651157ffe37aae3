// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): one row of a DataSet.
package kd.bos.algo;

public interface Row {

	int size();

	Object get(int index);

	/** By field name, ignoring case. */
	Object get(String field);

	Integer getInteger(int index);
}
