/*
 * A live map view over one property of a per-locale collection. Reads, writes and removals go
 * straight to the collection. entrySet, and with it iteration, size and containsKey from
 * AbstractMap, works on a snapshot of the rows holding a value.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * 多语言集合上某个属性的多语言文本视图：按区域标识读写集合中对应语言行的该属性。
 */
public class OrmLocaleValue extends AbstractMap<String, String> implements ILocaleString, Serializable {

	private static final long serialVersionUID = 3021553460410934412L;
	/**
	 * Shared with the owning entity, so changes made through this view show up in the rows.
	 */
	private final LocaleDynamicObjectCollection col;
	private final DynamicSimpleProperty property;

	public OrmLocaleValue(LocaleDynamicObjectCollection col, DynamicSimpleProperty property) {
		this.col = col;
		this.property = property;
	}

	@Override
	public String getItem(String localeId) {
		return get(localeId);
	}

	@Override
	public String get(Object localeId) {
		// Values are turned into text. A missing locale or value gives null.
		Object v = col.getValue(property, (String) localeId);
		return v == null ? null : v.toString();
	}

	/**
	 * 写入对应语言行；空白值清除该行的属性值
	 */
	@Override
	public String put(String localeId, String value) {
		// Reads the old value before writing, since the write changes the row.
		String old = get(localeId);
		col.setValue(property, localeId, value);
		return old;
	}

	@Override
	public String remove(Object localeId) {
		// Removal is a write of null, so the locale row itself stays in the collection.
		return put((String) localeId, null);
	}

	/**
	 * 各语言行中有值的项（快照）
	 */
	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		// Keeps row order, so iteration follows the order of the locale rows.
		Map<String, String> map = new LinkedHashMap<>();
		for (DynamicObject row : col) {
			Object v = property.getValueFast(row);
			if (v != null) {
				// The key is the row's locale id, read through the collection's locale-id
				// property.
				map.put((String) col.getLocaleIdProperty().getValueFast(row), v.toString());
			}
		}
		return map.entrySet();
	}

	/**
	 * 当前语言的文本，回退规则同 LocaleString
	 */
	@Override
	public String toString() {
		// Copies the current values into a LocaleString and uses its text.
		return LocaleString.fromMap(this).toString();
	}
}
