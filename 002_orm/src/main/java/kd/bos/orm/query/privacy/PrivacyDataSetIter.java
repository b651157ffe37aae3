/*
 * Streams rows from an inner iterator and replaces each with a PrivacyDataRow that carries
 * looked-up privacy values, doing the lookup per batch rather than per row. cacheData pulls up to
 * cacheSize rows and collects each table's key values into one DBIdQueryModel per table.
 * getValueOfPrivacyField then queries each table once, merges the results by key and wraps every
 * buffered row. _hasNext and _next consume the wrapped rows through cacheRowIter and refill it
 * when it runs out. With no privacy field info, rows pass straight through.
 */
package kd.bos.orm.query.privacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 *
 * 私密字段解密DataSetIter (按批次(cacheSize条)一次性查询私密字段值，而非逐行进行)
 */
public class PrivacyDataSetIter extends InnerRowIterator {

	private static Log logger = LogFactory.getLog(PrivacyDataSetIter.class);

	private Iterator<Row> iter;
	private List<Row> cacheRow = new ArrayList<Row>();    // 待解密的原始行缓存列表
	private List<Row> cacheRow1 = new ArrayList<Row>();    // 已经解密后的缓存列表
	private Iterator<Row> cacheRowIter;

	private Map<String, PrivacyFieldInfo> privacyFieldMap;

	/**
	 * Union of the plain and multi-language column maps of all tables, passed whole to each
	 * PrivacyDataRow; a column name found in two tables keeps the later table's entry.
	 */
	private Map<String, TempField> privacyColumnToField = new HashMap<String, TempField>();

	private String pkAlias; // 主表id列名

	/**
	 * Read from the system property orm.opt.privacy.batchSize, 5000 rows by default; a value of 0
	 * or less still lets one row per batch through, because the check comes after the row is
	 * added.
	 */
	private int cacheSize = Integer.getInteger("orm.opt.privacy.batchSize", 5000);

	private DBRoute dbRoute;

	private String tableName;

	private RowMeta rowMeta;

	/**
	 *
	 * @param iter           原行信息
	 * @param privacyFieldMap 按表名分组的私密字段信息
	 * @param pkAlias        主表id
	 * @param dbRoute        库路由
	 * @param tableName      主表名称
	 * @param rowMeta        原rowMeta，并不进行修改
	 */
	public PrivacyDataSetIter(Iterator<Row> iter,
			Map<String, PrivacyFieldInfo> privacyFieldMap,
			String pkAlias, DBRoute dbRoute,
			String tableName,RowMeta rowMeta) {
		this.iter = iter;
		this.privacyFieldMap = privacyFieldMap;
		this.pkAlias = pkAlias;
		this.dbRoute = dbRoute;
		this.tableName = tableName;
		this.rowMeta = rowMeta;
		Iterator<PrivacyFieldInfo> iterator = privacyFieldMap.values().iterator();
		while (iterator.hasNext()) {
			PrivacyFieldInfo next = iterator.next();

			Map<String, TempField> columnToField = next.getColumnToField();
			if (columnToField != null && !columnToField.isEmpty()) {
				//非多语言字段
				privacyColumnToField.putAll(columnToField);
			}
			Map<String, TempField> multiLangColumnToField = next.getMultiLangColumnToField();
			//多语言字段
			if (multiLangColumnToField != null && !multiLangColumnToField.isEmpty()) {
				privacyColumnToField.putAll(multiLangColumnToField);
			}
		}
	}

	/**
	 * 判断是否有下一行
	 * 
	 * @return
	 */
	public boolean _hasNext() {
		if (privacyFieldMap == null || privacyFieldMap.isEmpty()) {
			return this.iter.hasNext();
		}
		// An empty result list means no batch is loaded, so one is loaded here; since iter had a
		// row, the batch holds at least one wrapped row.
		if (CollectionUtils.isEmpty(cacheRow1)) {
			if (!this.iter.hasNext()) {
				return false;
			}
			// 从流(iter)中取出最多cacheSize条数据，封装为解密后的数据列表
			this.cacheData();
			return true;
		} else {
			// When the batch is used up, a new list is started and the next batch is read; if the
			// source is exhausted, cacheData builds nothing and keeps the old finished iterator,
			// so this returns false.
			boolean b = cacheRowIter.hasNext();
			if (!b) {
				cacheRow1 = new ArrayList<>();
				cacheData();
				b = cacheRowIter.hasNext();
			}
			return b;
		}
	}

	public Row _next() {
		if (privacyFieldMap == null || privacyFieldMap.isEmpty()) {
			return this.iter.next();
		}
		// Needs _hasNext to have been called first, since cacheRowIter is only set by cacheData.
		if (cacheRowIter.hasNext()) {
			return cacheRowIter.next();
		} else {
			cacheRow1 = new ArrayList<>();
			cacheData();
			if (cacheRowIter.hasNext()) {
				return cacheRowIter.next();
			} else {
				// Null only when the source is exhausted and no new batch could be built.
				return null;
			}
		}
	}

	/**
	 * 从流(iter)中取出最多cacheSize条数据，按表收集主键后查询私密字段值并封装
	 */
	private void cacheData() {
		int count = 0;
		// 查询模型Map（key为表名，值为该表的DBIdQueryModel）
		Map<String, DBIdQueryModel> queryModel = new HashMap<>();
		Set<Map.Entry<String, PrivacyFieldInfo>> entries = privacyFieldMap.entrySet();
		while (this.iter.hasNext()) {
			Row row = this.iter.next();
			row = RowUtil.persist(row);
			// 按表收集主键值
			Iterator<Map.Entry<String, PrivacyFieldInfo>> iterator = entries.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, PrivacyFieldInfo> next = iterator.next();
				String tableName = next.getKey();
				PrivacyFieldInfo fieldInfo = next.getValue();
				// The first row seen for a table creates its model with table name, current locale
				// and column sets; later rows only append their key value, so one model per table
				// holds every key of the batch.
				DBIdQueryModel dbIdQueryModel = queryModel.get(tableName);
				if (dbIdQueryModel == null) {
					dbIdQueryModel = new DBIdQueryModel();
					dbIdQueryModel.setTableName(tableName);
					dbIdQueryModel.setLocaleId(Lang.get().toString());
					Map<String, TempField> columnToField = fieldInfo.getColumnToField();
					if (columnToField != null && !columnToField.isEmpty()) {
						dbIdQueryModel.setFields(columnToField.keySet());
					}
					Map<String, TempField> multiLangColumnToField = fieldInfo.getMultiLangColumnToField();
					if (multiLangColumnToField != null && !multiLangColumnToField.isEmpty()) {
						dbIdQueryModel.setMultiField(multiLangColumnToField.keySet());
					}
					List<Object> ids = new ArrayList<>();
					// The key is read from the column named by that table's own pkAlias, not from
					// this iterator's pkAlias field.
					ids.add(row.get(fieldInfo.getPkAlias()));
					dbIdQueryModel.setIds(ids);
				} else {
					dbIdQueryModel.getIds().add(row.get(fieldInfo.getPkAlias()));
				}
				queryModel.put(tableName, dbIdQueryModel);
			}
			cacheRow.add(row);
			count++;
			// count covers this batch only; e.g. with the default 5000, a source of 12000 rows is
			// read as 5000, 5000 and 2000.
			if (count >= cacheSize) { // 每次最多从流获取cacheSize条数据
				break;
			}
		}

		// Callers reach here only with a non-empty privacyFieldMap, so queryModel is empty only
		// when no row was read, and cacheRowIter is then left as it was.
		if (queryModel != null && !queryModel.isEmpty()) {
			getValueOfPrivacyField(queryModel);
			cacheRowIter = cacheRow1.iterator();
		}
	}

	/**
	 * 按查询模型获取私密字段值，并封装为解密后的行
	 * 
	 * @param queryModel
	 */
	private void getValueOfPrivacyField(Map<String, DBIdQueryModel> queryModel) {

		// Merged lookup results keyed by the key value as a String; values from different tables
		// for the same key land in one inner map.
		Map<String, Map<String, Object>> values = new HashMap<>();
		try {
			Iterator<Map.Entry<String, DBIdQueryModel>> iterator1 = queryModel.entrySet().iterator();
			while (iterator1.hasNext()) {
				DBIdQueryModel value = iterator1.next().getValue();
				// 按库路由查询私密字段值
				Map<String, Map<String, Object>> values1 =
						PrivacyDataQuery.getValues(dbRoute, value.getTableName(), value.getIds(), value.getFields(), value.getMultiField());
				if (values1 == null || values1.isEmpty()) {
					continue;
				}
				Iterator<Map.Entry<String, Map<String, Object>>> iterator = values1.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Map<String, Object>> next = iterator.next();
					String key = next.getKey();    // 主键ID值
					Map<String, Object> newValue = next.getValue();
					// When two tables return the same key, their column maps are merged, and a
					// later table overwrites any column of the same name.
					Map<String, Object> originValues = values.get(key);
					if (originValues != null) {
						originValues.putAll(newValue);
					} else {
						values.put(key, newValue);
					}
				}
			}

			Iterator<Row> iterator2 = cacheRow.iterator();
			while (iterator2.hasNext()) {
				Row value = iterator2.next();
				// 按各表主键收集本行的私密字段值
				Iterator<Map.Entry<String, PrivacyFieldInfo>> iterator = privacyFieldMap.entrySet().iterator();
				Map<String, Object> privacyFieldValue = new HashMap<>();
				while (iterator.hasNext()) {
					PrivacyFieldInfo fieldInfo = iterator.next().getValue();
					String pkAlias = fieldInfo.getPkAlias();
					// String.valueOf matches the String keys of values; a null key becomes the
					// text "null".
					String pk = String.valueOf(value.get(pkAlias));
					Map<String, Object> privacyFieldValuetemp;
					if (values != null && !values.isEmpty()) {
						privacyFieldValuetemp = values.get(pk);
					} else {
						continue;
					}
					if (privacyFieldValuetemp == null || privacyFieldValuetemp.isEmpty()) {
						continue;
					}
					privacyFieldValue.putAll(privacyFieldValuetemp);
				}
				// 将值设置回去
				PrivacyDataRow privacyRow = new PrivacyDataRow(value, rowMeta,privacyFieldValue,privacyColumnToField);
				cacheRow1.add(privacyRow);
			}
			// The buffer is emptied so the next batch starts fresh; cacheRow1 is replaced by the
			// callers instead.
			cacheRow.clear();
		} catch (Exception e) {
			// Any failure, including one from the lookup, is rethrown unchecked with its cause
			// kept, and it leaves cacheRow uncleared.
			throw new RuntimeException("get the value of the privacy field error", e);
		}
	}
}
