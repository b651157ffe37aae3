package kd.bos.orm.query.fulltext;

/**
 * Reads the full-text index records that FullTextIndexWriter keeps.
 */
public class FullTextIndexQuery {

	public boolean isFullTextIndexesExist() {
		// True once any record has been saved in this process.
		return !FullTextIndexWriter.indexes.isEmpty();
	}
}
