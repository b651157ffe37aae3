/*
 * Builds and navigates the tree of query items for one entity. Each item holds its entity type, a
 * map from lowercase property name to EntityItemProperty, child items for collections and expanded
 * base data references, and an optional locale item kept apart from the children. The static from
 * methods build the tree recursively, with EntityItemJoinProperty recording how each child links
 * to its parent. toEntityItemMap flattens the tree by full object name for EntityItemLazyLoader.
 * Property lookup falls back to the locale item, then to rebuilding a partial base data item with
 * its full type, then to a null column or a multi-basedata key, and otherwise throws.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

/**
 * 实体具有树型结构，一个子项可以拥有多个join的子项.<br/>
 * 一个子项只能有一个父<br/>
 * 根对象名为全小写.<br/>
 * 多基础资料属性只需按关联的子表处理<br/>
 *
 * @see QContext
 *
 */
public class EntityItem {

	/**
	 * 实体类型
	 */
	public IDataEntityType entityType;
	/**
	 * 是否为完全对象.
	 */
	private boolean withFullProperties = false;

	/**
	 * 属性放这里, key为小写属性名.<br/>
	 */
	private Map<String, EntityItemProperty> propertyMap;

	/**
	 * The localized sub-item; it shares this item's fullObjectName, is removed from subItems so
	 * the flattened map never holds it, and is searched second in property lookup.
	 */
	private EntityItem locale;

	/**
	 * 父Item
	 */
	EntityItem parentItem;

	/**
	 * Link from the parent; null for roots built by the short from overload, and getFkFieldName
	 * dereferences it.
	 */
	public EntityItemJoinProperty joinProperty;
	/**
	 * 代表子对象集合
	 */
	List<EntityItem> subItems;

	/**
	 * fullObjectName
	 */
	private String fullObjectName;

	/**
	 * Passed to every item built from the same root and to full-type rebuilds, so resolved types
	 * are reused across the tree.
	 */
	private Map<String, IDataEntityType> entityTypeCache;

	private ORMHint hint;

	private EntityItem() {

	}

	/**
	 * 从实体生成根实体item
	 * 
	 * @param entityType
	 *            原RootObject的类型
	 * @param objectName
	 *            根对象名称
	 * @param maxLevel
	 *            依赖对象的最大展开层次 1表示依赖对象只展开1层
	 * @param entityTypeCache
	 * @return 根实体item
	 */
	static EntityItem from(IDataEntityType entityType, String objectName, int maxLevel,
			Map<String, IDataEntityType> entityTypeCache, ORMHint hint) {
		// Root names are lowercased and start at level 1; with maxLevel 1, base data references
		// are kept as properties but not expanded into child items, while collections are always
		// expanded.
		return from(null, null, entityType, true, objectName.toLowerCase(), 1, maxLevel, entityTypeCache, hint);
	}

	/**
	 * @param parentItem
	 *            父实体
	 * @param joinProperty
	 *            父实体的join属性
	 * @param entityType
	 *            本项的实体类型
	 * @param withFullProperties
	 *            是否完全对象
	 * @param fullObjectName
	 * @param curLevel
	 * @param maxLevel
	 * @param entityTypeCache
	 * @return 生成的项
	 */
	static EntityItem from(EntityItem parentItem, EntityItemJoinProperty joinProperty, IDataEntityType entityType,
			boolean withFullProperties, String fullObjectName, int curLevel, int maxLevel, 
			Map<String, IDataEntityType> entityTypeCache, ORMHint hint) {
		EntityItem item = new EntityItem();
		item.fullObjectName = fullObjectName;
		item.entityType = entityType;
		item.withFullProperties = withFullProperties;
		item.parentItem = parentItem;
		item.joinProperty = joinProperty;
		item.propertyMap = new HashMap<>(16);
		item.subItems = new ArrayList<>();

		item.entityTypeCache = entityTypeCache;
		item.hint = hint;

		// The child registers itself with its parent here, so callers do not add the returned item
		// themselves.
		if (parentItem != null) {
			parentItem.subItems.add(item);
		}

		Map<String, EntityItemProperty> map = new HashMap<>();

		DataEntityPropertyCollection ps = entityType.getProperties();

		for (int i = 0, n = ps.size(); i < n; ++i) {
			IDataEntityProperty p = ps.get(i);
			String fullname;
			// Full names join with a dot, e.g. "bill" and property "billno" give "bill.billno"; an
			// empty object name gives the bare property name.
			if (fullObjectName.length() > 0) {
				fullname = new StringBuilder(fullObjectName.length() + 10).append(fullObjectName).append('.')
						.append(p.getName()).toString();
			} else {
				fullname = p.getName();
			}

			EntityItemProperty pi = new EntityItemProperty(item, p, entityTypeCache);

			if (p instanceof ICollectionProperty) {// 生成子集合参考。
				map.put(fullname, pi);

				ICollectionProperty cp = (ICollectionProperty) p;
				// 子集合的上级属性都是本join.
				EntityItemJoinProperty joinP = new EntityItemJoinProperty(item, p, entityTypeCache);
				IDataEntityType subEntityType = cp.getItemType();
				// A locale child reuses this item's own name, e.g. "bill" stays "bill", and is
				// moved from subItems into the locale field.
				if (p instanceof DynamicLocaleProperty) {
					String entryAliasName = fullObjectName;
					EntityItem locale = from(item, joinP, subEntityType, 
							false, entryAliasName, curLevel, maxLevel, entityTypeCache, hint);
					item.locale = locale;
					item.subItems.remove(locale);
				} else {
					// Entry children are named after the entry's item type rather than the
					// property, e.g. "bill" plus type "entry" gives "bill.entry".
					String entryAliasName;
					if (fullObjectName.length() > 0) {
						entryAliasName = new StringBuilder(fullObjectName.length() + 10).append(fullObjectName)
								.append('.').append(subEntityType.getName()).toString();
					} else {
						entryAliasName = subEntityType.getName();
					}
					// Collections pass curLevel unchanged, so entries nest to any depth regardless
					// of maxLevel.
					from(item, joinP, subEntityType, false, entryAliasName, curLevel, maxLevel,
							entityTypeCache, hint);
				}
			} else if (p instanceof IComplexProperty) {
				if (!ORMUtil.isDbIgnoreRefBaseData(p)) {
					map.put(fullname, pi);
					// Only references are limited by depth: from the root at level 1 with maxLevel
					// 2, a reference on the root is expanded at level 2 but references inside it
					// are not.
					if (curLevel < maxLevel) {
						IComplexProperty cp = (IComplexProperty) p;
						EntityItemJoinProperty joinP = new EntityItemJoinProperty(item, p, entityTypeCache);
						IDataEntityType type = ORMConfiguration.innerGetBaseDataEntityType(cp, entityTypeCache);
						// Reference children use the lowercased property name, e.g. "bill" plus
						// "Customer" gives "bill.customer".
						from(item, joinP, type, false, new StringBuilder(fullObjectName.length() + 10)
										.append(fullObjectName).append('.').append(cp.getName().toLowerCase()).toString(),
								curLevel + 1, maxLevel, entityTypeCache, hint);
					}
				}
			} else {
				if (!ORMUtil.isDbIgnore(p)) {
					map.put(fullname, pi);
				}
			}
		}

		// Re-keys by lowercase property name, which is the form getPropertyItem looks up.
		for (EntityItemProperty eip : map.values()) {
			item.propertyMap.put(eip.getPropertyName().toLowerCase(), eip);
		}

		// The synthetic property is keyed by the owner's lowercase primary key name and replaces
		// any property already under that key.
		if (ORMConfiguration.isMulBasedata(entityType)) {
			IDataEntityType mulbdMainEntityType = entityType.getParent();
			IDataEntityProperty pkProperty = mulbdMainEntityType.getPrimaryKey();
			// 本属性为单据上保存用于关联数组型基础资料的字段.
			DynamicSimpleProperty fakeProperty = new DynamicSimpleProperty(pkProperty.getName(), pkProperty.getPropertyType(),
					null);
			fakeProperty.setAlias(pkProperty.getAlias());
			item.propertyMap.put(pkProperty.getName().toLowerCase(),
					new EntityItemProperty(item, fakeProperty, entityTypeCache));
		}
		return item;
	}

	/**
	 * @return key为fullObjectName
	 */
	Map<String, EntityItem> toEntityItemMap() {
		// This item goes in first and existing keys are never overwritten, so for a duplicate name
		// this item wins over descendants and earlier children win over later ones; the locale
		// item is never included.
		Map<String, EntityItem> entityItemMap = new HashMap<>(5);
		entityItemMap.put(fullObjectName, this);
		for (EntityItem subItem : subItems) {
			Map<String, EntityItem> subMap = subItem.toEntityItemMap();
			for (Map.Entry<String, EntityItem> entry : subMap.entrySet()) {
				if (!entityItemMap.containsKey(entry.getKey())) {
					entityItemMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return entityItemMap;
	}

	/**
	 * Lowercases before lookup, e.g. "BillNo" finds the key "billno".
	 */
	public EntityItemProperty getPropertyItem(String propertyName) {
		return getPropertyItem(propertyName.toLowerCase(), false);
	}

	/**
	 * 获取属性
	 * 
	 * @param propertyName
	 *            propertyName已经为小写
	 * 
	 * @return 可能不存在指定属型(需要fullproperties)<br/>
	 *         不存在时，如果hint.isSelectNullIfNotExistsProperty返回空值<br/>
	 *         不存在时，如果是数组型基础资料，返回单据的pk值，其他情况会抛出NoSuchPropertyException。
	 * @see ORMHint#isSelectNullIfNotExistsProperty()
	 */
	private EntityItemProperty getPropertyItem(String propertyName, boolean isLocale) {
		EntityItemProperty ret = propertyMap.get(propertyName);
		if (ret != null) {
			return ret;
		}

		// The locale item is searched with isLocale true, so a miss there returns null instead of
		// throwing.
		if (locale != null) {
			ret = locale.getPropertyItem(propertyName, true);
			if (ret != null) {
				return ret;
			}
		}

		// 再次尝试查找完全属性
		if (!withFullProperties && ORMConfiguration.isBasedata(entityType)) {
			// replaceFullProperties sets withFullProperties first, so the retry through the public
			// overload cannot rebuild again; the retry also runs with isLocale false.
			replaceFullProperties();
			return getPropertyItem(propertyName);
		}

		// locale中不存在时返回null,由主项继续处理
		if (isLocale) {
			return null;
		}
		// When the hint asks for it, a miss yields a String column aliased "__NULL_FIELD" instead
		// of an error.
		if (hint.isSelectNullIfNotExistsProperty()) {
			// 选择空字段
			DynamicSimpleProperty property = new DynamicSimpleProperty(propertyName, String.class, null);
			property.setAlias("__NULL_FIELD");
			return new EntityItemProperty(this, property, null);
		}

		// For multi-basedata the result is a MultiSelectProperty named after the owner's primary
		// key alias, typed Long when this type's key is java.lang.Long and String otherwise.
		if (ORMConfiguration.isMulBasedata(entityType)) {
			String name = entityType.getParent().getPrimaryKey().getAlias();
			MultiSelectProperty property;
			if ("java.lang.Long".equalsIgnoreCase(entityType.getPrimaryKey().getPropertyType().getName())) {
				property = new MultiSelectProperty(name, Long.class, null, entityType.getParent());
			} else {
				property = new MultiSelectProperty(name, String.class, null, entityType.getParent());
			}
			property.setAlias(name);
			return new EntityItemProperty(this, property, null);
		}
		throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_0",
				"{0}属性不存在或未设置字段:{1}", fullObjectName, propertyName));
	}

	/**
	 * 将主类型替换为完全对象,并补充完全对象中的属性
	 */
	void replaceFullProperties() {
		// Set before rebuilding so lookups during and after the merge do not start another
		// rebuild.
		withFullProperties = true;
		entityType = ORMConfiguration.innerGetDataEntityType(entityType.getName(), entityTypeCache);
		// The full type is rebuilt one level deep under the same name; its locale and children are
		// adopted, and only properties missing here are merged in.
		EntityItem fullEI = from(entityType, fullObjectName, 1, entityTypeCache, hint);
		this.locale = fullEI.locale;
		this.subItems.addAll(fullEI.subItems);

		for (Map.Entry<String, EntityItemProperty> entry : fullEI.propertyMap.entrySet()) {
			if (!propertyMap.containsKey(entry.getKey())) {
				propertyMap.put(entry.getKey(), entry.getValue());
				// Adopted properties were created for the temporary tree, so they are repointed to
				// this item.
				entry.getValue().replaceFullPropertiesEntityItem(this);
			}
		}
	}

	/**
	 * 全对象名
	 */
	public String getFullObjectName() {
		return fullObjectName;
	}

	public EntityItem getParentEntityItem() {
		return parentItem;
	}

	/**
	 * Requires a non-root item, since joinProperty and parentItem are null on a root. A
	 * collection's own fk field name is used when set; otherwise the parent's primary key alias is
	 * used.
	 */
	public String getFkFieldName() {
		String fkFieldName = null;
		if (joinProperty.getParentJoinPropertyType() instanceof ICollectionProperty) {
			fkFieldName = ((ICollectionProperty) joinProperty.getParentJoinPropertyType()).getFkFieldName();
		}
		if (fkFieldName == null) {
			fkFieldName = parentItem.entityType.getPrimaryKey().getAlias();
		}
		return fkFieldName;
	}

	@Override
	public String toString() {
		return fullObjectName;
	}

}
