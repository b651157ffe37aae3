/*
 * Copies an entity graph recursively. It walks the entity type's properties and recurses into
 * collection rows and complex values. Dynamic objects first get a shallow copy of their storage,
 * which is then patched per property. Other entities are filled through property setters. The two
 * constructor flags are fixed per instance and apply at every level, except that complex values
 * always keep their key.
 */
package kd.bos.dataentity.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 深复制数据实体：集合属性逐行复制，复杂属性的值也复制一份（保留其主键）。
 * <ul>
 * <li>onlyDbProperty：不复制数据库忽略属性的值</li>
 * <li>clearPrimaryKeyValue：清除实体及其分录行的主键，复制品视为新实体，全部属性为脏；
 * 否则复制装载标识、脏标记与主键快照</li>
 * </ul>
 * 动态实体的存储用 memberClone 复制，多语言值视图不保留，普通 LocaleValue 复制一份。
 */
public class CloneUtils {

	/**
	 * When true, properties marked isDbIgnore keep the fresh instance's value.
	 */
	private final boolean onlyDbProperty;
	private final boolean clearPrimaryKeyValue;

	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.onlyDbProperty = onlyDbProperty;
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	public Object clone(IDataEntityBase dataEntity) {
		// A null entity yields null without needing a type.
		return dataEntity == null ? null : clone(dataEntity.getDataEntityType(), dataEntity);
	}

	public Object clone(IDataEntityType dt, Object dataEntity) {
		return clone(dt, dataEntity, clearPrimaryKeyValue);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object clone(IDataEntityType dt, Object src, boolean clearPk) {
		if (src == null) {
			return null;
		}
		if (src instanceof IDataEntityBase) {
			// An entity's own type takes precedence over the type passed in, so a row of a derived
			// type is copied with all of its properties.
			dt = ((IDataEntityBase) src).getDataEntityType();
		}
		IDataStorage storage = null;
		Object dst = dt.createInstance();
		if (dst instanceof DynamicObject && src instanceof DynamicObject) {
			// The shallow copy starts out sharing every value with the source. The loop below
			// replaces what must not be shared.
			storage = ((DynamicObject) src).getDataStorage().memberClone();
			((DynamicObject) dst).setDataStorage(storage);
		}
		// Stays null when keys are kept, so "p == pk" can only skip the key when clearing.
		ISimpleProperty pk = clearPk ? dt.getPrimaryKey() : null;
		for (IDataEntityProperty p : dt.getProperties()) {
			boolean skip = (onlyDbProperty && p.isDbIgnore()) || p == pk; // 不复制：保持新建实例的值
			if (p instanceof ICollectionProperty) {
				if (storage != null) {
					// Drops the shared collection, so the getter on the copy builds its own empty
					// one.
					storage.setLocalValue(p, null); // 不与源共用集合，读取时重建
				}
				Object rows = skip ? null : p.getValueFast(src);
				// The target collection is read from the copy only after the source rows are known
				// to exist. A skipped or null collection leaves the copy's collection empty.
				Object target = rows == null ? null : p.getValueFast(dst);
				if (target instanceof Collection) {
					for (Object row : (Collection<?>) rows) {
						((Collection<Object>) target).add(clone(((ICollectionProperty) p).getItemType(), row, clearPk));
					}
				}
			} else if (skip) {
				if (storage != null) {
					storage.setLocalValue(p, null);
				}
			} else if (p instanceof IComplexProperty) {
				Object value = p.getValueFast(src);
				// Passes false, so a referenced object keeps its key even when clearPk is true;
				// only owned rows get new identities.
				setValue(dst, storage, p, clone(((IComplexProperty) p).getComplexType(), value, false));
			} else if (storage == null) {
				// A bean entity with no storage goes through the setter. setValue skips read-only
				// properties.
				setValue(dst, null, p, p.getValueFast(src));
			} else {
				// Simple values are already in the copied storage. Only a LocaleValue map is
				// replaced, because the copy would otherwise share a mutable map with the source.
				Object value = ((DynamicObject) src).getDataStorage().getLocalValue(p);
				if (value instanceof LocaleValue) {
					// Keeps the concrete kind, so a LocaleString copy stays a LocaleString.
					LocaleValue<Object> copy = value instanceof LocaleString ? (LocaleValue) new LocaleString() : new LocaleValue<>();
					copy.putAll((LocaleValue<Object>) value);
					storage.setLocalValue(p, copy);
				}
			}
		}
		if (src instanceof DataEntityBase && dst instanceof DataEntityBase) {
			DataEntityState from = ((DataEntityBase) src).getDataEntityState();
			DataEntityState to = ((DataEntityBase) dst).getDataEntityState();
			if (clearPk) {
				// A copy with cleared keys is treated as new, so every property is marked dirty
				// and will be saved.
				to.setDirty(true);
			} else {
				// Otherwise the copy inherits load state, dirty bits and key snapshots, so saving
				// it looks like saving the source.
				to.setFromDatabase(from.getFromDatabase());
				to.setDirtyFlags(from.getDirtyFlags());
				to.setPkSnapshotSet(from.getPkSnapshotSet());
			}
		}
		return dst;
	}

	/**
	 * Writes into storage when there is one, so no change event or dirty flag is raised for it.
	 */
	private static void setValue(Object dst, IDataStorage storage, IDataEntityProperty p, Object value) {
		if (storage != null) {
			storage.setLocalValue(p, value);
		} else if (!p.getReadOnly()) {
			p.setValueFast(dst, value);
		}
	}
}
