/*
 * Provides the shared read, lookup and delete logic of an ORM layer, and leaves the
 * storage-specific query, insert, update and delete operations to subclasses. OQL text is parsed
 * into a QInfo, its having and where clauses are turned into QFilter arrays, and the result goes
 * to the abstract queryDataSet or getQuerySql. DynamicObjectParser then turns the rows into
 * DynamicObject collections. getByIds, exists and deleteFetched build primary-key filters on top
 * of getByFilter, queryDataSet and delete. query0 splits one select into a main query plus one
 * query per entry entity, limits the entry queries to the main ids, and merges their results into
 * the main objects.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.query.crud.read.DynamicObjectParser;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.QueryConfig;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

/**
 * Subclasses supply the abstract storage operations, and the concrete methods here combine them;
 * every entity type lookup goes through entityTypeCache.
 */
public abstract class ORMImplBase {
	
	/**
	 * Shared map given at construction; it is used for every
	 * ORMConfiguration.innerGetDataEntityType lookup and is handed to each DynamicObjectParser.
	 */
	protected final Map<String, IDataEntityType> entityTypeCache;
	/**
	 * One reader per instance, used only by setPrimaryKey to fill in keys.
	 */
	protected final SequenceReader sequenceReader=new SequenceReader();
	protected final ORMHint ormHint;
	protected final ORMOptimization optimization;
	
	protected ORMImplBase(Map<String, IDataEntityType> entityTypeCache,ORMHint ormHint,ORMOptimization optimization) {
		this.entityTypeCache=entityTypeCache;
		this.ormHint=ormHint;
		this.optimization=optimization;
	}
	



	public abstract DynamicObjectCollection getByFilter(String entityName,QFilter[] filters, String orderBys, int limit);
	
	public abstract List<Object> insert(List<DynamicObject> objs);
	public abstract List<Object> save(List<DynamicObject> objs);
	public abstract int update(List<DynamicObject> objs);
	
	public abstract int delete(String entityName, List<Object> pks);	

	
	
	public abstract int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctSumable);
	public abstract int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinctSumable, int maxTimeout);
	public abstract Object[] aggregate(String algoKey, String entityName, String[] fields, final QFilter[] filters);

	
	
	public abstract RowMeta genRowMeta(String algoKey, String entityName);	
	protected abstract DataSet queryDataSet(String algoKey, String entityName, String selectFields, final boolean shouldSelectPK, final QFilter[] whereFilters, String groupBys, final QFilter[] havingFilters, String orderBys, int start, int top, Distinctable distinctSumable);
	protected abstract SqlTreeNode getQuerySql(String entityName, String selectFields, final boolean shouldSelectPK, final QFilter[] whereFilters, String groupBys, final QFilter[] havingFilters, String orderBys, int start, int top, Distinctable distinctSumable);
	
	
	
	protected abstract boolean isQueryInSameDB(String algoKey,String entityName, QFilter[] filters);
	protected abstract int getMaxQueryJoinTableCount(String algoKey,String entityName, QFilter[] filters,String selectFields);
	protected abstract MultiQuery $createMultiQuery(String algoKey,String entityName, QFilter[] filters);
	
	
	
	/**
	 * Params are positional and the having clause is parsed first, so it takes the leading params
	 * and the where clause gets the rest. For example, params [a,b,c] with a having that uses one
	 * param give the where filters [b,c]. Start is fixed at 0 and top comes from the QInfo.
	 */
	DataSet queryDataSet(String algoKey, QInfo qInfo, Object[] params) {
		int havingUsedParamCount = 0;
		String having = qInfo.getHaving();			
		QFilter[] havingFilters = null;
		if(having != null && having.trim().length() > 0) {
			WhereQFilters wq = WhereQFilters.parseFrom(having);
			havingFilters = new QFilter[] { wq.createQFilter(params) };
			havingUsedParamCount = wq.usedParamCount();
		}	
		
		String filters = qInfo.getFilters();
		QFilter[] whereFilters = null;
		if(filters != null && filters.trim().length() > 0) {
			Object[] whereFilterParams = params;
			// The array is left as is when it is null or empty, or when having took no params.
			if(whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
				whereFilterParams = new Object[params.length - havingUsedParamCount];
				System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
			}
			whereFilters = QFilter.of(filters, whereFilterParams).toArray();
		}
		
		// A distinct query is expressed as a WithDistinctable instance; otherwise null is passed.
		Distinctable distinctSumable = qInfo.isDistinct() ? WithDistinctable.get() : null;		
		return queryDataSet(algoKey, qInfo.getEntityName(), qInfo.getSelectFields(), qInfo.isShouldSelectPK(),
				whereFilters, qInfo.getGroupBys(), havingFilters, qInfo.getOrderBys(), 0, qInfo.getTop(), distinctSumable);
	}
	
	/**
	 * Splits the params between having and where in the same way as queryDataSet(QInfo, Object[]),
	 * but returns the SQL tree instead of running the query.
	 */
	SqlTreeNode getQuerySql(QInfo qInfo, Object[] params) {

		int havingUsedParamCount = 0;
		String having = qInfo.getHaving();
		QFilter[] havingFilters = null;
		if (having != null && having.trim().length() > 0) {
			WhereQFilters wq = WhereQFilters.parseFrom(having);
			havingFilters = new QFilter[] { wq.createQFilter(params) };
			havingUsedParamCount = wq.usedParamCount();
		}

		String filters = qInfo.getFilters();
		QFilter[] whereFilters = null;
		if (filters != null && filters.trim().length() > 0) {
			Object[] whereFilterParams = params;
			if (whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
				whereFilterParams = new Object[params.length - havingUsedParamCount];
				System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
			}
			whereFilters = QFilter.of(filters, whereFilterParams).toArray();
		}

		Distinctable distinctSumable = qInfo.isDistinct() ? WithDistinctable.get() : null;
		return getQuerySql(qInfo.getEntityName(), qInfo.getSelectFields(), qInfo.isShouldSelectPK(), whereFilters,
				qInfo.getGroupBys(), havingFilters, qInfo.getOrderBys(), 0, qInfo.getTop(), distinctSumable);

		
	}
	
	/**
	 * Only dynamic entity types are accepted, because the result collection is built with a cast
	 * to DynamicObjectType. Keys are compared by String.valueOf, so an id of Long 5 matches a
	 * stored key "5". The result follows the order of ids, ids with no row are skipped, and a
	 * repeated id adds the same object twice.
	 */
	public DynamicObjectCollection getByIds(String entityName,List<Object> ids){
		IDataEntityType dt=ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		if(dt instanceof DataEntityType){
			throw new IllegalArgumentException(String.format("DataEntityType '%s' that is not using the getByIds method.",entityName));
		}
		IDataEntityProperty pkProperty=dt.getPrimaryKey();
		QFilter filter=new QFilter(pkProperty.getName(),"in",ids);
		
		List<DynamicObject> list=getByFilter(entityName,new QFilter[]{filter}, null,-1);
		// Keyed by the string form of the primary key so that ids of different Java types still
		// match.
		Map<String,DynamicObject> map=new HashMap<>(list.size());
		for(DynamicObject obj:list){
			map.put(String.valueOf(pkProperty.getValueFast(obj)), obj);
		}
		DynamicObjectCollection cc=new DynamicObjectCollection((DynamicObjectType)dt,null);
		// Walks the caller's ids rather than the fetched list so that the result keeps the
		// caller's order.
		for (Object id:ids) {
			DynamicObject obj=map.get(String.valueOf(id));
			if(obj!=null){
				cc.add(obj);
			}
		}
		return cc;
	}
	/**
	 * Fetches the matching primary keys, passes them to delete, and returns the number of rows
	 * fetched rather than delete's result. For an entry entity such as "bill.entry", the query
	 * runs on "bill" and selects the key qualified by the entry name, e.g. "entry.id".
	 */
	public int deleteFetched(String entityName,QFilter[] filters){
		IDataEntityType dt=ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		String queryEntityName=entityName;
		String pkProperty=dt.getPrimaryKey().getName();
		if(ORMConfiguration.isEntryEntityType(dt)){
			pkProperty=dt.getName()+"."+pkProperty;
			queryEntityName=entityName.substring(0,entityName.lastIndexOf('.'));
		}
		int cc=0;
		// Try-with-resources closes the data set after the keys are read; delete is called even
		// when no row matched.
		try(DataSet ds=queryDataSet("ORM", queryEntityName, pkProperty, false,  filters, null, null, null, 0, -1,null)){
			List<Object> pks=new ArrayList<>();
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				pks.add(iter.next().get(0));
				cc++;
			}
			this.delete(entityName, pks);
		}
		return cc;
	}
	/**
	 * A null id is never found. The id is first converted to the key's type: for a String key any
	 * id becomes String.valueOf(id), and for other keys a non-Number id whose text is all digits
	 * becomes a Long (e.g. "123" becomes 123L). Any other id is passed unchanged.
	 */
	public boolean exists(String entityName,Object id){
		if(id==null){
			return false;
		}
		DynamicObjectType dt=(DynamicObjectType)ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		if(String.class==dt.getPrimaryKey().getPropertyType()){
			if(!(id instanceof String)){
				id=String.valueOf(id);
			}
		}else if(!Number.class.isAssignableFrom(id.getClass())){
			String s=String.valueOf(id);
			if(s.matches("\\d+")){
				id=Long.valueOf(s);
			}
		}
		return exists(entityName, new QFilter(dt.getPrimaryKey().getName(), "=", id).toArray());
	}
	/**
	 * Selects only the primary key with top 1, so at most one row is read and any row means true.
	 */
	public boolean exists(String entityName,QFilter[] filters){
		
		DynamicObjectType dt=(DynamicObjectType)ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		String pkName=dt.getPrimaryKey().getName();
		try(DataSet ds=queryDataSet("ORM", entityName, pkName, false,  filters, null, null, null, 0, 1,null)){
			return !ds.isEmpty();
		}
	}

	/**
	 * The primary key is always selected (shouldSelectPK is true). The limit is not put into the
	 * query (top -1); the parser applies it. getMulti passes on the first MultiBaseDataFilterValue
	 * found among the filters.
	 */
	public DynamicObjectCollection query(String entityName,String selectFields, QFilter[] filters, String orderBys, int top) {
		// 获取ORM算法, 通过queryDataSet执行算法得到DataSet
		// DynamicObjectParser扫描数据集, 系列化为DynamicObject对象
		try (AlgoContext ctx = Algo.newContext();) {
			try (DataSet ds = queryDataSet("ORM", entityName, selectFields, true,  filters, null, null, orderBys, 0, -1,null);) {
				return new DynamicObjectParser(ds, entityName, entityTypeCache, optimization,ormHint,getMulti(filters)).parse(top);
			}
		}
	}
	/**
	 * Falls back to query unless every filter is AND-joined and query optimization is enabled.
	 */
	public DynamicObjectCollection query0(String entityName,String selectFields, QFilter[] filters, String orderBys, int top) {

		if (!ORMUtil.isAllAndFilter(filters) || !QueryConfig.isQueryOptimizeEnable()) {

			log.info("query0 filter not all and condition or query opt disable, call the original method");
			return query(entityName, selectFields, filters, orderBys, top);
		}

		SubQuery mainQuery = null;
		SubQuery firstOrderQuery = null;
		Map<String, SubQuery> allSubQueryMap = new HashMap<>(8);
		// Each selected field is routed either to the sub query of its entry entity or to the main
		// query. A new entry sub query starts with "id", then the entry id properties, then the
		// field.
		String[] selectFieldArr = selectFields.split(",");

		for (String selectField : selectFieldArr) {
			selectField = selectField.trim();
			String entryEntityName = ORMUtil.getEntryEntity(entityName, selectField,entityTypeCache);
			if (Objects.nonNull(entryEntityName)) {
				Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName,entityTypeCache);
				SubQuery sub = allSubQueryMap.get(entryEntityName);
				if (sub == null) {
					StringBuilder idFields = new StringBuilder();
					idFields.append("id,");
					list.forEach(s -> {
						idFields.append(s).append(",");
					});
					idFields.append(selectField);
					sub = new SubQuery(idFields.toString());
					allSubQueryMap.put(entryEntityName, sub);
				} else {
					sub.setSelectFileds(sub.getSelectFileds() + "," + selectField);
				}
			} else {
				if (mainQuery == null) {
					mainQuery = new SubQuery(selectField);
				} else {
					mainQuery.setSelectFileds(mainQuery.getSelectFileds() + "," + selectField);
				}
			}
		}

		// Top-level and nested filters are listed one by one, so each can be routed on its own
		// property.
		List<QFilter> filterList = new ArrayList<>();
		this.getFlatFilters(filters, filterList);

		// A filter goes to the query of the entity that owns its property; several filters on the
		// same query are joined by setFilter with AND.
		for (QFilter filter : filterList) {

			String entryEntityName = ORMUtil.getEntryEntity(entityName, filter.getProperty(),entityTypeCache);
			if (Objects.nonNull(entryEntityName)) {
				Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName,entityTypeCache);
				entryEntityName = entryEntityName.trim();
				SubQuery sub = allSubQueryMap.get(entryEntityName);
				if (sub == null) {
					StringBuilder idFields = new StringBuilder();
					idFields.append("id,");
					list.forEach(s -> {
						idFields.append(s).append(",");
					});
					sub = new SubQuery(idFields.toString(), filter);
					allSubQueryMap.put(entryEntityName, sub);
				} else {
					sub.setFilter(filter);
				}
			} else {
				if (mainQuery == null) {
					mainQuery = new SubQuery("id", filter);
				} else {
					mainQuery.setFilter(filter);
				}
			}
		}

		// The first order item decides the driving query. If it is on an entry entity, that
		// entry's sub query is marked first and later runs as the main query, so the entry order
		// sets the row order of the result.
		if (orderBys != null && orderBys.trim().length() > 0) {

			List<OrderByInfo> orderByInfos = OrderBys.parseFrom(orderBys).createOrderInfos(entityName);

			if (!CollectionUtils.isEmpty(orderByInfos)) {

				OrderByInfo firstOrderByInfo = orderByInfos.remove(0);
				String entryEntityName = ORMUtil.getEntryEntity(entityName, firstOrderByInfo.getFullObjectName(),entityTypeCache);

				if (Objects.nonNull(entryEntityName)) {

					Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName,entityTypeCache);
					entryEntityName = entryEntityName.trim();

					SubQuery first = allSubQueryMap.get(entryEntityName);
					if (first == null) {
						StringBuilder idFields = new StringBuilder();
						list.forEach(s -> {
							idFields.append(s).append(",");
						});
						first = new SubQuery(idFields.toString(), firstOrderByInfo.toString());
						allSubQueryMap.put(entryEntityName, first);
					} else {
						first.setOrderBys(firstOrderByInfo.toString());
					}
					firstOrderQuery = first;
					firstOrderQuery.setFirst(true);
				} else {
					if (mainQuery == null) {
						mainQuery = new SubQuery("id", firstOrderByInfo.toString());
					} else {
						mainQuery.setOrderBys(firstOrderByInfo.toString());
					}
				}
			}

			// The remaining order items are appended to the order list of the query that owns
			// them.
			for (OrderByInfo orderByInfo : orderByInfos) {

				String entryEntityName = ORMUtil.getEntryEntity(entityName, orderByInfo.getFullObjectName(),entityTypeCache);
				if (Objects.nonNull(entryEntityName)) {
					Set<String> list = ORMUtil.allEntryIdProperty(entityName, entryEntityName,entityTypeCache);
					entryEntityName = entryEntityName.trim();
					SubQuery sub = allSubQueryMap.get(entryEntityName);
					if (sub == null) {
						StringBuilder idFields = new StringBuilder();
						idFields.append("id,");
						list.forEach(s -> {
							idFields.append(s).append(",");
						});
						sub = new SubQuery(idFields.toString(), orderByInfo.toString());
						allSubQueryMap.put(entryEntityName, sub);
					} else {
						sub.setOrderBys(orderByInfo.toString());
					}
				} else {
					if (mainQuery == null) {
						mainQuery = new SubQuery("id", orderByInfo.toString());
					} else {
						mainQuery.setOrderBys(orderByInfo.toString());
					}
				}
			}
		}

		// With at most one entry sub query the split brings no gain, so the plain query is used.
		// The main query is not counted in the map.
		if (allSubQueryMap.size() <= 1) {
			return query(entityName, selectFields, filters, orderBys, top);
		} else {
			try (AlgoContext ctx = Algo.newContext();) {

				// The main query supplies the ids that limit every entry query, so it must exist.
				if (Objects.isNull(mainQuery)) {
					throw new IllegalArgumentException(
							String.format("the query %s properties not contain bills property.", entityName));
				}
				DataSet mainDataSet;
				// The first-ordered sub query takes the main query's fields in front of its own,
				// plus the main filter, and is run in place of the main query.
				if (Objects.nonNull(firstOrderQuery)) {

					firstOrderQuery.setSelectFileds(mainQuery.getSelectFileds() + "," + firstOrderQuery.getSelectFileds());
					firstOrderQuery.setFilter(mainQuery.getFilter());
					mainDataSet = queryDataSet("ORM", entityName, firstOrderQuery.selectFields, true,
							firstOrderQuery.filter == null ? null : firstOrderQuery.filter.toArray(), null, null,
							firstOrderQuery.orderBys, 0, -1,null);
				} else {
					mainDataSet = queryDataSet("ORM", entityName, mainQuery.selectFields, true,
							mainQuery.filter == null ? null : mainQuery.filter.toArray(), null, null, mainQuery.orderBys,
							0, -1,null);
				}
				// The ids are read from a copy, which leaves mainDataSet for the parser.
				DataSet copy = mainDataSet.copy();
				List<Object> ids = new ArrayList<>();
				for (Row row : copy) {
					ids.add(row.get("id"));
				}
				DynamicObjectParser parser = new DynamicObjectParser(mainDataSet, entityName, entityTypeCache,
						optimization, ormHint, getMulti(filters));
				DynamicObjectCollection mainCollection = parser.parse(top);

				Map<String, DynamicObjectCollection> subObjectsMap = new HashMap<>();
				// Every entry query except the driving one is limited with "id in" the main ids,
				// ANDed with its own filter, and parsed with no limit.
				allSubQueryMap.forEach((k, v) -> {
					if (!v.first) {
						QFilter mainQFilter = new QFilter("id", "in", ids.toArray());
						v.filter = v.filter == null ? mainQFilter : mainQFilter.and(v.filter);
						DataSet ds = queryDataSet("ORM", entityName, v.selectFields, true, v.filter.toArray(), null,
								null, v.orderBys, 0, -1,null);
						DynamicObjectParser subParser = new DynamicObjectParser(ds, entityName, entityTypeCache,
								optimization, ormHint, getMulti(v.filter.toArray()));
						DynamicObjectCollection subCollection = subParser.parse(-1);
						subObjectsMap.put(k, subCollection);
					}
				});

				return mergeCollection(entityName, mainCollection, subObjectsMap);
			}
		}
	}

	/**
	 * Orders the entry paths by depth so that shallower entries are merged before deeper ones. In
	 * round i the root prefix and i more segments are removed, and a path with no dot left is
	 * added. For root "bill", "bill.entry" is added in round 0 and "bill.entry.sub" in round 1.
	 * Putting an existing key into the LinkedHashMap again keeps its first position, and the loop
	 * ends once every key is present.
	 */
	final private static Map<String, DynamicObjectCollection> sortSubCollection(String rootName, Map<String, DynamicObjectCollection> subCollection) {

		Map<String, DynamicObjectCollection> ret = new LinkedHashMap<>();

		boolean flag = true;
		int i = 0;
		while(flag) {

			int num = i;
			subCollection.forEach((k, v) -> {
				String temp = k;
				if(temp.startsWith(rootName)) {
					temp = temp.substring(k.indexOf(".") + 1);
				}
				for(int j = 0; j < num; j++) {
					int index = temp.indexOf(".");
					temp = temp.substring(index + 1);
				}
				int index = temp.indexOf(".");
				if(index == -1) {
					ret.put(k, v);
				}
			});

			flag = ret.size() != subCollection.size();
			i++;
		}

		return ret;
	}

	/**
	 * For each main object and each entry collection in depth order, every sub object whose value
	 * at property index 0 equals the main object's value there is merged along its entry path,
	 * with the root name removed.
	 */
	final private DynamicObjectCollection mergeCollection(String rootName, DynamicObjectCollection mainCollection, Map<String, DynamicObjectCollection> subCollection){

		Map<String, DynamicObjectCollection> subC = sortSubCollection(rootName, subCollection);

		mainCollection.forEach(main -> {
			subC.forEach((entryPath, collection) -> {
				for (DynamicObject sub : collection) {
					if(sub.get(0).equals(main.get(0))) {
						if(entryPath.startsWith(rootName)) {
							entryPath = entryPath.substring(entryPath.indexOf(".") + 1);
						}
						this.dfsMerge(main, entryPath, sub);
					}
				}
			});
		});

		return mainCollection;
	}

	/**
	 * Merges sub into main along the first path segment. An absent value is taken from sub, a
	 * nested object recurses with the rest of the path, and an empty collection is replaced by
	 * sub's. Other collections are matched element by element on "pkid" for multi basedata types
	 * and on "id" otherwise, and matching pairs recurse. On the last segment index is -1, so the
	 * recursion receives the same full path again.
	 */
	private void dfsMerge(DynamicObject main, String entryPath, DynamicObject sub) {

		int index = entryPath.indexOf(".");
		String propertyName = entryPath;
		if(index != -1) {
			propertyName = entryPath.substring(0, index);
		}

		if(main.get(propertyName) == null){
			main.set(propertyName, sub.get(propertyName));
		} else if(main.get(propertyName) instanceof DynamicObject) {
			dfsMerge((DynamicObject) main.get(propertyName),
					entryPath.substring(index + 1), (DynamicObject) sub.get(propertyName));
		} else if(main.get(propertyName) instanceof DynamicObjectCollection) {
			DynamicObjectCollection mainC = (DynamicObjectCollection) main.get(propertyName);
			DynamicObjectCollection sourceC = (DynamicObjectCollection) sub.get(propertyName);
			if(mainC == null || mainC.isEmpty()) {
				main.set(propertyName, sourceC);
				return;
			}
			mainC.forEach(s -> {
				for(DynamicObject obj : sourceC) {
					if(ORMConfiguration.isMulBasedata(s.getDataEntityType())) {
						if(s.get("pkid").equals(obj.get("pkid"))) {
							dfsMerge(s, entryPath.substring(index + 1), obj);
						}
					}else {
						if(s.get("id").equals(obj.get("id"))){
							dfsMerge(s, entryPath.substring(index + 1), obj);
						}
					}
				}
			});

		}
	}

	/**
	 * Holds the select fields, filter and order of one query. setFilter joins with AND and
	 * setOrderBys appends with a comma. first marks the sub query that became the driving query.
	 */
	private static class SubQuery{

		private String selectFields;
		private QFilter filter;
		private String orderBys;
		private DataSet dataSet;
		private boolean first;


		public SubQuery(String selectFields) {
			this.selectFields = selectFields;
		}

		public SubQuery(String selectFields, QFilter filter) {
			this.selectFields = selectFields;
			this.filter = filter;
		}
		public SubQuery(String selectFields, String orderBys) {
			this.selectFields = selectFields;
			this.orderBys = orderBys;
		}

		public String getSelectFileds() {
			return selectFields;
		}

		public void setSelectFileds(String selectFields) {
			this.selectFields = selectFields;
		}

		public QFilter getFilter() {
			return filter;
		}

		public void setFilter(QFilter filter) {
			if(Objects.nonNull(this.filter)) {
				this.filter = this.filter.and(filter);
			} else {
				this.filter = filter;
			}
		}

		public String getOrderBys() {
			return orderBys;
		}

		public void setOrderBys(String orderBys) {
			if(!StringUtils.isEmpty(this.orderBys)) {
				this.orderBys = this.orderBys + "," + orderBys ;
			} else {
				this.orderBys = orderBys;
			}

		}

		public DataSet getDataSet() {
			return dataSet;
		}

		public void setDataSet(DataSet dataSet) {
			this.dataSet = dataSet;
		}

		public boolean isFirst() {
			return first;
		}

		public void setFirst(boolean first) {
			this.first = first;
		}
	}

	/**
	 * Parses the OQL and runs it through queryDataSet(String, QInfo, Object[]). The parser gets no
	 * multi basedata filter value and applies the QInfo top again to the parsed rows.
	 */
	public DynamicObjectCollection query(String oql, Object[] params) {
		QInfo qInfo = QInfo.parse(oql, true);
		// 获取ORM算法, 通过queryDataSet执行算法得到DataSet
		// DynamicObjectParser扫描数据集, 系列化为DynamicObject对象
		try (AlgoContext ctx = Algo.newContext();) {
			try (DataSet ds = queryDataSet("ORM", qInfo, params);) {
				return new DynamicObjectParser(ds, qInfo.getEntityName(), entityTypeCache, optimization,ormHint).parse(qInfo.getTop());
			}
		}
	}

	/**
	 * Convenience overload with no group by or having, start 0, no row limit (-1) and no distinct.
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, final boolean shouldSelectPK, final QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey,entityName,selectFields,shouldSelectPK,filters,null,null,orderBys,0,-1,null);
	}

	/**
	 * Asks the sequence reader to assign a key to this one object, based on its entity type, and
	 * returns the key that the object holds afterwards.
	 */
	public Object setPrimaryKey(DynamicObject obj){
		IDataEntityType dt=obj.getDataEntityType();
		sequenceReader.autoSetPrimaryKey(new Object[]{obj}, dt);
		return obj.getPkValue();
	}

	private static final Log log = LogFactory.getLog(ORMImplBase.class);

	/**
	 * Searches the top-level filters and then their nested filters, in order, and returns the
	 * value of the first filter whose value is a MultiBaseDataFilterValue; returns null if there
	 * is none.
	 */
	private MultiBaseDataFilterValue getMulti(QFilter[] filters){
		List<QFilter> filerList = new ArrayList<>();
		this.getFilters(filters, filerList);

		if(!CollectionUtils.isEmpty(filerList)){
			for(QFilter filter : filerList){
				if(filter == null) continue;
				Object value = filter.getValue();
				if(value instanceof MultiBaseDataFilterValue){
					return (MultiBaseDataFilterValue)value;
				}
			}
		}

		return null;
	}

	/**
	 * Appends each non-null filter followed by the filters of its nests from getNests(true); null
	 * or empty input adds nothing.
	 */
	private void getFilters(QFilter[] filterArray, List<QFilter> filtes){
		if(filterArray == null || filterArray.length == 0) return;

		for(QFilter filter : filterArray){
			if(filter == null) continue;
			filtes.add(filter);
			List<QFilterNest> nests = filter.getNests(true);
			if(!CollectionUtils.isEmpty(nests)){
				for(QFilterNest nest : nests){
					if(nest == null) continue;
					filtes.add(nest.getFilter());
				}
			}
		}
	}

	/**
	 * Lists filters in the same order as getFilters, but adds the result of __copy(false) for each
	 * one; query0 then joins these entries into its sub queries.
	 */
	private void getFlatFilters(QFilter[] filterArray, List<QFilter> filtes){
		if(filterArray == null || filterArray.length == 0) return;

		for(QFilter filter : filterArray){

			if(filter == null) continue;
			filtes.add(filter.__copy(false));
			List<QFilterNest> nests = filter.getNests(true);

			if(!CollectionUtils.isEmpty(nests)){
				for(QFilterNest nest : nests){
					if(nest == null) continue;
					filtes.add(nest.getFilter().__copy(false));
				}
			}
		}

	}

}
