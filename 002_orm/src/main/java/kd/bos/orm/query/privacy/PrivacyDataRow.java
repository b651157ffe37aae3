/*
 * Wraps one result row so that reading a field returns its looked-up privacy value instead of the
 * stored one. The constructor first builds alias-to-column and alias-to-TempField maps from the
 * column map. It then regroups the flat value map, whose keys are a column name optionally
 * followed by "#$" and a language code, into per-column maps keyed by language. get(i) resolves
 * the field alias to a column and picks the current-language value, with a GLang fallback for
 * multi-language fields, or the single value otherwise. Whenever nothing usable is found it falls
 * back to the wrapped row.
 */
package kd.bos.orm.query.privacy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;

/**
 *
 * 私密字段值封装实体
 */
public class PrivacyDataRow extends AbstractRow {

	private static Log logger = LogFactory.getLog(PrivacyDataRow.class);

	private RowMeta rowMeta;
	private Row row;	               		         // 原行
	private Map<String, Map<String,Object>> convertValue = new HashMap<String, Map<String,Object>>();     // 私密字段值Map(key:数据库列名 value:key是多语言编码，值是字段对应多语言值(无多语言则key为空字符串))
	private Map<String, TempField> privacyPropertyToField;	               // 私密字段别名 - TempField
	private Map<String, String> privacyPropertyToColumn ;			       // 私密字段别名 - 数据库列名
	private Map<String, TempField> privacyColumnToField;					   // 私密数据库列名- Field

	/**
	 *  构建
	 * @param row
	 * @param rowMeta
	 * @param privacyColumnValue
	 * @param privacyColumnToField
	 */
	public PrivacyDataRow(Row row,RowMeta rowMeta,Map<String, Object> privacyColumnValue, Map<String, TempField> privacyColumnToField){
		// Created before convertField runs, because convertField fills it but returns early on an
		// empty column map, so in that case this map stays empty rather than null.
		this.privacyPropertyToField = new HashMap<String, TempField>();
		this.row = row;
		this.rowMeta = rowMeta;
		this.privacyColumnToField = privacyColumnToField;
		// Both conversions must finish before get(i) reads these maps; the two calls do not depend
		// on each other.
		convertField(privacyColumnToField);
		convertValue(privacyColumnValue);
	}

	/**
	 * Fills the array by calling get for each index, so privacy values replace stored ones; the
	 * length is the row meta's field count.
	 */
	public Object[] values() {
		int valueSize = this.rowMeta.getFieldCount();
		Object[] rowValues = new Object[valueSize];
		for (int i = 0; i < valueSize; ++i) {
			rowValues[i] = this.get(i);
		}
		return rowValues;
	}

	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	@Override
	public int size() {
		return this.rowMeta.getFieldCount();
	}

	/**
	 * 返回私密字段解密后的值，无解密值时返回原行的值
	 * @param i
	 * @return
	 */
	@Override
	public Object get(int i) {
		// 解析后的私密值为空跳过
		if (convertValue == null || convertValue.isEmpty() ) {
			// No privacy value was collected for any column of this row, so every index reads
			// straight from the wrapped row.
			return row.get(i);
		}
		Field field = rowMeta.getField(i);
		// A field whose alias is not a privacy alias gets a null column and falls through to the
		// wrapped row.
		String column = privacyPropertyToColumn.get(field.getAlias());
		if(!StringUtils.isEmpty(column)) {
			TempField tempField =  privacyPropertyToField.get(field.getAlias());
			Map<String, Object> valueMap = convertValue.get(column);
			if (valueMap != null && !valueMap.isEmpty()) {
				//字段是多语言字段，需根据当前语言获取多语言值
				if (tempField.isMultiLang()) {
					return handleMultiLangFieldValue(tempField,valueMap,row,field,i);
				} else {
					// Takes the first entry of the map; for an input key without "#$" that is the
					// value stored under the empty string.
					Object value = valueMap.entrySet().iterator().next().getValue();
					// A null value, or one whose String.valueOf is empty, counts as missing; for
					// example, a decoded empty string returns the stored value instead.
					if (value ==null || StringUtils.isEmpty(String.valueOf(value))) {
						logger.warn("the decode value of privacy field 【"+field.getAlias()+"】 is null");
						return row.get(i);
					}
					return value;
				}
			} else {
				logger.warn("the decode value of privacy field 【"+field.getAlias()+"】 is null");
			}
		}
		return row.get(i);
	}

	/**
	 * 处理多语言字段值：
	 * 1、当前语言的值不为空，返回该值；
	 * 2、GLang字段取GLang的值；
	 * 3、都取不到时返回原行的值。
	 * @param tempField
	 * @param valueMap
	 * @param row
	 * @param field
	 * @param i
	 * @return
	 */
	private Object handleMultiLangFieldValue(TempField tempField,Map<String, Object> valueMap,Row row, Field field, int i) {
		//当前语言
		String language = Lang.get().toString();
		// Looks up the entry whose key equals the current language code as Lang renders it, e.g.
		// the "zh_CN" part of an input key "name#$zh_CN".
		Object value = valueMap.get(language);
		//1.当前语言的值不为空，返回该值
		if (value != null && !StringUtils.isEmpty(String.valueOf(value))) {
			return value;
		}
		//2.非GLang字段返回原行的值
		if (!tempField.isGLproperty()) {
			logger.warn("the decode "+language+" value of privacy field 【"+field.getAlias()+"】 is null");
		    return row.get(i);
		} else {
			// A GLang field may also carry a value under the literal key "GLang", which is tried
			// only after the current language misses.
			value = valueMap.get("GLang");
			//3.GLang字段获取GLang的值
			if (value != null && !StringUtils.isEmpty(String.valueOf(value))) {
			    return value;
		    }
		    logger.warn("the decode glang value of privacy field 【" + field.getAlias() + "】 is null");
			return row.get(i);
		}
	}


	/**
	 * 建立私密字段别名到数据库列名及字段的映射
	 * @param privacyColumnToField
	 */
	private void convertField(Map<String, TempField> privacyColumnToField){
		if (privacyColumnToField == null || privacyColumnToField.isEmpty()) {
			return;
		}
		// Holds one entry per privacy column, keyed by the field alias of its TempField.
		privacyPropertyToColumn = new HashMap<String,String>(16);
		Iterator<Map.Entry<String, TempField>> iterator = privacyColumnToField.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, TempField> next = iterator.next();
			String column = next.getKey();
			TempField tempField = next.getValue();
			// If two columns share an alias, the later one in iteration order overwrites the
			// earlier one in both maps.
			String alias = tempField.getFiled().getAlias();
			privacyPropertyToColumn.put(alias, column);
			privacyPropertyToField.put(alias, tempField);

		}
	}

	/**
	 * 将解析返回的数据转换为convertValue对象
	 * @param privacyColumnValue 解析返回的数据
	 * convertValue(Map<String, Map<String,Object>>)中，
	 * key为数据库列名（"#$"之前的部分），
	 * value此字段的多语言值Map
	 * ，其中：
	 * ( key 是多语言编码，
	 *   value是字段对应多语言值(无多语言则key为空字符串) )
	 */
	private void convertValue(Map<String, Object> privacyColumnValue) {
		Iterator<Map.Entry<String, Object>> iterator = privacyColumnValue.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			String filedMultiLang = next.getKey(); // nameGLang#$zh_CN nameGlang
			// Splits on the literal "#$", with the $ escaped for the regex; "name#$zh_CN" gives
			// ["name","zh_CN"], while "name" gives ["name"].
			String[] filedLang = filedMultiLang.split("#\\$");
			// Several language entries of one column share one inner map, so it is created once
			// and then reused.
			Map<String,Object> valueMap = convertValue.get(filedLang[0]);
			if (valueMap == null) {
				valueMap = new HashMap<>();
				convertValue.put(filedLang[0],valueMap);
			}
			if (filedLang.length <= 1) {
				// A key without a language part is stored under the empty string, and get(i) later
				// reads it as the first entry.
				valueMap.put("", next.getValue());
			} else {
				valueMap.put(filedLang[1],next.getValue());
			}
		}
	}
}
