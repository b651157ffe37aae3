package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.impl.ORMOptimization;

/**
 * Loads all languages of the multi-language fields of parsed objects, one query per language
 * table and batch of ids, and hands each object its values and locale row ids.
 */
class BatchLocaleValueQuery {

	void batchQueryAndSet(List<DynamicObjectParser.SetLangHandler> handlers, DBRoute dbRoute, int top,
			ORMOptimization optimization) {
		// the handlers of one language field, by the field
		Map<IDataEntityProperty, List<DynamicObjectParser.SetLangHandler>> byField = new LinkedHashMap<>();
		for (DynamicObjectParser.SetLangHandler h : handlers) {
			// One query per field, since each field has its own column.
			byField.computeIfAbsent(h.getLangField().fieldItem.dp, k -> new ArrayList<>()).add(h);
		}
		// A page size below 1 is taken as 1 so the loop always advances. With a page size of 500,
		// 1200 handlers are queried as 500, 500 and 200.
		int batch = Math.max(1, optimization.getPageSize());
		for (Map.Entry<IDataEntityProperty, List<DynamicObjectParser.SetLangHandler>> e : byField.entrySet()) {
			List<DynamicObjectParser.SetLangHandler> hs = e.getValue();
			for (int from = 0; from < hs.size(); from += batch) {
				queryAndSet(e.getKey(), hs.subList(from, Math.min(hs.size(), from + batch)), dbRoute);
			}
		}
	}

	private void queryAndSet(IDataEntityProperty dp, List<DynamicObjectParser.SetLangHandler> hs, DBRoute dbRoute) {
		IDataEntityType dt = dp.getParent();
		String idColumn = dt.getPrimaryKey().getAlias();
		Object[] ids = new Object[hs.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = hs.get(i).getLangField().id;
		}
		// Columns are read by position: 1 id, 2 FPKID, 3 FLocaleId, 4 the value.
		SqlBuilder sql = new SqlBuilder().append("SELECT " + idColumn + ", FPKID, FLocaleId, " + dp.getAlias() + " FROM "
				+ dt.getAlias() + "_L WHERE").appendIn(idColumn, ids);
		// by id: the locale row ids and the values, each by locale id
		Map<String, Map<String, String>> pkIds = new HashMap<>();
		Map<String, LocaleString> values = new HashMap<>();
		DB.query(dbRoute, sql.getSQL(), sql.getParams(), rs -> {
			while (rs.next()) {
				// Ids are compared as strings so that database and handler id types match.
				String id = String.valueOf(rs.getObject(1));
				String localeId = rs.getString(3);
				pkIds.computeIfAbsent(id, k -> new HashMap<>()).put(localeId, rs.getString(2));
				values.computeIfAbsent(id, k -> new LocaleString()).setItem(localeId, rs.getString(4));
			}
			return null;
		});
		for (DynamicObjectParser.SetLangHandler h : hs) {
			String id = String.valueOf(h.getLangField().id);
			Map<String, String> pk = pkIds.get(id);
			LocaleString value = values.get(id);
			// A handler whose id has no rows gets an empty map and an empty LocaleString, never
			// null.
			h.setValue(pk == null ? new HashMap<>() : pk, value == null ? new LocaleString() : value);
		}
	}
}
