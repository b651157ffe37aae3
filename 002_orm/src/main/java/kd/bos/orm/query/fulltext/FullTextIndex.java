package kd.bos.orm.query.fulltext;

import java.util.Date;

/**
 * A full-text index record: its name, the fields it covers and when it was synchronised.
 */
public class FullTextIndex {

	/**
	 * The key under which FullTextIndexWriter stores the record. fields and syncTime are only
	 * stored.
	 */
	private final String name;
	private final String fields;
	private Date syncTime;

	public FullTextIndex(String name, String fields) {
		this.name = name;
		this.fields = fields;
	}

	String getName() {
		return name;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}
}
