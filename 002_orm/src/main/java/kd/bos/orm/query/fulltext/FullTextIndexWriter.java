package kd.bos.orm.query.fulltext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the full-text index records, by name, in this process.
 */
public class FullTextIndexWriter {

	/**
	 * Shared by all writers and readers for the life of the process.
	 */
	static final Map<String, FullTextIndex> indexes = new ConcurrentHashMap<>();

	/**
	 * Saves the record, replacing one of the same name; err takes the reason of a failure.
	 */
	public boolean saveFullTextIndex(FullTextIndex index, StringBuilder err) {
		// Always succeeds; err is left untouched.
		indexes.put(index.getName(), index);
		return true;
	}
}
