/*
 * Plans the table joins and tracks the selected fields for one ORM query rooted at one entity. The
 * constructor resolves the main EntityItem, or borrows it from allCtx, and then passes each user
 * select field to putField. putField finds the field's entity item and adds entry, basedata,
 * multi-language and table-group extension joins to joinTableList, with joinAliasSet preventing
 * duplicates. It also files the field in selectFieldMap or performJoinFieldMap. Group-by,
 * order-by, expression and filter properties take the same route through performJoin and
 * putPerformJoinField, and getSimpleEntityAlias hands out short table aliases from a map that
 * callers may share.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.JoinTableTypeEnum;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public final class QContext {
	// static fields
	private static boolean ignoreNoneSelectObject;

	/**
	 * Gates only addJoinLang and addJoinExtend, which switch to INNER when the same item was
	 * registered under the lang or table-group key; addJoin ignores this flag.
	 */
	private static boolean ENABLE_INNERJOIN;

	static {
		// Starts true, then observeBoolean installs a listener that overwrites the static field on
		// configuration change, so the value is process-wide and can differ between queries.
		ignoreNoneSelectObject = true;
		ConfigurationUtil.observeBoolean("orm.ignoreNoneSelectObject", ignoreNoneSelectObject,
				v -> ignoreNoneSelectObject = v);

		ENABLE_INNERJOIN = true;
		ConfigurationUtil.observeBoolean("orm.opt.innerjoin.enable", ENABLE_INNERJOIN,
				v -> ENABLE_INNERJOIN = v);
	}

	// property fields
	private final Map<String, IDataEntityType> entityTypeCache;

	/**
	 * addJoin stores the fullObjectName exactly as given, while addJoinLang and addJoinExtend
	 * store lower-cased aliases.
	 */
	private final Set<String> joinAliasSet = new HashSet<>(5);

	/**
	 * The order matters: addJoin puts the parent's primary key and any extension join before
	 * adding its own entry, so a parent join always precedes the joins that refer to it.
	 */
	private final List<JoinTableInfo> joinTableList = new ArrayList<>(5);

	/**
	 * Keyed by lower-cased entity alias; its current size decides the next short alias handed out,
	 * so every context sharing the map draws from one sequence.
	 */
	private final Map<String, String> simpleEntityAliasMap;

	private final Set<String> currentSelectObjectSet = new HashSet<>();

	/**
	 * Holds one list per fullObjectName; addField2map also creates empty lists for ancestor paths,
	 * but never for entry entity types.
	 */
	private final Map<String, List<PropertyField>> selectFieldMap = new HashMap<>();

	/**
	 * Holds fields that filters, order-by, group-by and expressions need joined;
	 * putPerformJoinField searches it before adding a field again.
	 */
	private final Map<String, List<PropertyField>> performJoinFieldMap = new HashMap<>();

	final EntityItemLazyLoader entityItemLoader;

	private final String objectFullName;

	private final EntityItem entityItem;

	private final ORMHint ormHint;

	private final Distinctable distinctable;

	/**
	 * When true, an unknown non-expression property is logged, MergeDBBeacon is marked and
	 * putField returns null; otherwise putField throws.
	 */
	private boolean silenceHandleAllFilterAndOrderAndGroupBy;

	private PropertyField[] userSelectFields;

	private boolean allAndQFilter;

	// 需要 inner join 的实体项；多语表和扩展表按路径（fullObjectName 加后缀）作键防重。
	private final Set<EntityItem> innerJoinFilterEntityItemSet;

	/**
	 * Keys are lower-case fullObjectNames, or those names with "_L" or "_" plus a table group
	 * appended for lang and extension tables.
	 */
	private final Map<String, EntityItem> innerJoinFilterEntityItemMap;

	// constructors
	public QContext(IDataEntityType entityType, String objectFullName,
			PropertyField[] fields, Map<String, IDataEntityType> entityTypeCache,
			ORMHint ormHint, Distinctable distinctable,
			boolean silenceHandleAllFilterAndOrderAndGroupBy,
			Map<String, String> simpleEntityAliasMap, QContext allCtx) {

		this.entityTypeCache = entityTypeCache;
		this.objectFullName = objectFullName;
		this.ormHint = ormHint;
		this.distinctable = distinctable;
		this.simpleEntityAliasMap = simpleEntityAliasMap;
		// Called before any replacement map is set, so the root object takes the first free short
		// alias, which is "A" when the map starts empty.
		getSimpleEntityAlias(objectFullName);

	    entityItemLoader = new EntityItemLazyLoader(ormHint, allCtx, entityTypeCache);
		
		// Without allCtx this is a root context with fresh inner-join registries; with one, the
		// main item and both registries are shared, so registrations made through either context
		// are seen by the other.
		if (allCtx == null) {
			this.entityItem = entityItemLoader.load(entityType, objectFullName);
			
			this.innerJoinFilterEntityItemSet = new HashSet<>();
			this.innerJoinFilterEntityItemMap = new HashMap<>();
		}
		else {
			this.entityItem = allCtx.entityItem;
			
			this.innerJoinFilterEntityItemSet = allCtx.innerJoinFilterEntityItemSet;
			this.innerJoinFilterEntityItemMap = allCtx.innerJoinFilterEntityItemMap;
		}

		// Creates the root's list in selectFieldMap; with ignoreNoneSelectObject true, the null
		// field keeps the root out of currentSelectObjectSet here.
		addField2map(objectFullName, null, selectFieldMap, true);

		// Strict mode is forced while user fields are added, so an unknown select property always
		// throws; the caller's setting applies only to later calls.
		this.silenceHandleAllFilterAndOrderAndGroupBy = false;

		this.userSelectFields = fields;
		for (int i = 0, n = fields.length; i < n; i++) {
			PropertyField field = fields[i];
			putField(field, true, false);
		}
		this.silenceHandleAllFilterAndOrderAndGroupBy = silenceHandleAllFilterAndOrderAndGroupBy;
	}

	/**
	 * Gives a context for another entity with no select fields, its own alias map and its own
	 * inner-join registries, sharing only the type cache, hint and distinctable.
	 */
	public QContext tempOf(IDataEntityType entityType, String objectFullName) {

		return new QContext(entityType, objectFullName, new PropertyField[0], entityTypeCache,
				ormHint, distinctable, silenceHandleAllFilterAndOrderAndGroupBy,
				new HashMap<String, String>(), null);
	}

	public boolean isInnerJoinEntityItem(EntityItem ei) {
		return innerJoinFilterEntityItemSet.contains(ei);
	}
	
	public void addInnerJoinEntityItem(EntityItem ei) {
		innerJoinFilterEntityItemSet.add(ei);
	}
	
	public void addInnerJoinEntityItem(String propertyName, EntityItem ei) {
		innerJoinFilterEntityItemMap.put(propertyName, ei);
	}

	/**
	 * Ensures the item's own table is joined before a lang or extension join points at it; the
	 * query's own object is skipped. Putting the primary key without map registration lets
	 * putField join any missing ancestors too.
	 */
	private void ensureJoined(EntityItem ei) {

		String alias = ei.getFullObjectName().toLowerCase(Locale.ENGLISH);
		if (alias.equals(objectFullName))
			return;

		if (!joinAliasSet.contains(alias)) {

			JoinTableTypeEnum joinTableType = ORMConfiguration.isBasedata(ei.entityType)
					? JoinTableTypeEnum.basedata : JoinTableTypeEnum.entry;
			addJoin(ei, joinTableType, false, null);

			String pproperty = ei.getFullObjectName() + '.' + ei.entityType.getPrimaryKey().getName();
			putField(new PropertyField(pproperty), false, false);
		}
	}

	/**
	 * The add2CurrentSelectObject flag is honoured only on the first call, because the recursion
	 * on the parent passes false. A name with no entity item, or an entry type, returns before the
	 * parent walk, so its ancestors get no list from this call.
	 */
	private void addField2map(String fullObjectName, PropertyField field,
			Map<String, List<PropertyField>> map, boolean add2CurrentSelectObject) {

		if (add2CurrentSelectObject) {
			boolean ignore = false;
			if ((field == null || field.getField() == null) && ignoreNoneSelectObject) {
				ignore = true;
			}
			if (!ignore) {
				currentSelectObjectSet.add(fullObjectName);
			}
		}

		EntityItem ei = getEntityItem(fullObjectName);
		if (ei == null || ORMConfiguration.isEntryEntityType(ei.entityType))
			return;

		List<PropertyField> list = map.get(fullObjectName);
		if (list == null) {
			list = new ArrayList<>();
			map.put(fullObjectName, list);
		}
		if (field != null) {
			boolean exists = false;
			// The duplicate key is object name, property name and column joined by "_", compared
			// case-insensitively; the aliases of all matches are gathered.
			String fieldName = field.getFullObjectName() + "_" + field.getName() + "_" + field.getField();
			Set<String> aliasSet = new HashSet<String>();
			for (PropertyField property : list) {
			    String propertyField = property.getFullObjectName() + "_" + property.getName() + "_" + property.getField();
			    if (fieldName.equalsIgnoreCase(propertyField)) {
                    exists = true;
					aliasSet.add(property.getAlias());
			    } 
			}
            boolean add = true;
		    // If a match and the new field both lack an alias, the new field is renamed root_name
		    // and still added; aliases with one side empty are skipped. Otherwise each alias loses
		    // its first root-plus-dot length of characters. For example, with root "x", the
		    // aliases "x.f" and "f" both become "f", so the field is dropped.
		    if (exists) {
		    	String annotherAlias = field.getAlias();
			    String root = getMainFullObjectName(ei).toLowerCase();
			    for (String alias : aliasSet) {
                    if (StringUtils.isEmpty(alias) && StringUtils.isEmpty(annotherAlias)){
                    	field.setAlias(root + "_" + field.getName());//两者别名都为空时，用根对象名生成别名
                    	break;
                    } else if (StringUtils.isEmpty(alias) || StringUtils.isEmpty(annotherAlias)){
                        continue;
                    }
                    String annotherLow = annotherAlias;
					if (annotherLow.indexOf(root + ".") != -1) {
                        annotherLow = annotherLow.substring((root+ ".").length());
                    }
                    String aliasLow = alias;
					if (aliasLow.indexOf(root + ".") != -1) {
                        aliasLow = aliasLow.substring((root+ ".").length());
                    }
					if (annotherLow.equalsIgnoreCase(aliasLow)){
                        add = false;
                        break;//不能同时有相同别名
                    }
                }
            }
            if (add) {
				list.add(field);
			}
		}

		// Walks one segment up, for example "a.b.c" to "a.b", so every ancestor path gets a list.
		int dot = fullObjectName.lastIndexOf('.');
		if (dot == -1)
			return;

		String parentName = fullObjectName.substring(0, dot);
		addField2map(parentName, null, map, false);
	}

	/**
	 * Follows parent items recursively until one has no parent and returns that item's name.
	 */
	private String getMainFullObjectName(EntityItem ei) {
        EntityItem parentEntityItem = ei.getParentEntityItem();
        if (parentEntityItem != null){//取根fullObjectName
            return getMainFullObjectName(parentEntityItem);
        }
        return ei.getFullObjectName();
    }

	private static final String BOS_ORMENGINE = "bos-ormengine";
	private static final Log logger = LogFactory.getLog(QContext.class);

	/**
	 * With a join filter whose object name is unknown, the first segment is dropped and the lookup
	 * retried. If the item is then found without a joinProperty, one is built from
	 * joinFilterProperty. For example, "e.p" gives parent item "e" and property "p"; a name
	 * without a dot uses the query's own object.
	 */
	private PropertyField putJoinField(PropertyField field, boolean add2SelectObjectMap,
			boolean add2PerformJoinFieldList, QFilter joinFilter,
			String joinFilterProperty) {

		if (joinFilter != null) {

			String fullObjectName = field.getFullObjectName().toLowerCase();
			EntityItem ei = getEntityItem(fullObjectName);
			if (ei == null) {
				fullObjectName = fullObjectName.substring(fullObjectName.indexOf('.') + 1);
				ei = getEntityItem(fullObjectName);
				if (ei != null) {
				    field.setFullObjectName(fullObjectName);

					if (ei.joinProperty == null) {
	
						EntityItem parentEntityItem;
						String property;
						int dot = joinFilterProperty.lastIndexOf('.');
						if (dot != -1) {
							parentEntityItem = getEntityItem(joinFilterProperty.substring(0, dot));
							if (parentEntityItem == null)
								throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QContext_0", "父实体不存在, name={0}, joinFilterProperty={1}, fullObjectName={2}.",  new Object[] { joinFilterProperty.substring(0, dot), joinFilterProperty,fullObjectName } ));
							property = joinFilterProperty.substring(dot + 1);
						} else {
							parentEntityItem = getEntityItem(objectFullName);
							if (parentEntityItem == null)
								throw new IllegalArgumentException(BosRes.get(BOS_ORMENGINE, "QContext_1", "父实体不存在, name={0}, fullObjectName={1}.",  new Object[] { objectFullName ,fullObjectName } ));
							property = joinFilterProperty;
						}
	
						// The filter value must start with this fullObjectName plus one separator
						// character; the rest names the join property in the joined item, for
						// example "x.id" under "x" gives "id".
						String eiJoinPropertyName = joinFilter.getValue().toString().substring(fullObjectName.length() + 1);
						ei.joinProperty = new EntityItemJoinProperty(parentEntityItem,
								parentEntityItem.getPropertyItem(property).getPropertyType(),
								ei.getPropertyItem(eiJoinPropertyName).getPropertyType());
					}
				}
			}
			// An INNER hint registers the item in both the set and the map, because addJoin needs
			// both to agree before it forces INNER.
			if (joinFilter.getJoinHint() == ORMHint.JoinHint.INNER) {
				innerJoinFilterEntityItemSet.add(ei);
				innerJoinFilterEntityItemMap.put(fullObjectName.toLowerCase(), ei);
			}
		}

		return putField(field, add2SelectObjectMap, add2PerformJoinFieldList,
				joinFilter == null ? null : joinFilter.getJoinHint());
	}

	private PropertyField putField(PropertyField field, boolean add2SelectObjectMap,
			boolean add2PerformJoinFieldList) {

		return putField(field, add2SelectObjectMap, add2PerformJoinFieldList, null);
	}

	/**
	 * An unresolved name is retried without its first segment, such as "root.e" becoming "e", and
	 * the shortened name is written back into the field.
	 */
	private PropertyField putField(PropertyField field, boolean add2SelectObjectMap,
			boolean add2PerformJoinFieldList, ORMHint.JoinHint filterJoinHint) {

		String fullObjectName = field.getFullObjectName().toLowerCase(Locale.ENGLISH);

		boolean isExpress = field.isExpress();
		EntityItem ei = getEntityItem(fullObjectName);
		if (ei == null) {
			fullObjectName = fullObjectName.substring(fullObjectName.indexOf('.') + 1);
			field.setFullObjectName(fullObjectName);
			ei = getEntityItem(fullObjectName);
		}

		if (ei == null && !isExpress) {
			if (silenceHandleAllFilterAndOrderAndGroupBy) {
				MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();

				logger.error("PropertyNotExistsError:the entity " + objectFullName
						+ " has no property '" + field.getAlias() + "'.");

				return null;
			} else {
				throw new RuntimeException(BosRes.get(BOS_ORMENGINE, "QContext_2", "在对象{0}中找不到子对象{1}," +
						"子对象在元数据中未定义,或两者非父子关系(过滤条件不正确:{2}的属性{3}与{4}的属性之间不允许有or关系).", new Object[]{objectFullName,fullObjectName,fullObjectName,field.getName(),objectFullName}));
			}
		}

		if (ei != null) {

			// Any object other than the query's own is a basedata join candidate unless an entry,
			// lang or table-group case below clears the flag.
			boolean maybeJoinBD = !fullObjectName.equals(objectFullName);
			// Each pass resubmits ei, and joinAliasSet makes the repeats no-ops, while the name is
			// cut back one segment until its item is not an entry. Map registration below
			// therefore uses that shortened name.
			if (ORMConfiguration.isEntryEntityType(ei.entityType)) {
				maybeJoinBD = false;

				EntityItem joinEI;
				do {
					joinEI = ei;
					addJoin(joinEI, JoinTableTypeEnum.entry, false, null);

					int dot = fullObjectName.lastIndexOf('.');
					if (dot == -1)
						break;

					fullObjectName = fullObjectName.substring(0, dot);
					joinEI = getEntityItem(fullObjectName);
				} while (joinEI != null
						&& ORMConfiguration.isEntryEntityType(joinEI.entityType));
			}

			// A non-null newPut means the property is an entry collection, and the field pointing
			// at the entry's primary key is put instead, into both maps.
			if (!isExpress) {
				PropertyField newPut = putPropertyItem(field,
						ei.getPropertyItem(field.getName()));
				if (newPut != null)
					return putField(newPut, true, true);

				IDataEntityProperty propertyType = field.getPeropertyType();
				field.setMultiLangProperty(
						ORMConfiguration.isMultiLangPropertyType(propertyType));
				// Multi-language columns read from the "<object>_L" alias after the base table is
				// joined. In single-lang mode a GL field reads the base alias with no lang join,
				// and loses its perform-join registration when no non-entry ancestor exists.
				if (field.isMultiLangProperty()) {
					maybeJoinBD = false;

					ensureJoined(ei);

					String parentAlias = ei.getFullObjectName();
					String langAlias = parentAlias + "_L";
					field.setEntityAlias(langAlias);
					if (ORMConfiguration.useSingleLang() && field.isGLField()) {
						if (add2PerformJoinFieldList) {
							EntityItem parentItem = ei.parentItem;
							while (parentItem != null
									&& ORMConfiguration.isEntryEntityType(
											parentItem.entityType)) {
								parentItem = parentItem.parentItem;
							}
							if (parentItem == null)
								add2PerformJoinFieldList = false;
						}
						field.setEntityAlias(parentAlias);
					} else {
						addJoinLang(ei, parentAlias, langAlias);
					}
				} else {
					// A table-group column lives in an extension table aliased "<object>_<group>",
					// which is joined after the base table.
					String tableGroup = propertyType.getTableGroup();
					if (tableGroup != null && tableGroup.length() > 0) {
						maybeJoinBD = false;

						ensureJoined(ei);

						String groupAlias = ei.getFullObjectName() + '_' + tableGroup;
						field.setEntityAlias(groupAlias);

						boolean isEntry = ORMConfiguration
								.isEntryEntityType(propertyType.getParent());
						addJoinExtend(fullObjectName, ei, propertyType, tableGroup, groupAlias,
								isEntry);
					}
				}

				if (maybeJoinBD) {
					addJoin(ei, JoinTableTypeEnum.basedata,
							ORMConfiguration.isMulBasedata(ei.entityType), filterJoinHint);
				} else if (ORMConfiguration.isMulBasedataProp(propertyType)
						&& field.isInnerField()) {

					String mulFullObjectName;
					if (ORMConfiguration.isEntryEntityType(propertyType.getParent())) {
						IDataEntityType entryParentDT = propertyType.getParent().getParent();
						if (entryParentDT != null && ORMConfiguration
								.isEntryEntityType(entryParentDT)) {
							mulFullObjectName = fullObjectName + '.' + entryParentDT.getName()
									+ '.' + propertyType.getParent().getName() + '.'
									+ propertyType.getName();
						} else {
							mulFullObjectName = fullObjectName + '.'
									+ propertyType.getParent().getName() + '.'
									+ propertyType.getName();
						}
					} else {
						mulFullObjectName = fullObjectName + '.' + propertyType.getName();
					}
					EntityItem mulEI = getEntityItem(mulFullObjectName);
					addJoin(mulEI, JoinTableTypeEnum.basedata, true, filterJoinHint);

					EntityItemProperty pi = mulEI.getPropertyItem(mulEI.entityType.getPrimaryKey().getName());
					putPropertyItem(field, pi);

					String fieldName = ((IDataEntityProperty) mulEI.entityType.getPrimaryKey())
							.getAlias();
					((DynamicProperty) propertyType).setAlias(fieldName);

					PropertyField mainPKField = new PropertyField(mulFullObjectName + '.'
							+ ((IDataEntityProperty) mulEI.entityType.getPrimaryKey()).getName());
	
					putField(mainPKField, true, false);
				}
			}

			// A perform-join field also gives its object a list in selectFieldMap through the call
			// with a null field.
			if (add2SelectObjectMap) {
				addField2map(fullObjectName, field, selectFieldMap, true);
			}

			if (add2PerformJoinFieldList) {
				addField2map(fullObjectName, field, performJoinFieldMap, true);
				addField2map(fullObjectName, null, selectFieldMap, true);
			}
		}

		// Each property named inside the expression is resolved and joined through performJoin.
		if (field.isExpress()) {
			performJoin(field.getPropertySegExpress());
		}

		return field;
	}

	/**
	 * Deduplicates on the lower-cased lang alias. INNER is used first when configured for the
	 * table, then when enabled and the "_L" registry key holds this same item; otherwise the hint
	 * for the path without root decides. Both sides join on the entity's primary-key column, and
	 * the extra condition limits rows to the hint language.
	 */
	private void addJoinLang(EntityItem ei, String parentAlias, String langAlias) {

		if (joinAliasSet.contains(langAlias.toLowerCase()))
			return;

		joinAliasSet.add(langAlias.toLowerCase());

		JoinTableInfo join = new JoinTableInfo(ei, JoinTableTypeEnum.multi_lang);
		join.setTable(ei.entityType.getAlias() + "_L");
		
		EntityItem entityItem = innerJoinFilterEntityItemMap.get(ei.getFullObjectName() + "_L");
		
		if (ORMHint.isInnerJoinConfigured(join.getTable())) {
			join.setJoin(ORMHint.JoinHint.INNER);
		} else if (ENABLE_INNERJOIN && entityItem != null && entityItem.equals(ei)) {
			join.setJoin(ORMHint.JoinHint.INNER);
		} else {
			join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(parentAlias)));
		}
		join.setTableAlias(langAlias);

		String joinField = ((IDataEntityProperty) ei.entityType.getPrimaryKey()).getAlias();
		join.setField(joinField);
		join.setJoinField(joinField);
		join.setJoinTableAlias(parentAlias);

		join.setAndExpress(getSimpleEntityAlias(langAlias) + '.'
				+ "FLocaleId" + "='" + ormHint.getLang() + '\'');

		joinTableList.add(join);
	}

	/**
	 * The table is the owner's table plus "_" plus the group, where the owner is the entry
	 * collection when isEntry is set. It joins on the entry's or entity's primary-key column to
	 * either the entry item alias or the given fullObjectName.
	 */
	private void addJoinExtend(String fullObjectName, EntityItem ei, IDataEntityProperty propertyType, String tableGroup, String groupAlias, boolean isEntry) {

		if (joinAliasSet.contains(groupAlias.toLowerCase()))
			return;

		joinAliasSet.add(groupAlias.toLowerCase());

		JoinTableInfo join = new JoinTableInfo(ei, JoinTableTypeEnum.extend);
		String tableName = (isEntry ? propertyType.getParent().getAlias() : ei.entityType.getAlias()) + '_' + tableGroup;
		join.setTable(tableName);

		EntityItem entityItem = innerJoinFilterEntityItemMap.get(ei.getFullObjectName() + "_" + tableGroup);
		
		if (ORMHint.isInnerJoinConfigured(join.getTable())) {
			join.setJoin(ORMHint.JoinHint.INNER);
		} else if (ENABLE_INNERJOIN && entityItem != null && entityItem.equals(ei)) {
			join.setJoin(ORMHint.JoinHint.INNER);
		} else {
			join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(fullObjectName)));
		}
		join.setTableAlias(groupAlias);

		String joinField;
		String joinTableAlias;
		if (isEntry) {
			joinField = ((IDataEntityProperty) propertyType.getParent().getPrimaryKey()).getAlias();
			joinTableAlias = ei.getFullObjectName();
		} else {
			joinField = ((IDataEntityProperty) ei.entityType.getPrimaryKey()).getAlias();
			joinTableAlias = fullObjectName;
		}

		join.setField(joinField);
		join.setJoinField(joinField);
		join.setJoinTableAlias(joinTableAlias);

		joinTableList.add(join);
	}

	/**
	 * Items without a joinProperty, such as the root, are never joined. INNER is forced when the
	 * item is registered in both set and map, without checking ENABLE_INNERJOIN, or when
	 * configured for the table; otherwise the path hint decides.
	 */
	private void addJoin(EntityItem joinEntityItem, JoinTableTypeEnum joinTableType, boolean baseDataAndMul, ORMHint.JoinHint filterJoinHint) {

		if (joinEntityItem.joinProperty == null)
			return;

		String joinAlias = joinEntityItem.getFullObjectName();
		if (joinAliasSet.contains(joinAlias))
			return;

		joinAliasSet.add(joinAlias);

		JoinTableInfo join = new JoinTableInfo(joinEntityItem, joinTableType);
		join.setTable(joinEntityItem.entityType.getAlias());
		
		
		EntityItem innerJoinentityItem = innerJoinFilterEntityItemMap.get(joinEntityItem.getFullObjectName());
		
		if (innerJoinFilterEntityItemSet.contains(joinEntityItem) && innerJoinentityItem != null && innerJoinentityItem.equals(joinEntityItem)) {
			join.setJoin(ORMHint.JoinHint.INNER);
		} else if (ORMHint.isInnerJoinConfigured(join.getTable())) {
			join.setJoin(ORMHint.JoinHint.INNER);
		} else {
			join.setJoin(ormHint.joinHint(ORMUtil.getFullObjNameWithoutRoot(joinAlias)));
		}
		join.setTableAlias(joinAlias);

		// This is the column on the joined table. An entry uses its foreign-key column when nested
		// and otherwise the sub join property. Multi-basedata uses the parent item's primary key
		// when a parent item exists.
		if (joinTableType == JoinTableTypeEnum.entry) {
			if (joinEntityItem.parentItem != null) {
				join.setField(joinEntityItem.getFkFieldName());
			} else {
				join.setField(joinEntityItem.joinProperty.getSubJoinPropertyType().getAlias());
			}
		} else {

			if (!baseDataAndMul) {
				baseDataAndMul = ORMConfiguration
						.isMulBasedataProp(joinEntityItem.joinProperty.getParentJoinPropertyType());
			}

			if (baseDataAndMul) {
				if (joinEntityItem.parentItem != null) {
					join.setField(((IDataEntityProperty) joinEntityItem.parentItem.entityType.getPrimaryKey()).getAlias());
				} else {
					join.setField(joinEntityItem.joinProperty.getSubJoinPropertyType().getAlias());
				}
			} else {
				join.setField(joinEntityItem.joinProperty.getSubJoinPropertyType().getAlias());
			}
		}

		// This is the column on the parent side; an empty alias falls back to the parent item's
		// primary key.
		String joinField = joinEntityItem.joinProperty.getParentJoinPropertyType().getAlias();
		if (joinField == null || joinField.length() == 0) {
			joinField = ((IDataEntityProperty) joinEntityItem.parentItem.entityType.getPrimaryKey()).getAlias();
		}

		EntityItem parentEI = joinEntityItem.joinProperty.getParentEntityItem();
		String parentAlias = parentEI.getFullObjectName();

		IDataEntityType joinPropertyDT = joinEntityItem.joinProperty
				.getParentJoinPropertyType().getParent();
		// A parent join property owned by a multi-language type is joined against the parent's
		// "_L" alias.
		if (ORMConfiguration.isMultiLangDataEntityType(joinPropertyDT)) {
			parentAlias += "_L";
		}
		join.setJoinTableAlias(parentAlias);

		// In the multi-basedata case both sides use the same column name.
		if (baseDataAndMul) {
			join.setJoinField(join.getField());
		} else {
			join.setJoinField(joinField);
		}

		// Putting the parent's primary key recursively joins the parent chain, which lands earlier
		// in joinTableList because this join is added last. The main item is compared by
		// reference.
		if (parentEI != entityItem && !joinAliasSet.contains(parentAlias)) {

			String pproperty = parentEI.getFullObjectName() + "." + ((IDataEntityProperty) parentEI.entityType.getPrimaryKey()).getName();
			putField(new PropertyField(pproperty), false, false);
		}

		// When the parent property lives in an extension table, the join targets that extension
		// alias instead. For an entry parent, "a.e" with group "g" gives fullObjectName "a" and
		// alias "a.e_g" when the entry type is named "e".
		String tableGroup = joinEntityItem.joinProperty.getParentJoinPropertyType().getTableGroup();
		if (tableGroup != null && tableGroup.length() > 0) {

			boolean isEntry = ORMConfiguration.isEntryEntityType(parentEI.entityType);
			String fullObjectName;
			String groupAlias;
			if (isEntry) {
				fullObjectName = parentAlias.substring(0, parentAlias.lastIndexOf('.'));
				groupAlias = fullObjectName + '.' + parentEI.entityType.getName() + '_' + tableGroup;
			} else {
				fullObjectName = parentAlias;
				groupAlias = parentAlias + '_' + tableGroup;
			}

			join.setJoinTableAlias(groupAlias);
			addJoinExtend(fullObjectName, parentEI, joinEntityItem.joinProperty
					.getParentJoinPropertyType(), tableGroup, groupAlias, isEntry);
		}

		joinTableList.add(join);
	}

	/**
	 * For an entry collection property, this returns a new field on the entry path bound to the
	 * entry's primary key, and rebinds the passed field to that key as well. Otherwise it fills
	 * the field and returns null.
	 */
	private PropertyField putPropertyItem(PropertyField field, EntityItemProperty pi) {

		if (ORMConfiguration.isEntryProPropertyType(pi.getPropertyType())) {

			IDataEntityType itemType = ((ICollectionProperty) pi.getPropertyType()).getItemType();
			PropertyField ret = new PropertyField(pi.getEntityItem().getFullObjectName() + '.' + field.getName(),
							itemType.getPrimaryKey().getName(), field.getAlias());

			// The entry path is looked up in the owning item's map and is expected to be present
			// there.
			EntityItem ei = (EntityItem) pi.getEntityItem().toEntityItemMap().get(ret.getFullObjectName());

			pi = (EntityItemProperty) ei.getPropertyItem(ei.entityType.getPrimaryKey().getName());

			ret.setEntityAlias(pi.getEntityItem().getFullObjectName());
			ret.setEntityType(pi.getEntityItem().entityType);
			ret.setPeropertyType(pi.getPropertyType());
			ret.setField(((IDataEntityProperty) pi.getPropertyType()).getAlias());

			field.setEntityAlias(pi.getEntityItem().getFullObjectName());
			field.setEntityType(pi.getEntityItem().entityType);
			field.setPeropertyType(pi.getPropertyType());
			field.setField(((IDataEntityProperty) pi.getPropertyType()).getAlias());

			return ret;
		}

		field.setEntityAlias(pi.getEntityItem().getFullObjectName());
		field.setEntityType(pi.getEntityItem().entityType);
		field.setPeropertyType(pi.getPropertyType());
		// A multi-basedata property reads its parent type's primary-key column rather than its own
		// alias.
		if (ORMConfiguration.isMulBasedataProp(pi.getPropertyType())) {
			field.setField(
					((IDataEntityProperty) pi.getPropertyType().getParent().getPrimaryKey())
							.getAlias());
		} else {
			field.setField(((IDataEntityProperty) pi.getPropertyType()).getAlias());
		}
		field.setPropertyItem(pi);

		return null;
	}

	public PropertyField addSelectField(PropertyField field) {
		return putField(field, true, false);
	}

	public List<JoinTableInfo> getJoinTableList() {
		return joinTableList;
	}

	/**
	 * performJoin runs first so that the joins and field mappings exist before toGroupByString
	 * renders each item. Items are joined by commas, and an empty array gives "".
	 */
	public String getGroupBy(GroupByInfo... groupBys) {
		StringBuilder sb = new StringBuilder();
		for (GroupByInfo groupBy : groupBys) {
			performJoin(groupBy.getPropertySegExpress());
			sb.append(groupBy.toGroupByString(this));
			sb.append(',');
		}

		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * This mirrors getGroupBy for order-by items.
	 */
	public String getOrderBy(OrderByInfo... orderBys) {
		StringBuilder sb = new StringBuilder();
		for (OrderByInfo orderBy : orderBys) {
			performJoin(orderBy.getPropertySegExpress());
			sb.append(orderBy.toOrderByString(this));
			sb.append(',');
		}

		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * Fields with no entity alias get defaultEntityAlias. A rendering already produced is redone
	 * with the alternate overload so the two do not clash. With no fields, the text "1
	 * INNER__NONE" is returned instead of an empty list.
	 */
	public String getSelects(String defaultEntityAlias, PropertyField... selectFields) {
		StringBuilder sql = new StringBuilder(256);

		Set<String> aliasSet = new HashSet<>(4);
		for (PropertyField propertyField : selectFields) {

			if (!propertyField.isExpress() && propertyField.getEntityAlias().length() == 0) {
				propertyField.setEntityAlias(defaultEntityAlias);
			}

			String alias = propertyField.toSelectField(true, this);
			if (aliasSet.add(alias)) {
				sql.append(alias);
			} else {
				alias = propertyField.toSelectField(true, true, this);
				sql.append(alias);
			}
			sql.append(", ");
		}

		if (sql.length() == 0) {
			sql.append("1 INNER__NONE");
		} else {
			sql.setLength(sql.length() - 2);
		}

		return sql.toString();
	}

	/**
	 * Each name is prefixed with the root segment and put as a perform-join field only. The
	 * resolved field is stored back in the expression under that full name.
	 */
	private void performJoin(PropertySegExpress pse) {
		List<String> pns = pse.getFullPropertyNames();
		if (pns.size() > 0) {
			String rootObjName = getRootObjName();
			for (String propertyName : pns) {
				String fullPropertyName = rootObjName + "." + propertyName;
				PropertyField pf = putField(new PropertyField(fullPropertyName), false, true);
				pse.putFieldMap(fullPropertyName, pf);
			}
		}
	}

	/**
	 * Returns the first segment, for example "a.b.c" gives "a".
	 */
	private String getRootObjName() {
		int dot = objectFullName.indexOf('.');
		String rootObjName;
		if (dot == -1)
			rootObjName = objectFullName;
		else
			rootObjName = objectFullName.substring(0, dot);
		return rootObjName;
	}

	/**
	 * Short aliases follow the map size: size 0 gives "A", 25 gives "Z", 26 gives "T0" and 27
	 * gives "T1".
	 */
	public String getSimpleEntityAlias(String entityAlias) {

		//先按替换映射把别名换成对应的原别名，再取简写别名。
		if (null != replaceEntityAliasMap && !replaceEntityAliasMap.isEmpty() ) {
			String replaceAlias = replaceEntityAliasMap.get(entityAlias.toLowerCase());
			if (null != replaceAlias) {
				entityAlias = replaceAlias;
			}
		}
		String simpleAlias = simpleEntityAliasMap.get(entityAlias.toLowerCase());
		if (simpleAlias == null) {
			char ch = (char) (65 + simpleEntityAliasMap.size());
			if (ch <= 'Z') {
				simpleAlias = String.valueOf(ch);
			} else {
				simpleAlias = "T" + String.valueOf(simpleEntityAliasMap.size() - 26);
			}
			simpleEntityAliasMap.put(entityAlias.toLowerCase(), simpleAlias);
		}
		return simpleAlias;
	}

	public Map<String, String> getSimpleEntityAliasMap() {
		return simpleEntityAliasMap;
	}
	
	/**
	 * Stays null until setReplaceEntityAliasMap is called, and is read only by
	 * getSimpleEntityAlias.
	 */
	private Map<String, String> replaceEntityAliasMap;
	/**
	 * 设置别名替换映射，key 为 fullObjectName（小写），value 为替换用的别名。
	 * @param langReplaceMainAliasMap
	 */
	public void setReplaceEntityAliasMap(Map<String, String> langReplaceMainAliasMap) {
		this.replaceEntityAliasMap = langReplaceMainAliasMap;
	}

	public Map<String, List<PropertyField>> getSelectObjectMap() {
		return selectFieldMap;
	}

	public Set<String> getCurrentSelectObjectSet() {
		return currentSelectObjectSet;
	}

	public EntityItem getMainEntityItem() {
		return entityItem;
	}

	/**
	 * Names are lower-cased with the English locale; callers treat a null result as an unknown
	 * object.
	 */
	public EntityItem getEntityItem(String fullObjectName) {
		return entityItemLoader.load(fullObjectName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * A null field or full name returns null. A field that isSameWith one already listed under its
	 * lower-cased full name returns the listed instance, and any other field goes through
	 * putJoinField.
	 */
	public PropertyField putPerformJoinField(PropertyField field, QFilter joinFilter, String joinFilterProperty) {

		if (field == null || field.getFullName() == null)
			return null;

		List<PropertyField> list = performJoinFieldMap.get(field.getFullName().toLowerCase());
		if (list != null) {
			for (PropertyField pf : list) {
				if (pf.isSameWith(field))
					return pf;
			}
		}
		
		return putJoinField(field, false, true, joinFilter, joinFilterProperty);
	}

	public PropertyField putPerformJoinField(PropertyField field) {

		return putPerformJoinField(field, null, null);
	}

	/**
	 * The key is used as given, with no lower-casing, and null is returned when nothing is stored
	 * under it.
	 */
	public List<PropertyField> getPerformJoinFieldList(String fullObjectName) {

		return performJoinFieldMap.get(fullObjectName);
	}

	public ORMHint getORMHint() {
		return ormHint;
	}

	public Distinctable getDistinctable() {
		return distinctable;
	}

	public Map<String, IDataEntityType> getEntityTypeCache() {
		return entityTypeCache;
	}

	public PropertyField[] getUserSelectFields() {
		return userSelectFields;
	}

	public void setUserSelectFields(PropertyField[] userSelectFields) {
		this.userSelectFields = userSelectFields;
	}

	public boolean isAllAndQFilter() {
		return allAndQFilter;
	}

	public void setAllAndQFilter(boolean allAndQFilter) {
		this.allAndQFilter = allAndQFilter;
	}
}
