/*
 * Turns a MultiQueryParameter into a MultiQuery made of one SingleQuery per non-entry object path,
 * so that root rows, child rows and referenced rows can later be stitched together by key. build()
 * parses and expands the select list, rewrites the join, where and having filters in place through
 * a chain of transform functions, and groups them by owning object. When all where conditions are
 * AND-combined and none tests for null, it moves suitable conditions into join filters. It then
 * adds the key and foreign-key columns each query needs and turns exists filters into sub-query
 * trees, merged into the parent when both share a database. The parameter object is mutated during
 * the build, and entity types resolved along the way are cached per instance by lowercase full
 * object name.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.MergeDBBeacon;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QFilterValue;
import kd.bos.orm.query.crossdb.CrossDBORQuery;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.optimize.JoinDBTodo;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * Holds the parameter it was built with and a per-instance type cache; the constructor must run
 * first, because it seeds the cache with the root type, and build() then mutates mp's select
 * string and filter arrays.
 */
class MultiQueryBuilder {
	// <objectFullName,EntityTypeItem>
	private Map<String, EntityTypeItem> entityTypeMap = new HashMap<>();

	/**
	 * Shared by every step of build(); its selectFields and filter arrays are replaced in place by
	 * the constructor, parseQueryFieldInfo and transFilter.
	 */
	private MultiQueryParameter mp;
	// 是否启用多表查询中的inner join优化
	private static boolean ENABLE_INNERJOIN = true;

	private static final Log logger = LogFactory.getLog(MultiQueryBuilder.class);
	static {
		// Keeps the static flag in step with the configuration value at runtime, starting from the
		// current default of true.
		ConfigurationUtil.observeBoolean("orm.opt.innerjoin.enable", ENABLE_INNERJOIN,
				b -> ENABLE_INNERJOIN = b);
	}
	/**
	 * An empty or blank select string is replaced by the default field list of the root entity.
	 * The root is cached with a null parentFK so that the recursion in getEntityType stops at the
	 * root.
	 */
	MultiQueryBuilder(MultiQueryParameter mp) {
		this.mp = mp;
		if (mp.selectFields == null || mp.selectFields.trim().length() == 0) {
			mp.selectFields = new SelectFieldBuilder(mp.entityType.getName().toLowerCase(), mp.entityTypeCache).buildSelectFields(true);
		}
		entityTypeMap.put(mp.entityType.getName().toLowerCase(),
				new EntityTypeItem(mp.entityType, null));
	}

	/**
	 * Order matters here: filters are transformed before they are grouped per object, inner-join
	 * promotion runs before exists fields are added, and keys are appended to each object's field
	 * list before its SingleQuery is built from that list.
	 */
	MultiQuery build() {
		// 解析查询字段，主键字段在后面补充
		QueryFieldInfo queryFieldInfo = parseQueryFieldInfo();

		String rootObjName = mp.entityType.getName().toLowerCase();

		// Order and group entries are parsed relative to the root name, so the same lists can be
		// handed to every SingleQuery below.
		List<OrderByInfo> allOrderByList = OrderByInfo.getOrderByList(mp.orderBys, rootObjName);
		List<GroupByInfo> allGroupByList = GroupByInfo.getGroupByList(mp.groupBys, rootObjName);

		// 多表查询，全部标识完利用好优化器
		MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();

		// The context is built from the inner select fields, which include any id columns added
		// for privacy-encrypted fields, so those ids are resolvable even though they are not in
		// returnSelectFields.
		QContext allCtx = new QContext(mp.entityType, rootObjName, queryFieldInfo.innerSelectFields,
				mp.entityTypeCache, mp.ormHint, mp.distinctable, true, new HashMap<>(), null);

		// Rewrites mp.joinFilters, mp.whereFilters and mp.havings in place; the grouping calls
		// below parse the rewritten filters, so this must come first.
		transFilter(rootObjName, allCtx);
		Map<String, List<PropertyField>> selectObjMap = allCtx.getSelectObjectMap();

		// 处理跨库| 过滤条件
		this.handlCrossDBOR(allCtx, rootObjName);

		// 分析 表关联 外部条件，加到内表；body条件，加到外面；
		Map<String, QFilter> allJoinFilterMap = createObjFilterMap(mp.joinFilters, rootObjName, allCtx, true);
		Map<String, QFilter> allWhereFilterMap = createObjFilterMap(mp.whereFilters, rootObjName, allCtx, false);

		// 如果满足条件，设置inner join 表
		this.setInnerJoin(allCtx, allWhereFilterMap, allJoinFilterMap);
		// Adds an INNER_ field for each object whose merged where filter is an exists or not
		// exists test, so the compared column is present in that object's select list.
		this.generateINNER(allCtx, rootObjName, selectObjMap, allWhereFilterMap);

		// Having filters are grouped only now; since they are not affected by the inner-join step,
		// their position after it changes nothing for them.
		Map<String, QFilter> allHavingFilterMap = createObjFilterMap(mp.havings, rootObjName, allCtx, false);

		allCtx.getOrderBy(allOrderByList.toArray(new OrderByInfo[allOrderByList.size()]));
		allCtx.getGroupBy(allGroupByList.toArray(new GroupByInfo[allGroupByList.size()]));

		// Used below to strip the root from aliases, e.g. root "bill" turns alias "bill.entry.qty"
		// into "entry.qty".
		String aliasRootPrefix = rootObjName.toLowerCase() + ".";

		List<SingleQuery> allQuery = new ArrayList<>(4);
		List<PropertyField> shouldSelectPKList = new ArrayList<>();
		// 处理嵌套表符号，对于不存在的嵌套节点进行处理，保证查询缺失的中间节点与父子节点一一对应
		Set<String> entryObjectSet = new HashSet<>();
		// Fills gaps in the object tree: for "bill.entry.sub" with no "bill.entry" selected, the
		// ancestor "bill.entry" gets a field list shared with its owner. The walk then reaches
		// "bill", where checkFault returns false for a name without a dot and stops it. The keys
		// are copied because getAndSetSharedProperties adds map entries.
		for(String objName : new ArrayList<String>(selectObjMap.keySet())) {
			String parentObjName = objName;
			while(true) {
				int dot = parentObjName.lastIndexOf('.');
				if(dot == -1) break;
				parentObjName = parentObjName.substring(0,dot);
				if(checkFault(selectObjMap, parentObjName)) {
					getAndSetSharedProperties(selectObjMap, parentObjName, entryObjectSet, allCtx);
				} else {
					break;
				}
			}
		}
		//根据多表聚合
		Map<String,String> parentObjNameMap = new HashMap<>();
		// For every real child object, the join column is added to the parent's shared field list
		// under an INNER_ alias built from the child path, e.g. "bill.entry.f7" gives
		// "INNER_entry_f7". With asInnerPK true, addQueryPrimaryKey returns null, and every later
		// reader of shouldSelectPKList skips null entries.
		for(String subObjName : new ArrayList<String>(selectObjMap.keySet())) {
			if(entryObjectSet.contains(subObjName)) continue;
			if(subObjName.equals(rootObjName)) continue;
			EntityItem subEI = allCtx.getEntityItem(subObjName);
			// The parent comes from the join metadata rather than from the name, and is remembered
			// so that the parentFK lookup below uses the same parent.
			String parentObjName = subEI.joinProperty.getParentEntityItem().getFullObjectName();
			parentObjNameMap.put(subObjName, parentObjName);
			List<PropertyField> plist = getAndSetSharedProperties(selectObjMap, parentObjName, entryObjectSet, allCtx);
			// 在父表查询字段中补充关联字段
			String withoutRootSubObjName = subObjName;
			if(withoutRootSubObjName.startsWith(rootObjName)) {
				withoutRootSubObjName = withoutRootSubObjName.substring(rootObjName.length()+1);
			}
			// For this kind of join property, both ends contribute a join column, each under the
			// same INNER_ alias.
			if(subEI.joinProperty.isIJoinProperty()) {
				//将两张表都看作子表进行处理
				shouldSelectPKList.add(this.addQueryPrimaryKey(subObjName, withoutRootSubObjName, subEI.joinProperty.getSubJoinPropertyType().getName(), true, plist, allCtx));
				shouldSelectPKList.add(this.addQueryPrimaryKey(parentObjName, withoutRootSubObjName, subEI.joinProperty.getParentJoinPropertyType().getName(), true, plist, allCtx));
			} else {
				shouldSelectPKList.add(this.addQueryPrimaryKey(parentObjName, withoutRootSubObjName, subEI.joinProperty.getParentOriginProperty().getName(), true, plist, allCtx));
			}
		}
		// 需要排除entryObject，采取合并处理
		for (Map.Entry<String, List<PropertyField>> entry : new ArrayList<>(
				selectObjMap.entrySet())) {
			String objName = entry.getKey();
			if (entryObjectSet.contains(objName)) {
				continue;
			}
			List<PropertyField> plist = entry.getValue();
			// 判断是否为主表
			boolean mainObj = true;
			if (!objName.equals(rootObjName)) {
				mainObj = false;
				EntityItem ei = allCtx.getEntityItem(objName);
				PropertyField propertyField;
				// For a multi-select base data object the link is the parent's primary key column
				// (by alias) rather than the object's own key. With shouldSelectPK false it is
				// selected under an INNER_ alias and not returned; with it true it has no alias
				// and is returned so it can be added to the output.
				if (ORMConfiguration.isMulBasedata(ei.entityType)) {
					propertyField = addFid(objName, "",
							ei.entityType.getParent().getPrimaryKey().getAlias(), !mp.shouldSelectPK, plist, allCtx);

					// The row's own primary key is also selected and returned, but only when it is
					// not already in the list; replaceAlias may rename its alias from the base
					// data name to the join property.
					if (mp.shouldSelectPK) {
						PropertyField pkid = this.addQueryPrimaryKey(objName, "",
								ei.entityType.getPrimaryKey().getName().toLowerCase(), !mp.shouldSelectPK, plist, allCtx);
						if (pkid != null
								&& !this.containsField(plist.toArray(new PropertyField[plist.size()]), pkid)) {
							this.replaceAlias(pkid, rootObjName, objName, allWhereFilterMap);
							shouldSelectPKList.add(pkid);
						}
					}
				} else {
					// Ordinary child objects select their own primary key, hidden under an INNER_
					// alias unless shouldSelectPK asks for it to be returned.
					propertyField = addQueryPrimaryKey(objName, "",
							ei.entityType.getPrimaryKey().getName().toLowerCase(), !mp.shouldSelectPK, plist, allCtx);
				}

				this.replaceAlias(propertyField, rootObjName, objName, allWhereFilterMap);
				shouldSelectPKList.add(propertyField);

			}
			// Entry rows come with this object's query, so with shouldSelectPK each entry level's key is selected here.
			for (PropertyField pf : new ArrayList<>(plist)) {
				// Walks from the field's object up to just below objName; e.g. objName "bill" and
				// a field of "bill.entry.sub" checks "bill.entry.sub" and then "bill.entry", and
				// stops at "bill", adding the key of each entry-type level. The whole loop does
				// nothing when shouldSelectPK is false.
				for (String o = pf.getFullObjectName(); mp.shouldSelectPK && o.startsWith(objName + "."); o = ORMUtil.getParentObjectName(o)) {
					IDataEntityType t = allCtx.getEntityItem(o).entityType;
					if (ORMConfiguration.isEntryEntityType(t)) {
						shouldSelectPKList.add(addQueryPrimaryKey(o, "", t.getPrimaryKey().getName().toLowerCase(), false, plist, allCtx));
					}
				}
			}
			// Aliases are compared in lower case, but only the prefix length is cut, so the rest
			// of the alias keeps its original case.
			PropertyField[] properties = plist.toArray(new PropertyField[plist.size()]);
			for(PropertyField pf : properties) {
				if(pf.getAlias().toLowerCase(Locale.ENGLISH).startsWith(aliasRootPrefix)) {
					pf.setAlias(pf.getAlias().substring(aliasRootPrefix.length()));
				}
			}

			// parentFK starts as the child's property name under its parent (null for the root),
			// and the block below turns it into the alias under which the parent query actually
			// returns that column.
			EntityTypeItem typeItem = getEntityType(objName, true);
			if(typeItem.parentFK != null) {
				//保证主子表查询fk与子表id能形成一一对应关系
				boolean useAlias = false;
				// Falls back to the text before the last dot when the loop above did not record a
				// parent, as for entry-owned or multi-select base data paths.
				String parentObjName = parentObjNameMap.get(objName);
				if(parentObjName == null) {
					parentObjName = objName.substring(0, objName.lastIndexOf('.'));
				}
				// If the parent already selects a field named like the FK, its alias is used, so
				// the child rows can be matched one to one with that parent column.
				for(PropertyField p : selectObjMap.get(parentObjName)) {
					if(typeItem.parentFK.equalsIgnoreCase(p.getName())) {
						useAlias = true;
						typeItem.parentFK = p.getAlias();
						int dot = typeItem.parentFK.indexOf('.');
						// 避免特例:字段名包含.并将别名置为fullName情况出现，like: field : 'f7.id' alias : 'f7.id'
						if(dot != -1 && p.getAlias().equals(p.getFullName())) {
							typeItem.parentFK = p.getPropertyItem().getPropertyName();
						}
						break;
					}
				}

				// Otherwise the child path without root is used as a prefix: for a path of
				// "entry.f7" and parentFK "f7", the result is "entry.f7". A direct child of the
				// root has no dot, so its parentFK stays unchanged.
				if(!useAlias) {
					//如果父表当中没有需要查询的parentFk字段，在当前子表 select 中将其补充至 parentFk 别名
					String joinObjName = ORMUtil.getFullObjNameWithoutRoot(objName);
					int dot = joinObjName.lastIndexOf('.');
					if(dot != -1) {
						typeItem.parentFK = joinObjName.substring(0, dot+1) + typeItem.parentFK;
					}
				}
			}
			// Only the root query receives mp.top; child queries get -1, while start and limit are
			// passed to all of them. Every query shares the same join, where, order, group and
			// having maps and picks its own part by object name.
			SingleQuery subQuery = new SingleQuery(mp.dbRoute, typeItem.parentFK, typeItem.type, objName,
					properties, allCtx.getPerformJoinFieldList(objName), allJoinFilterMap,
					allWhereFilterMap, allOrderByList, allGroupByList, allHavingFilterMap,
					mainObj ? mp.top : -1, mp.start, mp.limit, allCtx, false, false, true,
                    mp.shouldSelectPK);
			// Records whether the user supplied a where filter for this object, before
			// generateSubMultiQuery attaches exists sub-queries to it.
			subQuery.setWithUserOriginFilter(subQuery.withWhereFilter());
			allQuery.add(subQuery);

			//将exists过滤条件作为子查询加入节点
			generateSubMultiQuery(subQuery,allCtx);
		}

		// The root goes first and the rest follow in string order, which also puts every parent
		// path before its children, since "bill.e" sorts before "bill.e.x".
		Collections.sort(allQuery, new Comparator<SingleQuery>() { // 排序一下，主表排在最前面，子表排在后面
			@Override
			public int compare(SingleQuery o1, SingleQuery o2) {
				String n1=o1.getFullObjName();
				if (n1.equals(rootObjName)) return -1;// 主表永远都在最前。
				String n2=o2.getFullObjName();
				if (n2.equals(rootObjName)) return 1;// 主表永远都在最前。
				return n1.compareTo(n2);
			}
		});

		// Key fields collected above are appended to the user select list unless an equal field
		// (by isSameWith) is already there; the array is replaced only when something was added.
		if(mp.shouldSelectPK) {
			//shouldSelectPKList属于单一字段数组储存，需要转为 字段数组 进行检测补充
			List<PropertyField> buf = new ArrayList<>(Arrays.asList(queryFieldInfo.userSelectFields));

			for (PropertyField pf : shouldSelectPKList) {
				if (pf != null) {
					boolean exists = false;
					for (PropertyField useSelectField : buf) {
						if (useSelectField.isSameWith(pf)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						buf.add(pf);
					}
				}
			}
			//添加 MulBasedata pkid字段直接放入 返回字段数组
			List<PropertyField> fields = addMultiSelectPkid(selectObjMap, allCtx);
			if (fields != null && fields.size() > 0) {
				buf.addAll(fields);
			}

			if (buf.size() > queryFieldInfo.userSelectFields.length) {
				queryFieldInfo.userSelectFields = buf.toArray(new PropertyField[buf.size()]);
			}
			//重新检测转为返回字段
			resestReturnSelectFields(shouldSelectPKList, queryFieldInfo, selectObjMap, allCtx);

		}
		MultiQuery mq = new MultiQuery(allQuery.toArray(new SingleQuery[allQuery.size()]),
				queryFieldInfo.userSelectFields, queryFieldInfo.returnSelectFields, mp.optimization,
				allCtx, mp.shouldSelectPK);

		return mq;
	}

	/**
	 * Merges each non-null key field into returnSelectFields unless isSameWith finds it already
	 * there, and replaces the array only when it grew.
	 */
	private void resestReturnSelectFields(List<PropertyField> shouldSelectPKList,
			QueryFieldInfo queryFieldInfo, Map<String, List<PropertyField>> selectObjMap,
			QContext allctx) {

		List<PropertyField> buf1 = new ArrayList<>(Arrays.asList(queryFieldInfo.returnSelectFields));
		for (PropertyField pf : shouldSelectPKList) {
			if(pf != null) {
				boolean exists = false;
				for(PropertyField useSelectField : buf1) {
					if(useSelectField.isSameWith(pf)) {
						exists = true;
						break;
					}
				}
				if(!exists) {
					buf1.add(pf);
				}
			}
		}
		if(buf1.size() > queryFieldInfo.returnSelectFields.length) {
			queryFieldInfo.returnSelectFields = buf1.toArray(new PropertyField[buf1.size()]);
		}

	}

	/**
	 * Returns true when the name itself or any of its dot-prefixes is missing from the map; e.g.
	 * "a.b.c" checks "a.b.c", "a.b" and "a". A name without a dot always yields false.
	 */
	private boolean checkFault(Map<String, List<PropertyField>> selectObjMap, String objName) {

		boolean hasFault = false;

		if(objName.contains(".")) {
			String[] parentNames = objName.split("\\.");
			String parentName = null;
			for(int i=0; i < parentNames.length; i++) {
				if(parentName == null) {
					parentName = objName;
				} else {
					parentName = parentName.substring(0,parentName.lastIndexOf("."));
				}
				if(!selectObjMap.containsKey(parentName)) {
					hasFault = true;
					return hasFault;
				}
			}
			return hasFault;
		}
		return hasFault;
	}
	/**
	 * Climbs from objName while the object is an entry type, recording each entry in
	 * entryObjectSet, and stops at the first non-entry owner. That owner's field list (created
	 * empty if absent) is then stored under every visited name, so fields of entries and their
	 * owner land in one list. If objName is not an entry, it is mapped to its own list.
	 */
	private List<PropertyField> getAndSetSharedProperties(Map<String, List<PropertyField>> selectObjMap,
			String objName, Set<String> entryObjectSet, QContext ctx) {

		String mainObjName = objName;
		Set<String> pathObjSet = new HashSet<>(2);
		pathObjSet.add(objName);
		while(true) {
			EntityItem ei = ctx.getEntityItem(mainObjName);
			if(ORMConfiguration.isEntryEntityType(ei.entityType)) {
				entryObjectSet.add(mainObjName);
				mainObjName = ORMUtil.getParentObjectName(mainObjName);
				pathObjSet.add(mainObjName);
			} else {
				break;
			}
		}
		List<PropertyField> pfList = selectObjMap.get(mainObjName);
		if(pfList == null) {
			pfList = new ArrayList<>();
		}

		for(String obj : pathObjSet) {
			selectObjMap.put(obj, pfList);
		}

		return pfList;
	}

	/*******************************************
	 * 将WHERE、HAVING中针对表的扩展属性字段转换为真正的字段名，支持多级子表:a->b>c
	 * 
	 * @param allCtx
	 */
	private void transFilter(String rootObjName, QContext allCtx) {
		// The same three arrays are passed through every transform, so a join, where or having
		// filter each sees the output of the previous transform in this fixed order.
		QFilter[][] allFilters = { mp.joinFilters, mp.whereFilters, mp.havings };

		// 转换查询字段为SQL
		QFilterJoinSQLTransFunction sqltf = new QFilterJoinSQLTransFunction();
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, sqltf);
		}

		// 转换多选基础资料属性条件
		QFilterMulBasedataPropTransFunction bptf = new QFilterMulBasedataPropTransFunction(rootObjName, allCtx);
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, bptf);
		}
		// 转换加密字段条件
		QFilterDecryptTransFunction decrypttf = new QFilterDecryptTransFunction(rootObjName, allCtx);
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, decrypttf);
		}
		// 转换查询字段为私有数据
		QFilterPrivacyPropTransFunction privacytf = new QFilterPrivacyPropTransFunction(rootObjName, allCtx);
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, privacytf);
		}
		//转换多类型基础资料字段
		QFilterMultiTypeBasedataFunction multiType = new QFilterMultiTypeBasedataFunction(mp);
		for(QFilter[] filters : allFilters) {
			doTransFilter(filters, multiType);
		}
		// 转换FTLIKE条件
		QFilterFtlikeTransFunction ftlikeTrans = new QFilterFtlikeTransFunction(rootObjName, allCtx);
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, ftlikeTrans);
		}
		// 子表上只按关联字段过滤的条件，提升为父表上的外键条件
		Set<String> cannotUpObjectName = new HashSet<>();
		Map<QFilter, String> objectSingleFilterSet = new HashMap<>();
		List<QFilter> fs = new ArrayList<>(4);
		for (QFilter[] filters : allFilters) {
			if (filters != null) {
				for (QFilter farray : filters) {
					fs.clear();
					fs.add(farray);
					// The top filter and its nested filters are examined together, so a nested
					// condition can also block or allow promotion for its object.
					farray.getNests(true).forEach(f -> fs.add(f.getFilter()));

					for (QFilter filter : fs) {
						String ep = filter.getProperty();
						int pos = ep.lastIndexOf('.');
						// A property without a dot belongs to the root and has nothing to promote.
						if (pos == -1) continue;

						String fullEntityName = rootObjName + "." + ep.substring(0, pos).toLowerCase(); // 条件的子表名称
						EntityItem ei = allCtx.getEntityItem(fullEntityName);
						// Paths that the context does not know, such as expressions or unknown
						// names, are ignored rather than marked as blocked.
						if (ei == null) continue;
						String propertyName = ep.substring(pos + 1).toLowerCase(Locale.ENGLISH);

						boolean canBeUpped = false;
						if (!(filter.isJoinFilter() // 表连接很重要，不能太随意修改。
								|| ORMConfiguration.isEntryEntityType(ei.entityType) // 分录下的值表达式是计算方式，不能修改
								|| ORMConfiguration.isMulBasedata(ei.entityType) // 多类型基础资料下的值表达式是计算方式，不能修改
								|| cannotUpObjectName.contains(fullEntityName) // 之前发现了，就不再检查了，省点事吧。
						)) { // 要排除值是表达式的情况，如：分录窗口控件，创建人=创建人 and cur.name = y.name

							// An expression value only survives promotion when it parses to a real
							// expression; any other parsed value blocks the whole object.
							if (filter.isExpressValue()) { // 这里要判断下处理情况
								PropertyField pf = filter.__getParsedExpressValue(allCtx);
								if (pf == null || !pf.isExpress()) { // 不是表达式，那就获取不出来。所以要做这个判断。
									cannotUpObjectName.add(fullEntityName);
									continue;
								}
							}

							if (propertyName.equalsIgnoreCase(ei.joinProperty.getSubJoinPropertyType().getName())) {
								canBeUpped = true;
								objectSingleFilterSet.put(filter, fullEntityName); // 备份上条件，方便提出处理。
							}
						}
						if (!canBeUpped) {
							cannotUpObjectName.add(fullEntityName);
						}
					}
				}
			}
		}
		for (Map.Entry<QFilter, String> entry : objectSingleFilterSet.entrySet()) {
			String fullEntityName = entry.getValue();
			if (cannotUpObjectName.contains(fullEntityName)) continue;
			QFilter filter = entry.getKey();
			// The new property is the object path without the root and its dot, e.g.
			// "bill.customer" becomes "customer".
			filter.__setProperty(fullEntityName.substring(rootObjName.length() + 1));
		}
	}

	/**
	 * Replaces each element with the transform's result; a null array is skipped, but elements are
	 * dereferenced without a null check.
	 */
	private void doTransFilter(QFilter[] filters, Function<QFilter, QFilter> tf) {
		if (filters != null) {
			for (int i = 0, n = filters.length; i < n; i++) {
				filters[i] = filters[i].trans(tf);
			}
		}
	}

	/*******************************************
	 * 根据条件字段的own所指定的对象名称来对比较条件创建Map
	 * 
	 * @param filters
	 * @param rootObjName
	 * @return
	 */
	private Map<String, QFilter> createObjFilterMap(QFilter[] filters, String rootObjName, QContext ctx,
			boolean isJoinFilters) {
		// Null or empty input gives an empty map, so callers can always look up by object name.
		Map<String, QFilter> filterMap = new HashMap<String, QFilter>();
		if (filters == null || filters.length <= 0) {
			return filterMap;
		}
		for (QFilter filter : filters) {
			// Each filter is parsed against the context before its fields are read, since
			// __getParsedPropertyFields below depends on it.
			filter.toQParameter(ctx);
			String objName;
			if (isJoinFilters) { // 支持两种方式的写法：1.A.B；2.B
				// The relative form "B" is tried first as "root.B"; if the context has no such
				// entity, the path is kept as written, as for a full "A.B" form.
				objName = filter.getJoinEntityPath().toLowerCase();
				String tryFullObjName = rootObjName + "." + objName;// 先尝试B
				if (ctx.getEntityItem(tryFullObjName) != null) {
					objName = tryFullObjName;
				}
			} else {
				// A TreeSet makes the choice stable: when a filter touches several objects, the
				// alphabetically first full object name owns it.
				Set<String> objNameSet = new TreeSet<>();
				for (PropertyField pf : filter.__getParsedPropertyFields()) {
					if (pf == null) {
						continue;
					}
					objNameSet.add(pf.getFullObjectName());
				}
				if (objNameSet.isEmpty()) { // 值是个常量。即恒等式：1=1
					objName = rootObjName;
				} else if (objNameSet.size() == 1) {
					objName = objNameSet.iterator().next();
				} else {
					objName = objNameSet.iterator().next(); // 都是本节点字段，取第一个就行了。
				}
			}

			// body的汇总合并
			if (!filter.isJoinFilter()) {
				// Where and having filters on an entry are moved to its non-entry owner, whose
				// query selects the entry's rows; join filters keep their own path.
				objName = resetNameIfEntry(ctx, objName); // body处理分录
			}
			// Several filters for the same object are combined with AND into one filter per key.
			QFilter mergedFilter = filterMap.get(objName);
			if (mergedFilter == null) {
				mergedFilter = filter;
			} else {
				mergedFilter = mergedFilter.and(filter);
			}
			filterMap.put(objName, mergedFilter);
		}
		return filterMap;
	}

	// 当条件字段属于分录时，将对象指向父表。
	private String resetNameIfEntry(QContext ctx, String objName) {
		// e.g. "bill.entry.sub" where both "entry" and "sub" are entries climbs to "bill". The
		// climb stops at the first non-entry, at a name without a dot, or at a name the context
		// does not know, and an unknown start name is returned unchanged.
		EntityItem entityItem = ctx.getEntityItem(objName);
		if (entityItem == null || entityItem.entityType == null) return objName;
		boolean isEntry = ORMConfiguration.isEntryEntityType(entityItem.entityType); // 判断是否是分录
		while (isEntry) {// 指向了分录
			int index = objName.lastIndexOf(".");
			if (index <= 0) {
				break;
			}
			objName = objName.substring(0, index);
			EntityItem upEntityItem = ctx.getEntityItem(objName);
			if (upEntityItem == null || upEntityItem.entityType == null) break;
			isEntry = ORMConfiguration.isEntryEntityType(upEntityItem.entityType);
			if (!isEntry) break;
		}
		return objName;// 新表名（即父表）
	}

	private QueryFieldInfo parseQueryFieldInfo() {
		// 解析出selectFields中*部分的字段，并补充隐私数据需要的主键

		// 处理多类型基础资料过滤对应的查询字段
		mp.selectFields = preHandle(mp.selectFields, getAllFilters());

		String rootObjName = mp.entityType.getName().toLowerCase();
		QueryFieldInfo ret = new QueryFieldInfo();
		List<PropertyField> pfs;
		try {
			pfs = SelectFields.parseFrom(mp.selectFields).createPropertyFields(rootObjName);
		} catch (Exception e) {
			// Any parse failure is rethrown with the root name and the select string attached,
			// keeping the original as cause.
			throw new IllegalArgumentException(rootObjName + " select field error: " + mp.selectFields, e);
		}
		/* 由于createPropertyFields不会处理*，需要这里特殊处理一下 */
		List<String> newFields = new ArrayList<>();
		// Iterates over a copy because "*" entries are removed from pfs during the loop.
		for (PropertyField field : new ArrayList<PropertyField>(pfs)) {
			if ("*".equals(field.getName())) {
				String aliasPrefix = field.getAlias();
				// An alias that itself contains "*" is treated as no alias, so the expanded fields
				// keep their own names.
				if (aliasPrefix.indexOf('*') != -1) {
					aliasPrefix = null;
				}

				EntityTypeItem eti = getEntityType(field.getFullObjectName(), true);

				String addedObjPrefix;
				// An empty object name means the root, so "*" expands to "bill.<prop>", while
				// "entry.*" expands to "bill.entry.<prop>".
				if (field.getFullObjectName().length() == 0) {
					addedObjPrefix = rootObjName + ".";
				} else {
					addedObjPrefix = rootObjName + "." + field.getFullObjectName().toLowerCase() + ".";
				}

				DataEntityPropertyCollection ps = eti.type.getProperties();

				collectAutoSelectFields(addedObjPrefix, aliasPrefix, ps, newFields);
				pfs.remove(field);
			}
		}
		// Expanded fields are added after all explicit fields, in the order collected.
		for (String newField : newFields) {
			PropertyField pf = new PropertyField(newField.trim());
			pfs.add(pf);
		}
		// 用于最后的返回，保留返回自定义字段
		ret.returnSelectFields = pfs.toArray(new PropertyField[pfs.size()]);

		// 添加加密私有数据隐藏字段
		addPkToPrivacy(pfs);
		ret.innerSelectFields = pfs.toArray(new PropertyField[pfs.size()]);
		ret.userSelectFields = pfs.toArray(new PropertyField[pfs.size()]);

		return ret;
	}

	/**
	 * Skips collection and complex properties, db-ignored properties, and "xxx_id" when "xxx"
	 * exists in the same collection. The fields of a multi-language property are flattened into
	 * the same prefix without pkid and localeid. With prefix "bill.entry." and alias prefix "e_",
	 * a property qty gives "bill.entry.qty e_qty". Exact duplicates are added once.
	 */
	private void collectAutoSelectFields(String addedObjPrefix, String aliasPrefix,
			DataEntityPropertyCollection ps, List<String> newFields) {
		for (int j = 0, n = ps.size(); j < n; j++) {
			IDataEntityProperty dp = ps.get(j);
			if (dp instanceof ICollectionProperty) {
				if (dp instanceof DynamicLocaleProperty) {
					// 多语字段去掉pkid和localeid
					DataEntityPropertyCollection localePs = ((DynamicLocaleProperty) dp)
							.getDynamicCollectionItemPropertyType().getProperties();
					DataEntityPropertyCollection selectPs = new DataEntityPropertyCollection(
							new ArrayList<IDataEntityProperty>(localePs.size() - 2), localePs.getParent(), true);
					for (IDataEntityProperty p : localePs) {
						String name = p.getName().toLowerCase();
						if (name.equals("pkid") || name.equals("localeid")) {
							continue;
						}
						selectPs.add(p);

					}
					this.collectAutoSelectFields(addedObjPrefix, aliasPrefix, selectPs, newFields);
					continue;
				}
				continue;
			} else if (dp instanceof IComplexProperty) {
				continue;
			} else if (ORMUtil.isDbIgnore(dp)) {
				continue;
			}
			String name = dp.getName().toLowerCase();
			if (name.endsWith("_id")) {
				if (ps.containsKey(name.substring(0, name.length() - 3))) {
					continue;
				}
			}
			String added = addedObjPrefix + dp.getName();
			if (aliasPrefix != null && aliasPrefix.length() > 0) {
				added += " " + aliasPrefix + dp.getName();
			}
			if (newFields.indexOf(added) == -1) newFields.add(added);
		}
	}

	/**
	 * Alias example: ("bill", "entry.f7", "fk", true) gives "INNER_entry_f7"; with an empty path
	 * the property name is used, as in "INNER_fid". The field is registered in the context only
	 * when ps has no equal field, and it is returned only when it is not an inner key; otherwise
	 * the result is null.
	 */
	private PropertyField addQueryPrimaryKey(String objName, String withoutRootObjName, String propertyName,
			boolean asInnerPK, List<PropertyField> ps, QContext ctx) {

		String alias;
		if (asInnerPK) {
			String suffix;
			if (withoutRootObjName.length() == 0) {
				suffix = propertyName;
			} else {
				suffix = withoutRootObjName.replace('.', '_');
			}
			alias = "INNER_" + suffix;
		} else {
			alias = null;
		}
		PropertyField sf = new PropertyField(objName, propertyName, alias);
		boolean exist = false;
		for (PropertyField p : ps) {
			if (p.isSameWith(sf)) {
				exist = true;
			}
		}
		if (!exist) {
			sf = ctx.addSelectField(sf);
			return asInnerPK ? null : sf;
		} else {
			return null;
		}
	}

	/**
	 * Follows the same alias and de-duplication rules as addQueryPrimaryKey; it is used for the
	 * parent-key link of multi-select base data objects.
	 */
	private PropertyField addFid(String objName, String withoutRootObjName, String propertyName,
			boolean asInnerPK, List<PropertyField> ps, QContext ctx) {

		String alias;
		if (asInnerPK) {
			String suffix;
			if (withoutRootObjName.length() == 0) {
				suffix = propertyName;
			} else {
				suffix = withoutRootObjName.replace('.', '_');
			}
			alias = "INNER_" + suffix;
		} else {
			alias = null;
		}
		PropertyField sf = new PropertyField(objName, propertyName, alias);
		boolean exist = false;
		for (PropertyField p : ps) {
			if (p.isSameWith(sf)) {
				exist = true;
			}
		}
		if (!exist) {
			sf = ctx.addSelectField(sf);
			return asInnerPK ? null : sf;
		} else {
			return null;
		}
	}

	/**
	 * Cached by lowercase full name; a miss resolves the parent path first and then the last
	 * segment as a property of the parent, and the segment becomes parentFK. Collection properties
	 * give their item type. Complex properties give the referenced base data type when onlyAtCache
	 * is set or the property is a FlexProp, and otherwise a type looked up by full object name.
	 * Any other case, including an unknown property, is looked up as an entity by the segment
	 * name.
	 */
	private EntityTypeItem getEntityType(String objName, boolean onlyAtCache) {
		if (objName.length() == 0) {
			objName = mp.entityType.getName();
		}
		objName = objName.toLowerCase();
		EntityTypeItem typeItem = entityTypeMap.get(objName);
		if (typeItem == null) {
			int pos = objName.lastIndexOf('.');
			String parentObjName;
			String subObj;
			if (pos != -1) {
				parentObjName = objName.substring(0, pos);
				subObj = objName.substring(pos + 1);
			} else {
				parentObjName = mp.entityType.getName().toLowerCase();
				subObj = objName;
			}
			IDataEntityType parentType = getEntityType(parentObjName, onlyAtCache).type;
			IDataEntityProperty fk = getProperty(parentType, subObj);
			if (fk instanceof ICollectionProperty) {
				IDataEntityType type = ((ICollectionProperty) fk).getItemType();
				typeItem = new EntityTypeItem(type, subObj);
				entityTypeMap.put(objName, typeItem);
			} else if (fk instanceof IComplexProperty) {
				IDataEntityType type;
				if (onlyAtCache
						|| "kd.bos.entity.property.FlexProp".equalsIgnoreCase(fk.getClass().getName())) {
					type = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) fk,
							mp.entityTypeCache);
				} else {
					type = ORMConfiguration.innerGetDataEntityType(objName, mp.entityTypeCache);
				}
				typeItem = new EntityTypeItem(type, subObj);
				entityTypeMap.put(objName, typeItem);
			} else {
				try {
					IDataEntityType type = ORMConfiguration.innerGetDataEntityType(subObj,
							mp.entityTypeCache);
					typeItem = new EntityTypeItem(type, subObj);
					entityTypeMap.put(objName, typeItem);
				} catch (EntityNotExistsException e) {
					// A missing entity becomes a runtime error naming the parent type and the
					// segment, with the original exception as cause.
					throw new RuntimeException(
							BosRes.get("bos-ormengine", "MultiQueryBuilder_0", "{0}属性不存在或未设置字段:{1}",
									new Object[] { parentType.getName(), subObj }),
							e);
				}
			}
		}
		return typeItem;
	}

	/**
	 * An exact-name lookup comes first, then a case-insensitive scan; null means the type has no
	 * such property.
	 */
	private IDataEntityProperty getProperty(IDataEntityType type, String property) {
		IDataEntityProperty ret = type.getProperties().get(property);
		if (ret == null) {
			property = property.toLowerCase(Locale.ENGLISH);
			DataEntityPropertyCollection cc = type.getProperties();

			for (int i = 0, n = cc.size(); i < n; i++) {
				IDataEntityProperty p = cc.get(i);
				String name = p.getName().toLowerCase(Locale.ENGLISH);
				if (property.equals(name)) {
					return p;
				}
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return mp.entityType + ", " + mp.selectFields + ", " + Arrays.toString(mp.whereFilters);
	}

	/**
	 * Cache entry of getEntityType: the resolved type plus the FK text used to link the child to
	 * its parent, rewritten during build().
	 */
	private static class EntityTypeItem {
		private String parentFK;
		private IDataEntityType type;

		private EntityTypeItem(IDataEntityType type, String parentFK) {
			this.parentFK = parentFK;
			this.type = type;
		}
	}

	/**
	 * innerSelectFields and userSelectFields include privacy ids; returnSelectFields holds only
	 * what the user asked for, plus the key fields merged in when shouldSelectPK is set.
	 */
	private static class QueryFieldInfo {
		PropertyField[] innerSelectFields;
		PropertyField[] userSelectFields;
		PropertyField[] returnSelectFields;
	}

	/**
	 * 获取共享父亲库集合
	 */
	private List<DBConfig> getParentSharings(SingleQuery parentQuery, SingleQuery subQuery) {
		// 子实体共享父实体所在的库
		List<DBConfig> parentSharing = new ArrayList<>();

		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		// Both table sets come from getTables with all flags on, and are resolved through the
		// tenant and account of the current request.
		Set<String> parentTables = parentQuery.getTables(true, true, true, true);
		Set<String> subTables = subQuery.getTables(true, true, true, true);
		Set<DBConfig> parentDBConfigSet = DataSourceFactory.getDBConfigs(tenantId, parentQuery.getDBRoute().getRouteKey(), accountId,
				parentTables.toArray(new String[parentTables.size()]));
		Set<DBConfig> subDBConfigSet = DataSourceFactory.getDBConfigs(tenantId, subQuery.getDBRoute().getRouteKey(), accountId,
				subTables.toArray(new String[subTables.size()]));
		// Each parent config is taken at most once: the first sub config it can share with is
		// enough. An empty result means the two queries cannot be joined in one database.
		for (DBConfig parentConf : parentDBConfigSet) {
			for (DBConfig conf : subDBConfigSet) {
				if (parentConf.canSharing(conf)) {
					parentSharing.add(parentConf);
					break;
				}
			}
		}
		return parentSharing;
	}

	/**
	 * Iterates over a copy of the map because new object keys may be put into selectObjMap inside
	 * the loop.
	 */
	private void generateINNER(QContext allCtx, String rootObjectName, Map<String, List<PropertyField>> selectObjMap, Map<String, QFilter> allWhereFilterMap) {
		Map<String, List<PropertyField>> newSelectObjMap = new HashMap<>();
		newSelectObjMap.putAll(selectObjMap);
		newSelectObjMap.keySet().stream().forEach(objName -> {
			QFilter filter = allWhereFilterMap.get(objName);
			// Only the top-level operator of the merged filter is checked, so exists tests nested
			// under an AND are not handled here.
			if (filter != null && ("not exists".equalsIgnoreCase(filter.getCP()) || "exists".equalsIgnoreCase(filter.getCP()))) {
				List<PropertyField> propertyFields = selectObjMap.get(objName);
				if (CollectionUtils.isEmpty(propertyFields)) {
					propertyFields = new ArrayList<>();
				}
				EntityItem entityItem;
				String fieldProperty;
				int index = filter.getProperty().lastIndexOf(".");
				EntityItemProperty propertyItem;
				IDataEntityProperty propertyType;
				fieldProperty = filter.getProperty();
				// A dotted property is resolved against its own object; e.g. "entry.material"
				// selects column material on "bill.entry" with alias "INNER_entry.material".
				if (index != -1) {
					objName = rootObjectName + "." + filter.getProperty().substring(0, index);
					entityItem = allCtx.getEntityItem(objName);
					fieldProperty = filter.getProperty().substring(index + 1);
					propertyItem = entityItem.getPropertyItem(fieldProperty);
					propertyType = propertyItem.getPropertyType();
				} else {
					entityItem = allCtx.getEntityItem(objName);
					propertyItem = entityItem.getPropertyItem(fieldProperty);
					propertyType = propertyItem.getPropertyType();
				}
				// Entry and multi-select base data properties are skipped; for them
				// addSubQueryNode links through fentryid, fdetailid or fid, or through the
				// parent's primary key.
				if (!("kd.bos.entity.property.EntryProp".equals(propertyType.getClass().getName()) || "kd.bos.entity.property.MulBasedataProp".equals(propertyType.getClass().getName())))
						{
					PropertyField field = new PropertyField(objName, fieldProperty, "INNER_" + filter.getProperty());
					field.setEntityAlias(entityItem.getFullObjectName());
					field.setEntityType(entityItem.entityType);
					field.setPropertyItem(propertyItem);
					field.setPeropertyType(propertyItem.getPropertyType());
					propertyFields.add(field);
					selectObjMap.put(objName,propertyFields);
				}
			}
		});
	}

	/**
	 * Handles the exists tests of the where filter built for parentQuery, both the top one and the
	 * nested ones; the value must be a QFilterValue holding the inner filter. The top check
	 * compares case-sensitively, the nested one ignores case.
	 */
	private void generateSubMultiQuery(SingleQuery parentQuery, QContext allCtx) {

			SingleQuery.QueryParameter queryParameter = parentQuery.getQueryParameter();
			QFilter filter = queryParameter.genQueryParameterWhereQFilter;
			if (queryParameter.genQueryParameterWhereQFilter != null) {
				String cp = filter.getCP();
				Object value = filter.getValue();
				if (("exists".equals(cp) || "not exists".equals(cp)) && value instanceof QFilterValue) {
					QFilter subFilter = ((QFilterValue) value).getValue();
					String fkProperty = filter.getProperty();
					QFilter existsFilter = filter;
					addSubQueryNode(allCtx, fkProperty, subFilter, parentQuery, existsFilter);
				}

				List<QFilter.QFilterNest> nests = filter.getNests(true);
				for (QFilter.QFilterNest nest : nests) {
					cp = nest.getFilter().getCP();
					value = nest.getFilter().getValue();
					if (!cp.equalsIgnoreCase("not exists") && !cp.equalsIgnoreCase("exists")
							|| !(value instanceof QFilterValue)) {
						continue;
					}
					String fkProperty = nest.getFilter().getProperty();
					QFilter existsFilter = nest.getFilter();
					QFilter subFilter = ((QFilterValue) value).getValue();
					addSubQueryNode(allCtx, fkProperty, subFilter, parentQuery, existsFilter);
				}
			}

	}

	private void addSubQueryNode(QContext allCtx, String fkProperty, QFilter subFilter, SingleQuery parentQuery,
								 QFilter existsFilter) {
		// 能进到这里面的都是exists查询,子查询字段固定为id
		String rootFullObjectName = allCtx.getMainEntityItem().getFullObjectName();
		// The default correlation column is on the root table alias; the branches below switch to
		// the sub object's table, its "_l" multi-language table, or its table-group table.
		String value = allCtx.getSimpleEntityAliasMap().get(rootFullObjectName) + ".";
		IDataEntityProperty propertyType = null;
		int dotIndex = fkProperty.lastIndexOf(".");
		if (dotIndex != -1) {
			String fkFullObjectName = rootFullObjectName + "." + fkProperty.substring(0, dotIndex);
			propertyType = allCtx.getEntityItem(fkFullObjectName).getPropertyItem(fkProperty.substring(dotIndex + 1))
					.getPropertyType();
			PropertyField field = existsFilter.__getParsedProperty(allCtx);
			if (propertyType != null && ORMConfiguration.isMultiLangPropertyType(propertyType)
					&& (!ORMConfiguration.useSingleLang() || field != null && !field.isGLField())) {
				fkFullObjectName += "_l";
			} else if (propertyType != null && StringUtils.isNotEmpty(propertyType.getTableGroup())) {
				fkFullObjectName += "_" + propertyType.getTableGroup().toLowerCase();
			}
			value = allCtx.getSimpleEntityAliasMap().get(fkFullObjectName) + ".";
		} else {
			PropertyField field = existsFilter.__getParsedProperty(allCtx);
			propertyType = allCtx.getEntityItem(rootFullObjectName).getPropertyItem(fkProperty).getPropertyType();
			if (propertyType != null && ORMConfiguration.isMultiLangPropertyType(propertyType)
					&& (!ORMConfiguration.useSingleLang() || field != null && !field.isGLField())) {
				value = allCtx.getSimpleEntityAliasMap().get(rootFullObjectName + "_l") + ".";
			} else if (propertyType != null && StringUtils.isNotEmpty(propertyType.getTableGroup())) {
				value = allCtx.getSimpleEntityAliasMap()
						.get(rootFullObjectName + "_" + propertyType.getTableGroup().toLowerCase()) + ".";
			}
		}
		// Without a property type there is no correlation column, so the exists test is left as it
		// is.
		if (propertyType == null) {
			return;
		}
		// For a multi-select base data property the link column depends on the owner: fdetailid
		// under a sub-entity, fentryid under an entry, and fid otherwise.
		if (propertyType.getClass() != null
				&& "kd.bos.entity.property.MulBasedataProp".equals(propertyType.getClass().getName())) {
			// 这就是个多类型基础资料
			if (propertyType.getParent() != null && ORMConfiguration.isSubEntityType(propertyType.getParent())) {
				value += "fdetailid";
			} else if (propertyType.getParent() != null
					&& ORMConfiguration.isEntryEntityType(propertyType.getParent())) {
				value += "fentryid";
			} else {
				value += "fid";
			}
		} else {
			value += propertyType.getAlias();
		}

		Map<String, IDataEntityType> entityTypeCache = new HashMap<>();
		IDataEntityType dt = getIDataEntityType(propertyType, allCtx, entityTypeCache);
		if (dt == null) {
			throw new IllegalArgumentException("the fkproperty's entity is not exists!");
		}
		// The sub-query runs on the route of the target entity and by default selects and compares
		// its id.
		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		String selectFields = "id";
		String property = "id";

		if (propertyType instanceof DynamicSimpleProperty) {
			// A multi-language text property is correlated on its own column in the root "_l"
			// table, and the sub-query compares the FK property itself instead of id.
			if ("kd.bos.entity.property.MuliLangTextProp".equals(propertyType.getClass().getName())) {
				value = (String) allCtx.getSimpleEntityAliasMap().get(rootFullObjectName + "_l") + "."
						+ propertyType.getAlias();
				property = fkProperty;
			}
			// 普通子表或者隔离子实体实体
		} else if ("kd.bos.entity.EntryType".equals(dt.getClass().getName())
				|| "kd.bos.entity.SubEntryType".equals(dt.getClass().getName())) {
			// For an entry target, the select path and filter paths are prefixed with every
			// ancestor, e.g. dt "entry" under "bill" gives "bill.entry.id". After the loop, dt is
			// the top ancestor, whose primary key on the root alias becomes the correlation
			// column.
			selectFields = dt.getName() + ".id";
			// 逐级向上给子查询对象生成需要查询的selectFiels和子查询的where子句对象
			String fullObjectName = dt.getName();
			dt = dt.getParent();
			while (dt != null) {
				selectFields = dt.getName() + "." + selectFields;
				fullObjectName = dt.getName() + "." + fullObjectName;
				IDataEntityType currentParent = dt.getParent();
				if (currentParent == null) {
					break;
				} else {
					dt = currentParent;
				}
			}
			// A constant filter ("1") and properties already under the full path are left as they
			// are.
			if (!"1".equals(subFilter.getProperty()) && !subFilter.getProperty().startsWith(fullObjectName + ".")) {
				String filterProperty = fullObjectName + "." + subFilter.getProperty();
				subFilter.__setProperty(filterProperty);
			}
			List<QFilter.QFilterNest> nests = subFilter.getNests(true);
			if (!CollectionUtils.isEmpty(nests)) {
				for (QFilter.QFilterNest nest : nests) {
					QFilter nestFilter = nest.getFilter();
					String nestPropety = nestFilter.getProperty();
					if (!nestPropety.startsWith(fullObjectName + ".")) {
						nestPropety = fullObjectName + "." + nestPropety;
					}
					nestFilter.__setProperty(nestPropety);
				}
			}
			value = allCtx.getSimpleEntityAliasMap().get(rootFullObjectName) + "." + dt.getPrimaryKey().getAlias();
		}

		// The correlation condition (property = outer column) is flagged as exists and combined
		// with the user's inner filter.
		QFilter and = new QFilter(property, "=", value);
		and.setExistsFilter(true);
		and.and(subFilter);
		MultiQuery multiQuery = MultiQuery.create(dbRoute, dt, selectFields, false, and.toArray(), null, null, null, -1,
				mp.start, mp.limit, mp.entityTypeCache, mp.ormHint, mp.optimization, null);
		SingleQuery[] queries = multiQuery.getQueries();

		// Also marks every generated query as an exists sub-query; sameDB is false as soon as one
		// query shares no database with the parent.
		boolean sameDB = isSameDB(multiQuery, parentQuery);

		// 交给前端解析
		if (!sameDB) {
			// Across databases the sub-query is rebuilt without the correlation condition, and
			// each query carries the exists filter, so the test is resolved after this query runs
			// instead of inside the SQL.
			multiQuery = MultiQuery.create(dbRoute, dt, "id", false, subFilter.toArray(), null, null, null, -1,
					mp.start, mp.limit, mp.entityTypeCache, mp.ormHint, mp.optimization, null);
			queries = multiQuery.getQueries();
			for (SingleQuery query : queries) {
				query.setExistsSubquery(true);
				query.setExistsQFilter(existsFilter);
			}

		}

		// Queries of the sub-query are first merged where they share a database, and the resulting
		// tree root is what gets attached.
		QueryTreeNode root = QueryTreeNode.create(queries);
		this.joinInSameDatabase(root);
		if (!sameDB) {
			if (root != null) {
				parentQuery.addSubQueryNode(root);
			}
		} else {
			// 别名不一样，需要替换
			QueryUtils.replayceTalbAilas(parentQuery.getCtx().getSimpleEntityAliasMap(), root.getQuery());
			QFilter filter1 = parentQuery.getAllWhereFilterMap().get(parentQuery.getFullObjName());// 要能取出
			if (filter1 == null) {
				return;
			}
			QFilter exsitFilterValue = ((QFilterValue) existsFilter.getValue()).getValue();
			Object filterValue = filter1.getValue();
			String cp = filter1.getCP().toLowerCase(Locale.ENGLISH);
			// The parent where filter and its nested filters get the node only when property,
			// inner property, operator and value all match this exists test.
			if (filter1 != null && ("exists".equals(cp) || "not exists".equals(cp))
					&& filter1.getProperty().equals(existsFilter.getProperty())
					&& ((QFilterValue) filterValue).getValue().getProperty()
							.equals(exsitFilterValue.getProperty())
					&& ((QFilterValue) filterValue).getValue().getCP().equals(exsitFilterValue.getCP())
					&& ((QFilterValue) filterValue).getValue().getValue().equals(exsitFilterValue.getValue())) {
				filter1.setSubQueryNode(root);
				filter1.setParseExistsValue(true);
			}
			List<QFilter.QFilterNest> nests = filter1.getNests(true);
			for (QFilter.QFilterNest nest : nests) {
				QFilter nestFilter = nest.getFilter();
				cp = nestFilter.getCP();
				filterValue = nestFilter.getValue();
				if (nestFilter != null && ("exists".equals(cp) || "not exists".equals(cp))
						&& nestFilter.getProperty().equals(existsFilter.getProperty())
						&& ((QFilterValue) filterValue).getValue().getProperty()
								.equals(exsitFilterValue.getProperty())
						&& ((QFilterValue) filterValue).getValue().getCP().equals(exsitFilterValue.getCP())
						&& ((QFilterValue) filterValue).getValue().getValue()
								.equals(exsitFilterValue.getValue())) {
					nestFilter.setSubQueryNode(root);// 设置上子查询的查询结果，供本查询填充使用
					nestFilter.setParseExistsValue(true);// 本次前端解析好了相关的值

				}
			}
			existsFilter.setSubQueryNode(root);// 无论外面是什么，都要设置上子查询的查询结果，供本查询填充使用
			existsFilter.setParseExistsValue(true);// 本次前端解析好了相关的值

		}
	}

	/**
	 * Complex properties resolve to their referenced entity by name through the passed cache;
	 * collection properties resolve to the context item at the path built from their ancestors'
	 * names plus the property name; any other property resolves to its owner type.
	 */
	private IDataEntityType getIDataEntityType(IDataEntityProperty next, QContext allCtx,
			Map<String, IDataEntityType> entityTypeCache) {
		if (next instanceof DynamicComplexProperty) {
			DynamicComplexProperty complexProperty = ((DynamicComplexProperty) next);
			String entityName = complexProperty.getDynamicComplexPropertyType().getName();
			return ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		} else if (next instanceof DynamicCollectionProperty) {
			DynamicCollectionProperty collectionProperty = (DynamicCollectionProperty) next;
			IDataEntityType parentType = collectionProperty.getParent();
			String objName = collectionProperty.getName();
			while (parentType != null) {
				objName = parentType.getName() + "." + objName;
				parentType = parentType.getParent();
			}
			return allCtx.getEntityItem(objName).entityType;
		}
		return next.getParent();
	}

	/**
	 * Post-order merge: each child's subtree is processed first, and the child is then folded into
	 * its parent when they share a database, or when the child's table maps to a cross-database
	 * table for the parent's route. A merged child's children are re-attached to root and appended
	 * to the loop. Index example: removing child 1 of 3 sets i back to 0 and n to 2, so the next
	 * pass reads the element that moved into slot 1.
	 */
	private void joinInSameDatabase(QueryTreeNode root) {
		if (!mp.optimization.isJoinInSameDatabase())
			return;
		if (root.isLeaf())
			return;
		List<QueryTreeNode> children = root.getChildren();
		for (int i = 0, n = children.size(); i < n; i++) {
			QueryTreeNode child = children.get(i);
			this.joinInSameDatabase(child);
			SingleQuery parentQuery = root.getQuery();
			SingleQuery query = child.getQuery();

			JoinDBTodo.test();
			List<DBConfig> parentSharing = this.getParentSharings(parentQuery, query);
			if (parentSharing.isEmpty()) {// 还要针对解耦和子表做个判断
				String crossToRouteKey = parentQuery.getDBRoute().getRouteKey();// 主库路由
				String table = query.getDataEntityType().getAlias().toLowerCase();
				String crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(table, crossToRouteKey,
						query.withCrossDBObjectOrFilter() || parentQuery.withCrossDBObjectOrFilter());
				// A different mapped table name means the child table can be reached from the
				// parent's route, so the parent's own DB configs are reused as the shared set.
				if (!table.equals(crossDBTable)) {
					// 存在跨库表映射时，视为与父查询同库
					parentSharing.addAll(parentQuery.getDBConfigSet());
				}

			}
			if (!parentSharing.isEmpty()) {
				child.removeFromParent();
				root.setQuery(parentQuery.optMerge(query));
				parentQuery.setDBConfigSet(new HashSet<>(parentSharing));// 更新父亲节点集合
				i--;
				n--;

				List<QueryTreeNode> addChildren = child.getChildren();
				if (addChildren.size() > 0) {
					for (QueryTreeNode subNode : addChildren) {
						subNode.addToParent(root);
					}

					n += addChildren.size();
				}

			}

		}

	}

	/**
	 * Every query must share a database with the parent; an empty query array gives true. As a
	 * side effect, each query is flagged as an exists sub-query.
	 */
	private boolean isSameDB(MultiQuery multiQuery, SingleQuery parentQuery) {
		SingleQuery[] queries = multiQuery.getQueries();
		boolean sameDB = true;
		for (SingleQuery query : queries) {
			query.setExistsSubquery(true);
			List<DBConfig> parentSharings = this.getParentSharings(query, parentQuery);
			if (parentSharings.isEmpty()) { // 从exists子句中排查出来的子查询与父查询不在同一个库/组合库中，需要前端进行行连
				sameDB = false;
			}

		}
		return sameDB;
	}

	/**
	 * 合并跨库db|
	 * 
	 * @param allCtx
	 * @param rootObjectName
	 */
	private void handlCrossDBOR(QContext allCtx, String rootObjectName) {
		// Each where filter is passed to CrossDBORQuery in order, before the where filters are
		// grouped by object.
		if (mp.whereFilters != null && mp.whereFilters.length > 0) {
			for (QFilter filter : mp.whereFilters) {
				CrossDBORQuery.tranferFilterForCrossDBOR(allCtx, rootObjectName, filter);
			}
		}
	}

	/**
	 * Only the first filter (where, then join, then having, nests included) with a multi-select
	 * base data value is used. e.g. joinProperty "mb", baseDataName "bd": "mb.name,billno" becomes
	 * "bd.name as mb.name,billno,bd.id as mb.id", and "mb.name n" becomes "bd.name as n".
	 */
	private String preHandle(String selectFields, List<QFilter> filters) {
		if (StringUtils.isEmpty(selectFields)) {
			return selectFields;
		}
		if (CollectionUtils.isEmpty(filters)) {
			return selectFields;
		}
		String joinProperty = null;
		String baseDataName = null;
		boolean multiDataQuery = false;
		for (QFilter filter : filters) {
			if (filter == null) {
				continue;
			}
			Object value = filter.getValue();
			if (!(value instanceof MultiBaseDataFilterValue)) {
				continue;
			}
			MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
			joinProperty = multi.getJoinProperty();
			baseDataName = multi.getBaseDataName();
			multiDataQuery = true;
			break;
		}
		if (!multiDataQuery) {
			return selectFields;
		}
		// Items are split on commas only; items that start with a space or an "as" alias are
		// compared as written.
		String[] fields = selectFields.split(",");
		StringBuilder builder = new StringBuilder();
		boolean existsPKField = false;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].startsWith(joinProperty + ".")) {
				String[] columnAlias = fields[i].split(" ");
				if (columnAlias.length > 1) {
					String columnName = columnAlias[0].replaceAll(joinProperty + "\\.", baseDataName + ".");
					fields[i] = columnName + " as " + columnAlias[1];
				} else {
					String columnName = fields[i].replaceAll(joinProperty + "\\.", baseDataName + ".");
					fields[i] = columnName + " as " + fields[i];
				}
			}
			if (fields[i].startsWith(joinProperty + ".id")) {
				existsPKField = true;
			}
			builder.append(fields[i]);

			if (i < fields.length - 1) {
				builder.append(",");
			}
		}
		if (!existsPKField) {
			builder.append(",").append(baseDataName).append(".id as ").append(joinProperty).append(".id");
		}
		return builder.toString();
	}

	/**
	 * Flat list in order where, join, having; each filter is followed by its nested filters.
	 */
	private List<QFilter> getAllFilters() {
		List<QFilter> filtes = new ArrayList<>();
		getFilters(mp.whereFilters, filtes);
		getFilters(mp.joinFilters, filtes);
		getFilters(mp.havings, filtes);
		return filtes;
	}

	private void getFilters(QFilter[] filterArray, List<QFilter> filtes) {
		if (filterArray == null || filterArray.length == 0) {
			return;
		}
		for (QFilter filter : filterArray) {
			if (filter != null) {
				filtes.add(filter);
				List<QFilter.QFilterNest> nests = filter.getNests(true);
				if (!CollectionUtils.isEmpty(nests)) {
					for (QFilter.QFilterNest nest : nests) {
						filtes.add(nest.getFilter());
					}
				}
			}
		}
	}

	/**
	 * Conditions move into join filters only when the switch is on and every where condition is
	 * AND-combined and not a null test; the entity registration and the condition copy then run in
	 * that order.
	 */
	private void setInnerJoin(QContext allContext, Map<String, QFilter> allWhereFilterMap, Map<String, QFilter> allJoinFilterMap) {
		if (!ENABLE_INNERJOIN){
			return;
		}

		Map<String, EntityItem> innerJoinEntity = new HashMap<>();
		//主表名称
		String rootName = allContext.getMainEntityItem().getFullObjectName();
		//判断是否可以将外链接变为内链接：所有主表条件连接符均为and,且不为null
		boolean allAndFilter = this.tranferLeftJoinToInnerJoin(allWhereFilterMap, rootName, allContext, innerJoinEntity);
		//将符合条件的inner join表加入到join条件字段
		this.appendConditionAfterInnerJoin(allJoinFilterMap, allWhereFilterMap, allAndFilter, allContext, rootName, innerJoinEntity);

	}

	/**
	 * 可以将外链接变为内链接，条件需要满足：所有主表条件连接符均为and
	 * @param allWhereFilterMap      主表条件集合
	 * @param rootName               主表名称
	 * @param allContext             上下文
	 * @param innerJoinEntity        fullObjectName + entityItem的值
	 * @return                       返回条件连接符是否全部为and
	 */
	private boolean tranferLeftJoinToInnerJoin(Map<String, QFilter> allWhereFilterMap, String rootName,
											QContext allContext, Map<String, EntityItem> innerJoinEntity) {
		//是否全部使用&&
		boolean allAndFilter = this.allAndNoNullCondition(allWhereFilterMap);
		// Nested filters are only considered when their top-level filter passes shouldTransfer.
		if (allAndFilter) {
			for (Iterator<Map.Entry<String, QFilter>> iterator = allWhereFilterMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, QFilter> entry = iterator.next();
				QFilter filter = entry.getValue();
				if (this.shouldTransfer(filter)) {
					this.addInnerJoinEntity(filter, rootName, allContext, innerJoinEntity);

					List<QFilter.QFilterNest> nests = filter.getNests(true);
					for (QFilter.QFilterNest nest : nests) {
						if (this.shouldTransfer(nest.getFilter())) {
							this.addInnerJoinEntity(nest.getFilter(), rootName, allContext, innerJoinEntity);
						}
					}
				}
			}
		}
		return allAndFilter;
	}

	/**
	 * 条件中是否空值判断使用&&,且不为null
	 * @param allWhereFilterMap
	 * @return boolean
	 */
	private boolean allAndNoNullCondition(Map<String, QFilter> allWhereFilterMap) {
		// An empty map yields false, so a query with no where filter keeps outer joins.
		boolean allAnd = !allWhereFilterMap.isEmpty();
		boolean nonNullCondtion = !allWhereFilterMap.isEmpty();
		for (Iterator<QFilter> iterator = allWhereFilterMap.values().iterator(); iterator.hasNext();) {
			QFilter filter = iterator.next();
			if (filter == null) {
				continue;
			}
			if (this.isNullValue(filter)) {
				nonNullCondtion = false;
			}
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			if (!CollectionUtils.isEmpty(nests)) {
				for (QFilter.QFilterNest nest : nests) {
					QFilter nestFilter = nest.getFilter();
					if (nestFilter == null) {
						continue;
					}
					// Only nested connectors are checked; different map entries are always
					// AND-combined.
					if (!nest.isAnd()) {
						allAnd = false;
					}
					if (this.isNullValue(nestFilter)) {
						nonNullCondtion = false;
					}
				}
			}
		}
		return allAnd && nonNullCondtion;
	}

	/**
	 * Counts QEmptyValue, "is null" and "=" with a null value as null tests; "is not null" and
	 * other operators do not count.
	 */
	private boolean isNullValue(QFilter filter) {
		Object value = filter.getValue();
		boolean selfNull = false;
		if (value instanceof QEmptyValue) {
			selfNull = true;
		} else if ("is null".equals(filter.getCP())) {
			selfNull = true;
		} else if ("=".equals(filter.getCP()) && value == null) {
			selfNull = true;
		}
		return selfNull;
	}

	/**
	 * 将符合条件的inner join表加入到join条件字段，非null字段、inner join表、长度限制
	 * @param allJoinFilterMap      join表条件字段
	 * @param allWhereFilterMap     主表条件字段
	 * @param allAndFilter          是否使用&&
	 * @param allContext            上下文条件
	 * @param rootName              主表名称
	 * @param innerJoinEntity       innerjoin表名
	 */
	private void appendConditionAfterInnerJoin(Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allWhereFilterMap, boolean allAndFilter,
											   QContext allContext, String rootName, Map<String, EntityItem> innerJoinEntity) {
		// The flag on the context is set whenever every where condition is AND-combined, even if
		// no condition is moved.
		if (null != allWhereFilterMap && !allWhereFilterMap.isEmpty() && allAndFilter) {
			allContext.setAllAndQFilter(true);
			for (Iterator<Map.Entry<String, QFilter>> iterator = allWhereFilterMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, QFilter> entry = iterator.next();
				QFilter filter = entry.getValue();
				if (this.shouldTransfer(filter)) {
					this.transferJoinCondition(allContext, filter, rootName, innerJoinEntity, allJoinFilterMap);
					List<QFilter.QFilterNest> nests = filter.getNests(true);
					if (!CollectionUtils.isEmpty(nests)) {
						for (QFilter.QFilterNest nest : nests) {
							QFilter nestFilter = nest.getFilter();
							if (this.shouldTransfer(nestFilter)) {
								this.transferJoinCondition(allContext, nestFilter, rootName, innerJoinEntity, allJoinFilterMap);
							}
						}
					}
				}
			}
		}
	}

	private void transferJoinCondition(QContext allContext, QFilter filter, String rootName, Map<String, EntityItem> innerJoinEntity, Map<String, QFilter> allJoinFilterMap) {
		//判断是否为多语言，隔离子表
		String property = filter.getProperty();
		// Constant filters on "1" have no column to join on.
		if ("1".equals(property)) {
			return;
		}
		//in值个数超过配置上限时不转换为join条件
		String cp = filter.getCP();
		// Large in lists stay in the where clause; addInnerJoinCondition applies a second limit
		// from HugeInConfig.
		if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
			int valueSize = ORMUtil.getValueSize(filter.getValue());
			if (valueSize > ORMConfig.INNER_JOIN_IN_SIZE.getInt()) {
				return;
			}
		}
		int dotIndex = property.lastIndexOf(".");
		String fullObjectName = dotIndex > 0 ? rootName + "." + property.substring(0, dotIndex) : rootName;
		PropertyField field = filter.__getParsedProperty(allContext);
		// Expressions are never moved, since a join filter needs a plain column condition.
		if (field.isExpress() || filter.isExpressValue()) {
			return;
		}
		IDataEntityProperty propertyType = this.getPropertyType(field, filter, allContext, rootName, fullObjectName);
		if (propertyType == null) {
			return;
		}
		// Multi-language fields join on the "_L" table key, with the object name and its id as the
		// join columns, and only when addInnerJoinEntity registered that key.
		if (propertyType != null && ORMConfiguration.isMultiLangPropertyType(propertyType)
				&& (!ORMConfiguration.useSingleLang() || !field.isGLField())) {
			fullObjectName += "_L";
			EntityItem entityItem = innerJoinEntity.get(fullObjectName);
			if (entityItem != null) {
				addInnerJoinCondition(allJoinFilterMap, fullObjectName, filter, fullObjectName, fullObjectName + ".id");
			}
		} else {
			// Table-group fields join their "_<group>" table to the root id.
			String tableGroup = propertyType == null ? "" : propertyType.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				fullObjectName += "_" + tableGroup;
				EntityItem entityItem = innerJoinEntity.get(fullObjectName);
				if (entityItem != null) {
					addInnerJoinCondition(allJoinFilterMap, fullObjectName, filter, rootName + ".id", fullObjectName + ".id");
				}
			} else if (dotIndex > 0) {
				// 获取父实体名称
				int dotIndex1 = fullObjectName.lastIndexOf(".");
				// Only a sub object in the same database as its parent is joined on its property
				// path; if the full name is not registered, the name without the root segment, as
				// used for base data, is tried.
				boolean sameDB = dotIndex1 > 0 && this.isSameDB(this.getDBConfigs(fullObjectName.substring(0, dotIndex1), allContext),
						this.getDBConfigs(fullObjectName, allContext));
				EntityItem entityItem = innerJoinEntity.get(fullObjectName);
				// 基础资料实体名称
				if (entityItem == null) {
					if (dotIndex1 == -1) {
						return;
					}
					fullObjectName = fullObjectName.substring(fullObjectName.indexOf('.') + 1);
					entityItem = innerJoinEntity.get(fullObjectName);
					if (entityItem == null) {
						return;
					}
				}
				if (sameDB) {
					property = property.substring(0, dotIndex);
					addInnerJoinCondition(allJoinFilterMap, fullObjectName, filter, property, property + ".id");
				}
			}
		}
	}

	/**
	 * 找到inner join表，非多语言，非隔离子表，父表不为空，在同一个数据库
	 * @param filter
	 * @param rootName               主表名称
	 * @param allContext
	 * @param innerJoinEntity        innerjoin表名
	 */
	private void addInnerJoinEntity(QFilter filter, String rootName, QContext allContext, Map<String, EntityItem> innerJoinEntity) {
		// Constant filters reference no table and cannot make a join inner.
		if ("1".equals(filter.getProperty())) {
			return;
		}
		PropertyField field = filter.__getParsedProperty(allContext);
		int dotIndex = filter.getProperty().lastIndexOf(".");
		String fullObjectName = dotIndex > 0 ? rootName + "." + filter.getProperty().substring(0, dotIndex) : rootName;
		// An expression over one property is attributed to that property's object; expressions
		// over several properties are skipped.
		if (field.isExpress() || filter.isExpressValue()) {
			//涉及多个字段的表达式不处理
			if (field.getPropertySegExpress().getFullPropertyNames().size() > 1) {
				return;
			}
			fullObjectName = field.getFullObjectName();
			if (StringUtils.isEmpty(fullObjectName)) {
				return;
			}
		}
		IDataEntityProperty propertyType = this.getPropertyType(field, filter, allContext, rootName, fullObjectName);
		if (propertyType == null) {
			return;
		}
		EntityItem entityItem = allContext.getEntityItem(fullObjectName);
		// When the path with root is unknown, it is retried without its first segment, and the
		// field's object name is changed to match.
		if (entityItem == null) {
			//基础资料名称
			int dotIndex2 = fullObjectName.indexOf('.');
			if (dotIndex2 == -1) {
				return;
			}
			String newFullObjectName = fullObjectName.substring(dotIndex2 + 1);
			field.setFullObjectName(newFullObjectName);
			entityItem = allContext.getEntityItem(newFullObjectName);
			if (entityItem == null) {
				logger.warn("The bill [" + rootName + "] has no field [" + filter.getProperty() + "],please correct it!");
				return;
			}
		}
		// Registration keys mirror those of transferJoinCondition: "<object>_L" for
		// multi-language, "<object>_<group>" for table groups, and the plain object name for sub
		// objects.
		if (propertyType != null && ORMConfiguration.isMultiLangPropertyType(propertyType)
				&& (!ORMConfiguration.useSingleLang() || !field.isGLField())) {
			allContext.addInnerJoinEntityItem(entityItem);
			allContext.addInnerJoinEntityItem(entityItem.getFullObjectName() + "_L", entityItem);
			innerJoinEntity.put(entityItem.getFullObjectName() + "_L", entityItem);
		} else {
			//不为隔离子表
			String tableGroup = propertyType == null ? "" : propertyType.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				allContext.addInnerJoinEntityItem(entityItem);
				allContext.addInnerJoinEntityItem(entityItem.getFullObjectName() + "_" + tableGroup, entityItem);
				innerJoinEntity.put(entityItem.getFullObjectName() + "_" + tableGroup, entityItem);
			} else if (dotIndex > 0) {
				int dotIndex1 = fullObjectName.lastIndexOf(".");
				//父表不为空，不是同一个数据库不做链接不处理
				// Nor when children are queried apart: the filter must stay in the child's WHERE.
				if (dotIndex1 > 0 && mp.optimization.isJoinInSameDatabase() && this.isSameDB(this.getDBConfigs(fullObjectName.substring(0, dotIndex1), allContext),
						this.getDBConfigs(fullObjectName, allContext))) {
					allContext.addInnerJoinEntityItem(entityItem);
					allContext.addInnerJoinEntityItem(entityItem.getFullObjectName(), entityItem);
					innerJoinEntity.put(entityItem.getFullObjectName(), entityItem);
				}
			}
		}
	}

	/**
	 * Uses the entity's main table and route key for the current tenant and account; an unknown
	 * path gives an empty set.
	 */
	private Set<DBConfig> getDBConfigs(String fullObjectName, QContext ctx) {

		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		if (entityItem != null && entityItem.entityType != null) {
			IDataEntityType dt = entityItem.entityType;
			String talbe = dt.getAlias();
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			return DataSourceFactory.getDBConfigs(tenantId, dbRoute.getRouteKey(), accountId,
					new String[] { talbe });
		}
		return new HashSet<>();
	}

	// 2个dbConfigs是否在同一个库
	private boolean isSameDB(Set<DBConfig> dbConfigs, Set<DBConfig> propertyConfigs) {
		for (DBConfig config : dbConfigs) {
			for (DBConfig innerConfig : propertyConfigs) {
				if (!config.canSharing(innerConfig)) {
					return false;
				}

			}
		}
		return true;
	}

	/**
	 * Prefers the type already on the parsed field; otherwise it re-parses the property relative
	 * to the root, and if that type is still missing it looks up the last segment of the property,
	 * or of the first property in an expression, on the object. A missing object logs a warning
	 * and yields null.
	 */
	private IDataEntityProperty getPropertyType(PropertyField field, QFilter filter, QContext allContext, String rootName, String fullObjectName) {
		IDataEntityProperty propertyType = null;
		if (field != null && field.getPeropertyType() != null) {
			propertyType = field.getPeropertyType();
		} else {
			field = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName).get(0);
			propertyType = field.getPeropertyType();
			if (propertyType == null) {
				EntityItem entityItem = allContext.getEntityItem(fullObjectName);
				if (entityItem == null) {
					logger.warn("The bill [" + rootName + "] has no field [" + filter.getProperty() + "],please correct it!");
					return null;
				}
				String propertyName = "";
				if (!field.isExpress() && !filter.isExpressValue()) {
					propertyName = filter.getProperty();
				} else {
					List<String> fullPropertyNames = field.getPropertySegExpress().getFullPropertyNames();
					if (CollectionUtils.isEmpty(fullPropertyNames)) {
						return propertyType;
					}
					propertyName = fullPropertyNames.get(0);
				}
				int index = propertyName.lastIndexOf(".");
				if (index == -1) {
					propertyType = entityItem.getPropertyItem(propertyName).getPropertyType();
				} else {
					propertyType = entityItem.getPropertyItem(propertyName.substring(index + 1)).getPropertyType();
				}
			}
		}
		return propertyType;
	}

	/**
	 * Works on a copy without its nests, combined with AND into any join filter already held for
	 * the lowercase object key, or else wrapped in a new join filter on property and joinProperty.
	 * The original is marked with maskCurrent() only after the copy is stored; an in list at or
	 * above the HugeInConfig threshold returns before either step.
	 */
	private void addInnerJoinCondition(Map<String, QFilter> allJoinFilterMap, String fullObjectName, QFilter filter, String property, String joinProperty) {
		fullObjectName = fullObjectName.toLowerCase();
		QFilter joinFilter = allJoinFilterMap.get(fullObjectName);
		QFilter newFilter = filter.__copy(false);
		if ("not in".equals(newFilter.getCP()) || "in".equals(newFilter.getCP())) {
			int valueSize = QFilterUtil.getValueSize(newFilter.getValue());
			if (valueSize >= HugeInConfig.inThreshold()) {
				return;
			}
		}
		if (joinFilter != null) {
			joinFilter.and(newFilter);
		} else {
			joinFilter = QFilter.join(property, joinProperty, newFilter);
		}
		allJoinFilterMap.put(fullObjectName, joinFilter);
		filter.maskCurrent();
	}

	/**
	 * Only names outside the root, i.e. base data objects, are renamed: the base data name in the
	 * alias is replaced by the join property, matching the aliases produced by preHandle, e.g.
	 * "bd.id" becomes "mb.id".
	 */
	private void replaceAlias(PropertyField propertyField, String rootObjName, String objName, Map<String, QFilter> allWhereFilterMap) {
		if (propertyField != null && !objName.startsWith(rootObjName)) {
			List<String> realFullObjectName = getRealFullObjectName(objName, allWhereFilterMap);
			if(CollectionUtils.isEmpty(realFullObjectName)){
				return;
			}
			String alias = propertyField.getAlias();
			if(realFullObjectName.size() > 1 && StringUtils.isNotEmpty(realFullObjectName.get(0))
					&& StringUtils.isNotEmpty(realFullObjectName.get(1))){
				alias = alias.replace(realFullObjectName.get(0), realFullObjectName.get(1));
				propertyField.setAlias(alias);
			}
		}
	}

	/**
	 * Returns [baseDataName, joinProperty] from the first where filter, or nested filter, whose
	 * multi-select base data value has a base data name that prefixes objName; null when none
	 * matches.
	 */
	private List<String> getRealFullObjectName(String objName, Map<String, QFilter> allWhereFilterMap) {
		if (allWhereFilterMap == null || allWhereFilterMap.isEmpty()) {
			return null;
		}
		for (Iterator<QFilter> iterator = allWhereFilterMap.values().iterator(); iterator.hasNext(); ) {
			QFilter next = iterator.next();
			List<String> baseDataList = this.getBaseDataName(next, objName);
			if (!CollectionUtils.isEmpty(baseDataList)) {
				return baseDataList;
			}
			List<QFilter.QFilterNest> nests = next.getNests(true);
			if (CollectionUtils.isEmpty(nests)) {
				continue;
			}
			for (QFilter.QFilterNest nest : nests) {
				List<String> nestBaseDataList = getBaseDataName(nest.getFilter(), objName);
				if (!CollectionUtils.isEmpty(nestBaseDataList)) {
					return nestBaseDataList;
				}
			}
		}
		return null;
	}

	private List<String> getBaseDataName(QFilter filter, String objName) {
		if (filter == null) {
			return null;
		}
		Object nestValue = filter.getValue();
		if (!(nestValue instanceof MultiBaseDataFilterValue)) {
			return null;
		}
		MultiBaseDataFilterValue filterValue = (MultiBaseDataFilterValue) nestValue;
		String baseDataName = filterValue.getBaseDataName();
		if (!objName.startsWith(baseDataName)) {
			return null;
		}
		List<String> list = new ArrayList<>();
		list.add(filterValue.getBaseDataName());
		list.add(filterValue.getJoinProperty());
		return list;
	}

	/**
	 * Excludes null filters, multi-select base data values, sub-query values and exists filters
	 * from the inner-join conversion.
	 */
	private boolean shouldTransfer(QFilter filter) {
		return filter != null && !(filter.getValue() instanceof MultiBaseDataFilterValue) && !(filter.getValue() instanceof QFilterValue) && !filter.isExistsFilter();
	}

	/**
	 * Only runs when the privacy center is enabled. For each object holding a column the privacy
	 * service reports as encrypted, "<object>.id" is appended unless an id field of that object is
	 * already selected; e.g. an encrypted "bill.name" with no id adds "bill.id". Errors are
	 * logged, not thrown.
	 */
	private void addPkToPrivacy(List<PropertyField> pfs) {
		try {
			if (!PrivacyDataCenterManager.isEnable()) {
				return ;
			}
			//是否有id字段
			Map<String, Boolean> isExistIdFieldMap = new HashMap<>(2);
			Map<String, String> allFields = new HashMap<>();
			List<DBPrivacyDataModel> params = new ArrayList<>();
			for (PropertyField property : new ArrayList<>(pfs)) {
				String fullObjectName = property.getFullObjectName();
				// Once an object is seen with an id field, it stays marked, whatever field
				// follows.
				if (!Boolean.TRUE.equals(isExistIdFieldMap.get(fullObjectName))) {
					String name = property.getName();
					isExistIdFieldMap.put(fullObjectName, "id".equalsIgnoreCase(name));
				}
				String tableName = getTableName(property);
				String fieldName = getFieldName(property);
				if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(tableName)) {
					DBPrivacyDataModel model = new DBPrivacyDataModel();
					model.setTableName(tableName);
					model.setFiledName(fieldName);
					params.add(model);
					// The key "table#column" links an encrypted column reported by the service
					// back to its object.
					allFields.put(tableName + "#" + fieldName, fullObjectName);
				}
			}
			List<DBPrivacyDataModel> encryptFields = PrivacyDataCenterManager.getQueryService().isEncryptField(params, 0);
			if (CollectionUtils.isEmpty(encryptFields)) {
				return;
			}
			if (ORMUtil.isHasAggregate(pfs)) {
				throw new IllegalArgumentException("the privacy center doesn't support aggregate function ");
			}
			for (DBPrivacyDataModel model : encryptFields) {
				String fullObjectName = allFields.get(model.getTableName() + "#" + model.getFiledName());
				if (!Boolean.TRUE.equals(isExistIdFieldMap.get(fullObjectName))) {
					PropertyField pf = new PropertyField(fullObjectName + ".id");
					pfs.add(pf);
					isExistIdFieldMap.put(fullObjectName, true);
				}
			}
		} catch (Exception e) {
			logger.error("addPkToPrivacy error",e);
		}

	}


	/**
	 * Table name is the entity alias, with "_<group>" appended when the property belongs to a
	 * table group. Types are resolved with onlyAtCache false, so complex properties are looked up
	 * by full object name.
	 */
	private String getTableName(PropertyField property) {
		String fullObjectName = property.getFullObjectName();
		EntityTypeItem eti = getEntityType(fullObjectName, false);
		IDataEntityType entityType = eti.type;
		String tableName = entityType.getAlias();
		IDataEntityProperty propertyType = getProperty(entityType, property.getName());
		if (propertyType != null) {
			String tableGroup = propertyType.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				tableName = tableName + "_" + tableGroup;
			}
		}
		return tableName;
	}

	/**
	 * Column name is the property alias; null when the entity has no such property, which makes
	 * addPkToPrivacy skip the field.
	 */
	private String getFieldName(PropertyField propertyField) {
		String fullObjectName = propertyField.getFullObjectName();
		EntityTypeItem eti = getEntityType(fullObjectName, false);
		IDataEntityType entityType = eti.type;
		IDataEntityProperty propertyType = getProperty(entityType, propertyField.getName());
		if (propertyType != null) {
			return propertyType.getAlias();
		}
		return null;
	}


	/**
	 * Collects pkid or fpkid columns (by alias, ignoring case) of multi-select base data objects
	 * that the context does not list as user select fields; the map is copied before iteration.
	 */
	private List<PropertyField> addMultiSelectPkid(Map<String, List<PropertyField>> selectObjMap, QContext allctx) {
		List<PropertyField> fields = new ArrayList<>();
		for (Map.Entry<String, List<PropertyField>> entry : new ArrayList<>(selectObjMap.entrySet())) {
			List<PropertyField> plist = entry.getValue();
			for (PropertyField field : plist) {
				String alias = field.getAlias();
				if(alias != null) {
					alias = alias.toLowerCase(Locale.ENGLISH);
				}
				if (field.getEntityType() != null && ORMConfiguration.isMulBasedata(field.getEntityType()) &&
						((alias != null && alias.endsWith(".pkid")) || (alias != null && alias.endsWith(".fpkid"))) &&
						!this.containsField(allctx.getUserSelectFields(), field)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}
	/**
	 * Linear scan by isSameWith; an empty array gives false.
	 */
	private boolean containsField(PropertyField[] userSelectFields, PropertyField propertyField) {

		for(PropertyField field : userSelectFields) {
			if(field.isSameWith(propertyField)) return true;
		}
		return false;
	}

}
