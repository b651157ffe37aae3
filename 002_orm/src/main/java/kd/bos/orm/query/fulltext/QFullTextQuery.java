package kd.bos.orm.query.fulltext;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/**
 * Full-text lookups of the ORM: through the full-text engine (ft()), or in the database by LIKE
 * (db(...)), which find the ids of the rows whose field contains a value.
 */
public class QFullTextQuery {

	private final Map<String, IDataEntityType> entityTypeCache;

	private QFullTextQuery(Map<String, IDataEntityType> entityTypeCache) {
		this.entityTypeCache = entityTypeCache;
	}

	public static QFullTextQuery db(Map<String, IDataEntityType> entityTypeCache) {
		return new QFullTextQuery(entityTypeCache);
	}

	public static FullTextQuery ft() {
		return FullTextFactory.getFullTextQuery();
	}

	/**
	 * On when the search server is configured (elasticsearch.server.quicksearch, whose enable
	 * property defaults to true) and ft.enable is not false.
	 */
	public static boolean isFullTextEnable() {
		String config = ConfigurationUtil.getString("elasticsearch.server.quicksearch", null);
		// Off for a blank server setting, or when ft.enable is anything but exactly "true".
		if (config == null || config.isEmpty() || !"true".equals(ConfigurationUtil.getString("ft.enable", "true"))) {
			return false;
		}
		Properties prop = new Properties();
		try {
			// The setting is read as properties text, e.g. "enable=false". Text that cannot be
			// read counts as off.
			prop.load(new StringReader(config));
		} catch (IOException e) {
			return false;
		}
		// Anything but "true", ignoring case, is false.
		return Boolean.parseBoolean(prop.getProperty("enable", "true"));
	}

	/**
	 * The values of the property in the rows with the primary keys, in key order.
	 */
	public Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks) {
		// No keys means no query and an empty result.
		if (pks == null || pks.length == 0) {
			return new Object[0];
		}
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		String pk = dt.getPrimaryKey().getAlias();
		SqlBuilder sql = new SqlBuilder().append("SELECT " + pk + ", " + dt.getProperties().get(propertyName).getAlias()
				+ " FROM " + dt.getAlias() + " WHERE").appendIn(pk, pks);
		Map<String, Object> values = DB.query(new DBRoute(dt.getDBRouteKey()), sql.getSQL(), sql.getParams(), rs -> {
			Map<String, Object> m = new HashMap<>();
			while (rs.next()) {
				// Keys are kept as strings so that database and caller id types match.
				m.put(String.valueOf(rs.getObject(1)), rs.getObject(2));
			}
			return m;
		});
		List<Object> ret = new ArrayList<>(pks.length);
		for (Object id : pks) {
			String key = String.valueOf(id);
			// Keys without a row are skipped, so the result can be shorter than pks and positions
			// need not line up. A repeated key repeats its value.
			if (values.containsKey(key)) {
				ret.add(values.get(key));
			}
		}
		return ret.toArray();
	}

	/**
	 * The ids of the rows whose multi-language property contains a value in the language. With
	 * multiValue, a value's blank-separated words must all be contained.
	 */
	public Object[] queryLang(IDataEntityType dt, String property, Lang lang, String[] values, boolean multiValue,
			boolean unused, QFilter matchFilter) {
		// Searches the multi-language table, limited to the one locale.
		return query(dt, dt.getAlias() + "_L", property, lang, values, multiValue);
	}

	public Object[] queryNormal(IDataEntityType dt, String property, String[] values, boolean multiValue,
			boolean unused, QFilter matchFilter) {
		return query(dt, dt.getAlias(), property, null, values, multiValue);
	}

	private Object[] query(IDataEntityType dt, String table, String property, Lang lang, String[] values,
			boolean multiValue) {
		String pk = dt.getPrimaryKey().getAlias();
		String column = dt.getProperties().get(property).getAlias();
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ").append(pk).append(" FROM ").append(table).append(" WHERE ");
		if (lang != null) {
			// The locale is compared with Lang.toString().
			sql.append("FLocaleId = ? AND ");
			params.add(lang.toString());
		}
		sql.append('(');
		for (int i = 0; i < values.length; i++) {
			// Without multiValue, each value is one word. Values {"x", "y"} give "((col LIKE ?) OR
			// (col LIKE ?))"; with multiValue, "a b" gives "(col LIKE ? AND col LIKE ?)".
			String[] words = multiValue ? QMatches.splitMultiValue(values[i]) : new String[] { values[i] };
			sql.append(i == 0 ? "(" : " OR (");
			for (int j = 0; j < words.length; j++) {
				sql.append(j == 0 ? "" : " AND ").append(column).append(" LIKE ?");
				// Wrapped in % so the column only has to contain the word.
				params.add('%' + words[j] + '%');
			}
			sql.append(')');
		}
		// With no values the condition is "(1!=1)": nothing matches, and the SQL stays valid
		// instead of ending in "()".
		sql.append(values.length == 0 ? "1!=1)" : ")");
		Set<Object> ids = DB.query(new DBRoute(dt.getDBRouteKey()), sql.toString(), params.toArray(), rs -> {
			// Duplicate ids are dropped, e.g. one id found through several matching rows; the
			// first-seen order is kept.
			Set<Object> s = new LinkedHashSet<>();
			while (rs.next()) {
				s.add(rs.getObject(1));
			}
			return s;
		});
		return ids.toArray();
	}
}
