/*
 * Keeps one row per language in a collection of dynamic objects and finds each row by the value of
 * its item type's "LocaleId" property. Reads and writes of a multilingual property go through
 * findByLocaleId, which scans the rows in order. Writing a non-blank value creates the row on
 * demand through getOrCreateItemByLocaleId, while writing a blank value only clears the property
 * on a row that already exists. Bulk assignment from an ILocaleString matches rows to map entries
 * through OrmUtils.sync, and removeEmpty then drops rows that have no non-blank values left. The
 * current-locale helpers take the locale id from Lang.get().
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

/**
 * 多语言数据行集合：每个数据行对应一种语言，通过区域标识属性定位。
 * 
 * 核心功能1 针对多语属性，满足key:value形式的读取关系
 * 
 * 核心功能2 针对多语对象，满足一个集合映射一个多语对象
 *
 */
@SdkPublic
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 5222216356341046508L;

	// 区域标识属性，用来定位对应语言的数据行
	private IDataEntityProperty _localeIdProperty;

	private static String Key_LocaleId = "LocaleId";

	/**
	 * Leaves the locale id property null; add(int, DynamicObject) resolves it later from the
	 * collection's item type.
	 */
	public LocaleDynamicObjectCollection() {
		super();
	}

	public LocaleDynamicObjectCollection(DynamicObjectType itemDt, Object parent) {
		super(itemDt, parent);
		// Resolved once here, so every later lookup reads the same property instead of searching
		// the type by name again.
		_localeIdProperty = itemDt.getProperty(Key_LocaleId);
	}

	/**
	 * 在指定的索引下标处添加数据行对象
	 *
	 * @param index
	 *            指定的索引下标
	 * @param item
	 *            数据行对象
	 * @exception IndexOutOfBoundsException
	 *                当索引下标小于0或者大于集合的长度时抛出此异常
	 */
	@KSMethod
	@Override
	public void add(int index, DynamicObject item) {
		super.add(index, item);
		// Covers collections built with the no-arg constructor, where the item type is only known
		// once rows are being added.
		if (_localeIdProperty == null) {
			_localeIdProperty = this.getDynamicObjectType().getProperty(Key_LocaleId);
		}
	}

	public IDataEntityProperty getLocaleIdProperty() {
		return _localeIdProperty;
	}

	public DynamicObject getOrCreateItemByLocaleId(String localeId) {
		RefObject<DynamicObject> row = new RefObject<>(null);
		// The first scan runs without the lock so that reading an existing language stays cheap.
		if (findByLocaleId(localeId, row)) {
			return row.argvalue;
		}
		synchronized (this) {
			// The scan is repeated under the lock so that two threads asking for the same missing
			// locale cannot both append a row for it.
			if (findByLocaleId(localeId, row)) {
				return row.argvalue;
			}

			// The new row only gets its locale id here; all other properties keep the defaults of
			// the item type until the caller sets them.
			row.argvalue = (DynamicObject) getDynamicObjectType().createInstance();
			_localeIdProperty.setValue(row.argvalue, localeId);
			this.add(row.argvalue);
		}
		return row.argvalue;
	}

	public boolean findByLocaleId(String localeId, RefObject<DynamicObject> obj) {
		int count = this.size();
		for (int i = 0; i < count; i++) {
			// argvalue is overwritten for every row examined, so when no row matches it still
			// holds the last row scanned; check the return value before using it. localeId must
			// not be null, because equals is called on it.
			obj.argvalue = this.get(i);
			if (localeId.equals(_localeIdProperty.getValueFast(obj.argvalue))) {
				return true;
			}
		}
		obj = null;
		return false;
	}

	public void setValue(IDataEntityProperty inLocalProperty, String localeId, Object newValue) {
		// newValue is cast to String, so this overload expects string values. A blank value never
		// creates a row: for example, setValue(p, "en_US", "") with no en_US row does nothing.
		if (StringUtils.isBlank((String) newValue)) {
			RefObject<DynamicObject> obj = new RefObject<>(null);
			if (findByLocaleId(localeId, obj)) {
				// The row is kept with the property set to null; removeEmpty or removeIfEmpty is
				// what drops it.
				inLocalProperty.setValue(obj.argvalue, null);
			}
		} else {
			// A non-blank value for a locale with no row first appends a new row carrying that
			// locale id.
			DynamicObject obj = getOrCreateItemByLocaleId(localeId);
			inLocalProperty.setValue(obj, newValue);
		}
	}

	public void setValue(DynamicProperty inLocalProperty, ILocaleString values) {
		IListSyncFunction<Map.Entry<String, String>, DynamicObject> syncFunction = new IListSyncFunction<Map.Entry<String, String>, DynamicObject>() {

			@Override
			public boolean equals(Map.Entry<String, String> s, DynamicObject t) {
				// Entries are matched to rows by comparing the map key with the row's locale id.
				return s.getKey().equals(_localeIdProperty.getValueFast(t));
			}

			@Override
			public void update(Map.Entry<String, String> s, DynamicObject t) {
				inLocalProperty.setValue(t, s.getValue());
			}

			@Override
			public DynamicObject create(Map.Entry<String, String> s) {
				// Blank entries with no matching row produce no row, so an empty translation never
				// adds a row.
				if (StringUtils.isBlank(s.getValue())) {
					return null;
				}
				DynamicObject row = (DynamicObject) getDynamicCollectionItemPropertyType().createInstance();
				_localeIdProperty.setValue(row, s.getKey());
				return row;
			}

			@Override
			public void add(List<DynamicObject> col, DynamicObject item) {
				col.add(item);
			}

			@Override
			public void remove(List<DynamicObject> col, DynamicObject t, int index) {
				// Rows whose locale is absent from the map are kept, but their value for this
				// property is reset; removeEmpty below decides whether the whole row goes.
				inLocalProperty.resetDTValue(t);
			}
		};

		List<Map.Entry<String, String>> entrys = new ArrayList<>(values.size());
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// The "GLang" entry is left out of the sync, so it never becomes a row.
			if ("GLang".equals(entry.getKey())) {
				continue;
			}

			entrys.add(entry);
		}
		OrmUtils.sync(entrys, this, syncFunction, true);

		// Runs after the sync so that rows left with only blank values, whether reset or updated
		// to blank, are removed.
		this.removeEmpty();
	}

	public void clearValue(IDataEntityProperty inLocalProperty) {
		// Each row keeps its locale id and is not removed; only this property becomes null.
		for (int i = this.size() - 1; i >= 0; i--) {
			DynamicObject obj = this.get(i);
			inLocalProperty.setValue(obj, null);
		}
	}

	public boolean removeIfEmpty(DynamicObject obj) {
		if (obj == null)
			throw new IllegalArgumentException("obj");

		DynamicObjectType dt = this.getDynamicCollectionItemPropertyType();
		// With no primary key on the item type, pkIndex falls back to the locale id ordinal, so
		// only the locale id is then skipped.
		int pkIndex = _localeIdProperty.getOrdinal();
		if (dt.getPrimaryKey() != null) {
			pkIndex = dt.getPrimaryKey().getOrdinal();
		}

		int localeIdIndex = _localeIdProperty.getOrdinal();
		for (IDataEntityProperty property : dt.getProperties()) {
			// Every property other than the key and the locale id is cast to String, so the row
			// type is expected to hold only string values besides those two. A single non-blank
			// value keeps the row.
			if (property.getOrdinal() != pkIndex && property.getOrdinal() != localeIdIndex
					&& !StringUtils.isBlank((String) property.getValueFast(obj))) {
				return false;
			}
		}

		// Reached only when every other property is blank.
		return this.remove(obj);
	}

	public void removeEmpty() {
		// Runs backwards so that removing a row does not shift rows that have not been checked
		// yet.
		for (int i = this.size() - 1; i >= 0; i--) {
			this.removeIfEmpty(this.get(i));
		}
	}

	public Object getValue(IDataEntityProperty inLocalProperty, String localeId) {
		RefObject<DynamicObject> refobj = new RefObject<>(null);
		if (findByLocaleId(localeId, refobj)) {
			return inLocalProperty.getValueFast(refobj.argvalue);
		}
		return null;
	}

	public Object getCurrentLocaleValue(IDataEntityProperty inLocalProperty) {
		// The current language comes from Lang.get() as its string form, the same key format the
		// rows store.
		String localeId = Lang.get().toString();
		return getValue(inLocalProperty, localeId);
	}

	public void setCurrentLocaleValue(IDataEntityProperty inLocalProperty, Object newValue) {
		String localeId = Lang.get().toString();
		setValue(inLocalProperty, localeId, newValue);
	}

	public static Object createLocaleValue(LocaleDynamicObjectCollection col, DynamicSimpleProperty inLocaleProperty) {
		// Builds an OrmLocaleValue over this collection and the given property.
		return new OrmLocaleValue(col, inLocaleProperty);
	}
}
