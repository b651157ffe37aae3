package kd.bos.orm;

import kd.bos.lang.Lang;
import kd.bos.orm.query.cache.CacheQueryObjects;

/**
 * Hints of one ORM instance for the queries it builds: join types per object path, the language
 * of multi-language fields, and how columns are typed and run.
 */
public class ORMHint {

	/**
	 * Join type of an object path; DEFAULT is a left join.
	 */
	public enum JoinHint {
		DEFAULT, INNER, LEFT
	}

	/**
	 * Starts as EMPTY rather than null, so callers get a usable object until something else is
	 * set.
	 */
	private CacheQueryObjects cacheQueryObjects = CacheQueryObjects.EMPTY;

	/**
	 * No table is configured for inner joins here.
	 */
	public static boolean isInnerJoinConfigured(String table) {
		// Static and independent of the table given.
		return false;
	}

	/**
	 * The hint for an object path without the root, e.g. "entryentity.customer": no path has one of its own, so DEFAULT.
	 */
	public JoinHint joinHint(String path) {
		// The path is ignored.
		return JoinHint.DEFAULT;
	}

	/**
	 * Returns the caller's default unchanged, so the caller decides the join.
	 */
	public JoinHint joinHint(String path, JoinHint defaultHint) {
		return defaultHint;
	}

	/**
	 * The language of multi-language fields: the current request's.
	 */
	public Lang getLang() {
		// Read on each call rather than kept, so the hint follows the request it is used in.
		return Lang.get();
	}

	/**
	 * Queries join the current transaction.
	 */
	public boolean isQueryAlone() {
		return false;
	}

	/**
	 * Result columns are typed by their properties.
	 */
	public boolean isConvertField() {
		return true;
	}

	/**
	 * A property the entity does not have fails the query.
	 */
	public boolean isSelectNullIfNotExistsProperty() {
		return false;
	}

	public CacheQueryObjects getCacheQueryObjects() {
		return cacheQueryObjects;
	}

	public void setCacheQueryObjects(CacheQueryObjects cacheQueryObjects) {
		this.cacheQueryObjects = cacheQueryObjects;
	}
}
