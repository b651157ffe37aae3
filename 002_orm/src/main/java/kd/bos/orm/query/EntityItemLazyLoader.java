/*
 * Loads query items on demand by full object name and caches every item of each built tree in one
 * map, which a loader can share with another context's loader. A name without a dot resolves to an
 * entity type and is built one level deep. A dotted name first loads its parent, then finds the
 * child among the parent's items or builds a base data reference child. A missing root type yields
 * null, and a missing property on an entry type throws.
 */
package kd.bos.orm.query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;

/**
 *
 * 按需加载实体项.<br/>
 *
 */
public class EntityItemLazyLoader {

	private final ORMHint hint;
	/**
	 * key为fullObjectName
	 */
	private final Map<String, EntityItem> entityItemMap;

	private final Map<String, IDataEntityType> entityTypeCache;

	/**
	 * allCtx不为空时共用其已加载的实体项
	 * 
	 */
	public EntityItemLazyLoader(ORMHint hint, QContext allCtx, Map<String, IDataEntityType> entityTypeCache) {
		this.hint = hint;
		// The map instance itself is shared, so items loaded through either loader are visible to
		// both.
		this.entityItemMap = allCtx == null ? new HashMap<>() : allCtx.entityItemLoader.entityItemMap;
		this.entityTypeCache = entityTypeCache;
	}

	/**
	 * 根加载通过此方法进行加载
	 * 
	 * @param entityType
	 * @param asObjectName
	 *            保证全小写
	 * @return 实体项
	 */
	public EntityItem load(IDataEntityType entityType, String asObjectName) {
		EntityItem ei = load(asObjectName);
		if (ei == null) {
			// Builds one level deep and registers every item of the new tree, so later lookups of
			// its entries hit the map.
			ei = EntityItem.from(entityType, asObjectName, 1, entityTypeCache, hint);
			entityItemMap.putAll(ei.toEntityItemMap());
		}
		return ei;
	}

	/**
	 * 按全对象名加载
	 * 
	 * @param fullObjectName
	 * @return 可能为null
	 */
	public EntityItem load(String fullObjectName) {
		EntityItem ei = entityItemMap.get(fullObjectName);
		if (ei == null) {
			// E.g. "bill.customer" splits into parent "bill" and property "customer"; a name
			// without a dot is a root.
			int p = fullObjectName.lastIndexOf('.');
			if (p == -1) {
				try {
					IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName,
							entityTypeCache);
					ei = EntityItem.from(entityType, fullObjectName, 1, entityTypeCache, hint);
					entityItemMap.putAll(ei.toEntityItemMap());
					return ei;
				} catch (EntityNotExistsException e) {
					return null;
				}
			}
			// 先加载父对象
			String parentFullObjectName = fullObjectName.substring(0, p);
			EntityItem parentEI = load(parentFullObjectName);
			if (parentEI == null) {
				return null;
			}
			// Loading the parent may already have registered this name along with the parent's
			// tree.
			ei = entityItemMap.get(fullObjectName);
			if (ei != null) {
				return ei;
			}
			String propertyName = fullObjectName.substring(p + 1);
			IDataEntityProperty property = parentEI.entityType.getProperties().get(propertyName);
			if (property == null) {
				if (ORMConfiguration.isEntryEntityType(parentEI.entityType)) {
					throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItemLazyLoader_0",
							"{0}属性不存在或未设置字段:{1}", parentFullObjectName, propertyName));
				}
				// 尝试再次加载
				parentEI.replaceFullProperties();
				property = parentEI.entityType.getProperties().get(propertyName);
			}
			if (!(property instanceof IComplexProperty)) {
				// Collection children were built together with the parent, so they are found by
				// name among its subItems.
				for (EntityItem subItem : parentEI.subItems) {
					if (subItem.getFullObjectName().equals(fullObjectName)) {
						ei = subItem;
						break;
					}
				}
			} else {
				IComplexProperty cp = (IComplexProperty) property;
				IDataEntityType entityType = ORMConfiguration.innerGetBaseDataEntityType(cp, entityTypeCache);
				// The new child starts at level 1 with a maximum of 1, so its own references are
				// not expanded; its join property is set after from, which only stores the null
				// passed here.
				ei = EntityItem.from(parentEI, null, entityType, false, fullObjectName, 1, 1, entityTypeCache, hint);
				ei.joinProperty = new EntityItemJoinProperty(parentEI, property, entityTypeCache);
				entityItemMap.putAll(ei.toEntityItemMap());
			}
		}
		return ei;
	}

}
