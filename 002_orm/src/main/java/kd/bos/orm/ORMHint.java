package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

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

	private final Map<String, JoinHint> joinHints = new HashMap<>();
	private Lang lang;
	private boolean queryAlone;
	private boolean convertField = true;
	private boolean selectNullIfNotExistsProperty;
	private CacheQueryObjects cacheQueryObjects = CacheQueryObjects.EMPTY;

	/**
	 * No table is configured for inner joins here.
	 */
	public static boolean isInnerJoinConfigured(String table) {
		return false;
	}

	/**
	 * The hint for an object path without the root, e.g. "entryentity.customer"; DEFAULT if none.
	 */
	public JoinHint joinHint(String path) {
		return joinHint(path, JoinHint.DEFAULT);
	}

	public JoinHint joinHint(String path, JoinHint defaultHint) {
		JoinHint hint = path == null ? null : joinHints.get(path.toLowerCase());
		return hint == null ? defaultHint : hint;
	}

	public void setJoinHint(String path, JoinHint hint) {
		joinHints.put(path.toLowerCase(), hint);
	}

	/**
	 * The language of multi-language fields; the current request's language unless set.
	 */
	public Lang getLang() {
		return lang == null ? Lang.get() : lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	/**
	 * True runs queries on their own connection, outside the current transaction.
	 */
	public boolean isQueryAlone() {
		return queryAlone;
	}

	public void setQueryAlone(boolean queryAlone) {
		this.queryAlone = queryAlone;
	}

	/**
	 * True types result columns by their properties; false leaves them untyped.
	 */
	public boolean isConvertField() {
		return convertField;
	}

	public void setConvertField(boolean convertField) {
		this.convertField = convertField;
	}

	/**
	 * True selects null for a property the entity does not have, instead of failing.
	 */
	public boolean isSelectNullIfNotExistsProperty() {
		return selectNullIfNotExistsProperty;
	}

	public void setSelectNullIfNotExistsProperty(boolean selectNullIfNotExistsProperty) {
		this.selectNullIfNotExistsProperty = selectNullIfNotExistsProperty;
	}

	public CacheQueryObjects getCacheQueryObjects() {
		return cacheQueryObjects;
	}

	public void setCacheQueryObjects(CacheQueryObjects cacheQueryObjects) {
		this.cacheQueryObjects = cacheQueryObjects == null ? CacheQueryObjects.EMPTY : cacheQueryObjects;
	}
}
