/*
 * Builds a chain of SingleQuery levels through MultiQueryBuilder and runs them to return rows,
 * counts or aggregates. For row queries, QueryOptimizater runs every level and yields one root
 * DataSet. The result is then narrowed to returnFields or selectFields, and may be made distinct
 * and re-sorted. Counting and aggregation push a wrapped SQL statement to the database when there
 * is a single level and the statement fits. Otherwise they stream the rows and count or sum them
 * in memory. Whether duplicates must be removed depends on getType, which ranks each field 1 (main
 * entity), 2 (entry), 3 (sub entity) or 4 (multi-basedata).
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.algo.util.trie.TrieTree;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.optimize.QueryOptimizater;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.optimize.QueryTreeNodeVisitor;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * 多级单表查询
 * <li>dataset 返回顺序同实体属性返回
 */
public class MultiQuery {

	/**
	 * Query levels in execution order; resetQuery may replace queries[0] in place, so later calls
	 * on this instance see the rebuilt count query.
	 */
	private final SingleQuery[] queries;
	private final PropertyField[] selectFields; // 所有查询字段,包括排序、过滤字段
	/**
	 * Sets distinctable after construction because no constructor takes it; when it stays null,
	 * getCountForSingleQuery never adds DISTINCT and buildReturnDataSet only projects columns.
	 */
	public static MultiQuery create(DBRoute dbRoute
									, IDataEntityType mainEntityType
									, String customSelectFields
									, boolean shouldSelectPK
									, QFilter[] filters
									, String groupBys
									, QFilter[] havings
									, String orderBys
									, int top // 查询最大行数
									, int start // 从start查询
									, int limit // 查询limit个
									, Map<String, IDataEntityType> entityTypeCache
									, ORMHint hint
									, ORMOptimization optimization, Distinctable distinctable) {
		MultiQueryParameter mp = new MultiQueryParameter(dbRoute, mainEntityType, customSelectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, start, limit, entityTypeCache, hint, optimization, distinctable);
		MultiQuery multiQuery = new MultiQueryBuilder(mp).build();
		multiQuery.distinctable = distinctable;

		return multiQuery;
	}

	//仅返回customSelectFields
	private PropertyField[] returnFields = null;
	private final ORMOptimization optimization;
	private final QContext allCtx; // 所有上下文, 包括所有过滤条件和sql字段
	/**
	 * Holds false until getDataSet runs, then reflects whether the optimizer's root query used
	 * TOP, so it describes only the last query call.
	 */
	private boolean queryWithTop; // 最后sql是否使用top语法
	
	//限制生成的最大SQL长度
	private static int max_sql_len = Integer.parseInt(System.getProperty("ksql.max_length", "2097152")); // 2m
	/**
	 * The spaces on both sides make containsSomeKeyword match DISTINCT only as a separate word in
	 * the select list.
	 */
	private static final String DISTINCT = " DISTINCT ";
	private Distinctable distinctable;

	// 是否应该选择分录主键
	private boolean shouldSelectPK;
	private static Logger logger = Logger.getLogger(MultiQuery.class);

	/**
	 * Leaves returnFields null and shouldSelectPK false, so getDataSet always returns the
	 * selectFields columns.
	 */
	MultiQuery(SingleQuery[] queries
			, PropertyField[] selectFields
			, ORMOptimization optimization
			, QContext allCtx) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.optimization = optimization;
		this.allCtx = allCtx;
	}
	
	/**
	 * With returnFields set and shouldSelectPK false, getDataSet trims results to returnFields.
	 */
	MultiQuery(SingleQuery[] queries,
			PropertyField[] selectFields,
			PropertyField[] returnFeilds,
			ORMOptimization optimization,
			QContext allCtx) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.returnFields = returnFeilds;
		this.optimization = optimization;
		this.allCtx = allCtx;
	}

	/**
	 * shouldSelectPk true makes getDataSet keep all selectFields even though returnFields is set.
	 */
	MultiQuery(SingleQuery[] queries,
			   PropertyField[] selectFields,
			   PropertyField[] returnFeilds,
			   ORMOptimization optimization,
			   QContext allCtx, boolean shouldSelectPk) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.returnFields = returnFeilds;
		this.optimization = optimization;
		this.allCtx = allCtx;
		this.shouldSelectPK = shouldSelectPk;
	}

	public SingleQuery[] getQueries() {
		return queries;
	}

	public boolean isQueryWithTop() {
		return queryWithTop;
	}
	
	/**
	 * 构造查询字段元数据
	 *
	 * @return
	 */
	public RowMeta genRowMeta() {
		// Builds one Field per select field, in the same order, named by its alias; a complex
		// (reference) property is typed by the referenced entity's primary key, and a missing
		// property becomes UnknownType.
		Field[] fs = new Field[selectFields.length];
		int i = 0;
		for (PropertyField f : selectFields) {
			IDataEntityProperty dp = f.getPeropertyType();
			String name = f.getAlias();
			if (dp instanceof IComplexProperty) { // 只显示实体的主键字段
				dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
			}
			DataType dt = dp == null ? DateType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
			fs[i++] = new Field(name, dt);
		}
		return new RowMeta(fs);
	}

	public int queryForCount(String algoKey, boolean customSelectFields, int top) {
		return getCount(algoKey, customSelectFields, top,null);
	}

	public int queryForCount(String algoKey, boolean customSelectFields, int top, QFilter[] filters) {
		return getCount(algoKey, customSelectFields, top, filters);
	}

	/**
	 * Single level with custom select fields wraps the SQL in count(1) as is, with no distinct or
	 * top; single level otherwise resets the query and counts with distinct and top handling; more
	 * than one level streams the full DataSet.
	 */
	private int getCount(String algoKey, boolean customSelectFields, int top, QFilter[] filters) {
		if (queries.length == 1) {
			if (customSelectFields){
				SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
				String sql = "select count(1) c from(" + qp.getSql() + ") C";
				try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
					// The count query returns exactly one row, so the first column of the first
					// row is the result.
					return ds.iterator().next().getInteger(0);
				}
			}
			// Must run before counting so queries[0] selects the same columns as selectFields.
			resetQuery();
			return getCountForSingleQuery(algoKey, queries[0], top, filters);
		}
		return getCount0(algoKey, filters, top);
	}

	/**
	 * When queries[0] selects a different number of columns than selectFields, rebuilds it for
	 * counting from the selectFields names joined by commas, e.g. a, b, c gives "a,b,c". The
	 * rebuilt query replaces queries[0]; any failure is only logged and the old query stays.
	 */
	private void resetQuery() {
		try {
			PropertyField[] fields = selectFields;
			PropertyField[] selectFields = queries[0].getSelectFields();

			if(fields != null && selectFields != null && fields.length != selectFields.length) {
				StringBuilder countSelectName = new StringBuilder();

				for(int i=0; i<fields.length; i++) {
					countSelectName.append(fields[i].getName());
					if(i != fields.length - 1) {
						countSelectName.append(",");
					}
				}

				SingleQuery query = queries[0].optRebuildForCount(countSelectName.toString());
				queries[0] = query;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Rebuilds subquery nodes first, then wraps the possibly DISTINCT/TOP-adjusted SQL as "select
	 * count(1) from ( ... ) C".
	 */
	private int getCountForSingleQuery(String algoKey
										,SingleQuery q
										,int top
										,QFilter [] filters) {
		//子查询形式，重新处理子查询
		if (!CollectionUtils.isEmpty(q.getSubQueryNodes())) {
			q = QueryUtils.rebuildQuery(algoKey, q);
		}
		SingleQuery.QueryParameter qp = q.getQueryParameter();
		String qpSql = qp.getSql().trim();

		boolean needDistinct = false;
		// Only the text between the first SELECT and the first FROM is checked, so DISTINCT inside
		// nested subqueries does not count.
		final boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT); // 过滤掉里层的字段

		if (distinctable != null) {
			// The field-level duplicate check runs only when a Distinctable was supplied.
			needDistinct = needDistinct(q.getSelectFields(), allCtx, filters);
		}
		qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);

		String sql = "select count(1) from ( " + qpSql + " ) C";

		// Falls back to row counting when the SQL is too long or has more parameters than the
		// huge-IN threshold; top is applied afterwards, e.g. 120 rows with top 50 returns 50.
		if (sql.length() > max_sql_len || (qp.getParams() != null && qp.getParams().length > HugeInConfig.inThreshold())) {
			int count = getCountTraditional(algoKey, needDistinct);
			return top > 0 ? Math.min(count, top) : count;
		}

		try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams())) {
			return ds.iterator().next().getInteger(0);
		}
	}

	/**
	 * Cheaper count select when every entity level contributes at most one field; otherwise counts
	 * rows of the (rebuilt) first query directly.
	 */
	private int getCountTraditional(String algoKey, boolean distinct) {

		/**
		 * 当前只针对单表查询同时查询了多个分录返回的数据进行优化
		 * */
		if (allLevelSingle(queries[0])){
			return getCountForAllLevelSingle(algoKey, distinct);
		} else {
			SingleQuery query = queries[0];
			if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
				query = QueryUtils.rebuildQuery(algoKey, query);
			}
			return getCountSingle(query, algoKey, distinct);
		}
	}

	/**
	 * Uses the in-memory DataSet path when configured to, or when there are several levels or the
	 * fields span more than one entity type. Otherwise it builds one SQL statement "SELECT
	 * func(alias),... FROM (inner) C".
	 */
	public Object[] queryForAggregate(String algoKey,AggregateFuncs aggregateFuncs,QFilter[] filters){
		String[] funcs = aggregateFuncs.getFuncs();
		String[] aliasFields = aggregateFuncs.getAliasFields();
		int len = funcs.length;
		boolean aggregateDataSet = ORMConfig.AGGREGATE_ONLY_USE_DATASET.getBoolean();
		if (aggregateDataSet){
			try (DataSet ds = this.query(algoKey);) {
				return aggregateByDataSet(funcs, aggregateFuncs.getFields(), aliasFields, ds);
			}
		}
		if (queries.length == 1) {
			Map<String,IDataEntityType> ret = new HashMap<>();
			for (String field : aggregateFuncs.getFields()) {
				// Fills ret per field; the SQL route below is taken only when ret ends with at
				// most one entry.
				ORMUtil.getRightMostDataEntityType(queries[0].getFullObjName(), field, ret, queries[0].getAllCtx().getEntityTypeCache());
			}
			if (ret.size() <= 1) {
				Object[] result = new Object[len];
				StringBuilder sql = new StringBuilder(128);
				sql.append("SELECT ");
				for (int i = 0; i < len; i++) {
					if (i > 0) {
						sql.append(',');
					}
					// E.g. funcs sum,count with aliases qty,id give "SELECT sum(qty),count(id)".
					sql.append(funcs[i]).append('(').append(aliasFields[i]).append(')');
				}
				SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
				String qpSql;
				SingleQuery query = null;
				// 含exists条件时按重置后的过滤条件重建查询
				if (QueryUtils.containsExists(queries[0].getGenQueryParameterWhereQFilter())) {
					query = queries[0].optResetFilter(queries[0].getGenQueryParameterWhereQFilter());
					qp = query.getQueryParameter();
				}
				// Subquery rebuilding builds on the exists-rebuilt query when there is one, so
				// both adjustments apply.
				if (!CollectionUtils.isEmpty(queries[0].getSubQueryNodes())) {
					query = (query == null ?  queries[0] :  query);
					query = QueryUtils.rebuildQuery(algoKey, query);
					qp = query.getQueryParameter();
				}

				qpSql = qp.getSql().trim();
				String oldSql = qpSql.toUpperCase();
				// DISTINCT is spliced in after the leading "SELECT" (6 characters), so qpSql must
				// begin with SELECT; an inner SQL already starting with SELECT DISTINCT is left
				// alone.
				if(!oldSql.startsWith("SELECT DISTINCT") && needDistinct(selectFields, allCtx, filters)) {
					qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
				}
				sql.append(" FROM (").append(qpSql).append(") C");
				Object[] params = qp.getParams();
				try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql.toString(), params)) {
					// The aggregate query yields one row; values are copied by position, matching
					// the order of funcs.
					Row row = ds.iterator().next();
					for (int i = 0; i < len; i++) {
						result[i] = row.get(i);
					}
				}
				return result;
			}
		}

		try (DataSet ds = this.query(algoKey);) {
			return aggregateByDataSet(funcs, aggregateFuncs.getFields(), aliasFields, ds);
		}
	}
	
	/**
	 * 查询底层默认不带limit top query
	 * @return
	 */
	public DataSet query(String algoKey){
		// Null filters and orderBys mean the distinct decision looks at select fields only and no
		// re-sort is applied.
		return getDataSet(algoKey, null, null);
	}

	public DataSet query(String algoKey, QFilter[] filters, String orderBys){
		return getDataSet(algoKey, filters, orderBys);
	}

	/**
	 * Runs every level through the optimizer, records whether the root used TOP, then narrows to
	 * returnFields unless shouldSelectPK is set or returnFields is null.
	 */
	private DataSet getDataSet(String algoKey, QFilter[] filters, String orderBys) {
		QueryOptimizater opt = new QueryOptimizater(this.optimization, selectFields, allCtx);
		DataSet root = opt.query(algoKey, queries);
		this.queryWithTop = opt.isQueryRootWithTop();
		RowMeta rm = root.getRowMeta();
		if(!shouldSelectPK && returnFields != null) {
			// 当前返回结果只包含customSelect的字段
			boolean reSelect = rm.getFieldCount() != returnFields.length;
			return buildReturnDataSet(reSelect, filters, orderBys, root, returnFields);
		} else {
			// 当前返回至包含selectFields字段
			boolean reSelect = rm.getFieldCount() != selectFields.length;
			return buildReturnDataSet(reSelect, filters, orderBys, root, selectFields);
		}
	}

	/**
	 * Even when column counts match, aliases are compared position by position ignoring case; any
	 * mismatch forces a select by alias, which also reorders columns into the fields order.
	 */
	private DataSet buildReturnDataSet(boolean reSelect, QFilter[] filters,
			String orderBys, DataSet root, PropertyField[] fields) {
		RowMeta rm = root.getRowMeta();
		if(!reSelect) {
			for (int i=0; i<fields.length; i++) {
				if (!rm.getField(i).getAlias().equalsIgnoreCase(fields[i].getAlias())) {
					reSelect = true;
					break;
				}
			}
		}
		// Without a Distinctable, only the column projection is applied.
		if (distinctable == null) {
			if(reSelect) {
				String [] alias = new String[fields.length];
				for (int i=0; i<alias.length;i++) {
					alias[i]= fields[i].getAlias();
				}
				root = root.select(alias);
			}
			return root;
		} else {
			boolean needDistinct = false;
			// If the top-level SQL already selects DISTINCT, rows are unique across all columns,
			// so the distinct check is skipped unless columns are dropped below.
			boolean containsSomeKeyword = containsSomeKeyword(queries[0].getSql(), DISTINCT); // 过滤掉里层的字段

			if (!containsSomeKeyword) {
				needDistinct = needDistinct(fields, allCtx, filters);
			}

			if(reSelect) {
				String [] alias = new String[fields.length];
				for (int i=0; i<alias.length;i++) {
					alias[i]= fields[i].getAlias();
				}
				// Dropping columns can bring duplicates back, so the check is done even when the
				// SQL was already distinct.
				if (containsSomeKeyword) {
					needDistinct = needDistinct(fields, allCtx, filters);
				}
				// The order is reapplied after the distinct select, and only when every order item
				// names a column that is still selected.
				if (needDistinct && needOrderBy(orderBys, alias)) {
					root = root.select(needDistinct, alias).orderBy(orderBys.split(","));
				} else {
					root = root.select(needDistinct, alias);
				}
			} else if (needDistinct) {
				// Without a reselect, the order items are checked against the root's own column
				// names.
				String[] fieldNames = root.getRowMeta().getFieldNames();
				if (needOrderBy(orderBys, fieldNames)) {
					root = root.distinct().orderBy(orderBys.split(","));
				} else {
					root = root.distinct();
				}
			}
		}

		return root;
	}
	
	/**
	 * 获取查询计划
	 * @return
	 */
	public SqlTreeNode getQuerySql() {
		return SqlTreeNode.create(queries);
	}

	/**
	 * Walks the query tree depth first and keeps the largest join list size found on any node;
	 * nodes with no join list are skipped.
	 */
	private static class MaxCountVisitor implements QueryTreeNodeVisitor {
		int maxCount;
		@Override
		public void visit(QueryTreeNode node) {
			List<JoinTableInfo> joinTableInfoList = node.getQuery().getCtx().getJoinTableList();
			if(joinTableInfoList != null) {
				if(joinTableInfoList.size() > maxCount) {
					maxCount = joinTableInfoList.size();
				}
			}
			
			for(QueryTreeNode child : node.getChildren()) {
				child.accept(this);
			}
			
		}
		
	}

	/**
	 * 获取查询join表个数。
	 * @return
	 */
	public int getMaxQueryJoinTableCount() {

		// Builds the optimal query tree without running it, so the join count can be read before
		// executing.
		QueryOptimizater opt = new QueryOptimizater(this.optimization, selectFields, allCtx);
		QueryTreeNode treeNode = opt.getOptimalQueryTreeNode(queries);
		MaxCountVisitor v = new MaxCountVisitor();
		treeNode.accept(v);
		return v.maxCount;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(queries);
	}

	/**
	 * Streams the rows and computes only sum and count; any other function leaves its slot null.
	 * Each value is taken once per distinct id of the entity owning the field, so values repeated
	 * by joins to entries are not added twice.
	 */
	private Object[] aggregateByDataSet(String[] funcs, String [] fields,String[] aliasFields ,DataSet ds) {
		int len = funcs.length;
		Object[] result = new Object[len];
		Map<String, LongBitSet> longBitSetMap = new HashMap<>(len);
		Map<String, TrieTree> trieTreeMap = new HashMap<>(len);
		//聚合函数的列名称不同，判断属于实体的id需要找到前缀形成实体id
		String[] ids = getIds(fields);
		RowMeta rowMeta = ds.getRowMeta();
		int fieldCount = rowMeta.getFieldCount();
		for (Row row : ds) {
			for (int i = 0; i < len; i++) {
				String func = funcs[i];
				Object fieldValue = row.get(aliasFields[i]);
				String existField = fields[i];
				Object idValue;
				// With a single column, the value itself is the dedup key, e.g. two rows of 5 add
				// 5 only once.
				if (fieldCount == 1){
					//只查询一个字段时以该字段值去重
					idValue = fieldValue;
				}else {
					// If the derived id column is absent, the aggregated column's own value
					// becomes the key and its alias names the dedup set.
					Field field = rowMeta.getField(ids[i], false);
					if (field == null){
						idValue = row.get(aliasFields[i]);
						existField = aliasFields[i];
					} else {
						idValue = row.get(ids[i]);
					}
				}
				if ("sum".equals(func)) {
					// The dedup sets are keyed by existField, so functions whose fields share that
					// key share one seen-set.
					if (!idExists(longBitSetMap, trieTreeMap, existField, idValue)) {
						sumFunc(result, i, fieldValue);
					}
				}else if ("count".equals(func)) {
					if (!idExists(longBitSetMap, trieTreeMap, existField, idValue)) {
						countFunc(result, i, fieldValue);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Null values are skipped, and the first non-null value is stored as is. Later values are
	 * added according to the type of the new value. Types other than the four numeric ones are
	 * joined as strings.
	 */
	private void sumFunc(Object[] result, int index, Object fieldValue) {
		if (fieldValue != null) {
			if (result[index] == null) {
				result[index] = fieldValue;
			} else if (fieldValue instanceof BigDecimal){
				result[index] = ((BigDecimal) fieldValue).add(((BigDecimal) result[index]));
			} else if (fieldValue instanceof Integer){
				result[index] = (Integer) result[index] + (Integer)fieldValue;
			} else if (fieldValue instanceof Long){
				result[index] = (Long) result[index] + (Long)fieldValue;
			} else if (fieldValue instanceof Double){
				result[index] = (Double) result[index] + (Double)fieldValue;
			} else {
				result[index] = result[index].toString() + fieldValue;
			}
		}
	}

	/**
	 * Counts non-null values as an Integer starting from 0, so a column with only nulls leaves the
	 * slot null.
	 */
	private void countFunc(Object[] result, int index, Object fieldValue) {
		if (fieldValue != null) {
			if (result[index] == null) {
				result[index] = 0;
			}
			result[index] = (Integer)result[index] + 1;
		}
	}

	/**
	 * Returns true if value was already seen for this field, otherwise records it and returns
	 * false. Strings go into a per-field TrieTree. Other values are turned into a long through
	 * String.valueOf, with an empty string mapping to 0, and go into a per-field bit set.
	 */
	private boolean idExists(Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap, String field, Object value) {
		if (value instanceof String){
			TrieTree trieTree = trieTreeMap.get(field);
			if (trieTree == null) {
				trieTree = new TrieTree();
				trieTree.insert((String)value);
				trieTreeMap.put(field, trieTree);

				return false;
			} else {
				if (trieTree.search((String)value)){
					return true;
				}
			}
			trieTree.insert((String)value);

			return false;
		} else {
			LongBitSet bitSet = longBitSetMap.get(field);
			String idValue = String.valueOf(value);
			// E.g. a Long 42 becomes "42" and then bit 42.
			long id = StringUtils.isEmpty(idValue) ? 0L : Long.parseLong(idValue);
			if (bitSet == null) {
				bitSet = BitSetFactory.createLong();
				bitSet.set(id);
				longBitSetMap.put(field,bitSet);
				return false;
			} else {
				if (!bitSet.get(id)) {
					bitSet.set(id);
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * 根据字段名称找到主键名称,以id结尾，如果当前字段没有"."说明属于本实体，不会出现前缀，只有子实体的id会出现前缀.id
	 * @param fields
	 * @return
	 */
	private String[] getIds(String[] fields) {
		// E.g. "entry.qty" gives "entry.id", "a.b.c" gives "a.b.id", and "qty" gives "id".
		String[] ids = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			int dotIndex = fields[i].lastIndexOf(".");
			if (dotIndex == -1) {
				ids[i] = "id";
			} else {
				ids[i] = fields[i].substring(0, dotIndex) + ".id";
			}
		}
		return ids;
	}

	/**
	 * 先执行查询，得到行数
	 *
	 * @param algoKey
	 * @param filters
	 * @param top counting stops there when above 0
	 * @return
	 */
	private int getCount0(String algoKey, QFilter[] filters, int top) {
		// Counts streamed rows; with top 0 or below, ++count never equals top, so every row is
		// counted, while top 3 stops after three rows.
		int count = 0;
		try (DataSet ds = query(algoKey, filters, null)) {
			for (Row row : ds) {
				if (++count == top) {
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Empty or null orderBys never need an order.
	 */
	private boolean needOrderBy(String orderBys, String[] fieldsNames) {
		boolean needOrderBy = false;
		if (!StringUtils.isEmpty(orderBys)) {
			String[] orderbyArray = orderBys.split(",");
			needOrderBy = containsOrderBy(orderbyArray, fieldsNames);
		}
		return needOrderBy;
	}

	/**
	 * Each order item's first space-separated token must exactly match a field name
	 * (case-sensitive), e.g. "name desc" checks "name"; one miss returns false.
	 */
	private boolean containsOrderBy(String[] orderbyArray, String[] fieldsNames) {
		Set<String> names = new HashSet<>(16);
		for (String name : fieldsNames) {
			names.add(name);
		}

		for(String orderBy : orderbyArray) {
			if (!names.contains(orderBy.split(" ")[0])) {
				return false;
			}
		}

		return true;
	}

	/**
	 *从selectField中选出类型等级最大的字段
	 * 		 如果有多值字段，那么认为需要distinct
	 *
	 * @param selectFields
	 * @return
	 */
	private boolean needDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] filters) {
		// Returns true if any select field ranks 4. It also returns true if a filter ranks 4, or
		// ranks above the highest select rank. E.g. main-entity-only select fields (1) with a
		// filter on an entry field (2) give 2 > 1, so true.
		int maxSelectFieldsType = 1;
		for(PropertyField field : selectFields) {
			maxSelectFieldsType = getSelectFieldType(field, maxSelectFieldsType);
		}

		if(maxSelectFieldsType == 4) {
			return true;
		}

		if(filters == null) {
			return false;
		}

		// Filter properties lacking this root name get it prefixed before ranking.
		String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
		int maxQFilterFieldsType = 1;
		for(QFilter filter : filters) {
			int currentFilterType = getQFilterFildsType(filter, fullObjectName, allCtx);
			if(currentFilterType > maxQFilterFieldsType)
				maxQFilterFieldsType = currentFilterType;
		}

		if(maxQFilterFieldsType == 4 || maxQFilterFieldsType > maxSelectFieldsType) {
			return true;
		}

		return false;
	}

	/**
	 * return select 字段类型

	 * @return 返回该字段类型  1  只有一个1对一字段和非多值字段
			 		2 有1对多字段
			 		3 有1对多字段和多值字段
					4 有多值字段，且没有1对多字段或有1对多字段存在子字段为多值字段
	 */
	private Integer getSelectFieldType(PropertyField field, int maxSelectFieldsType) {
		// Returns the running maximum, never lower than the value passed in; an expression is
		// ranked by the highest of its component fields.
		String fullName = field.getFullName();
		if(field.isExpress()) {
			Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
			int selectFieldsType;
			for(PropertyField propertyField : propertyFields) {
				selectFieldsType = getType(propertyField.getFullName());
				if (selectFieldsType > maxSelectFieldsType)
					maxSelectFieldsType = selectFieldsType;
			}
		} else {
			int selectFieldsType = getType(fullName);
			if(selectFieldsType > maxSelectFieldsType)
				maxSelectFieldsType = selectFieldsType;
		}

		return maxSelectFieldsType;
	}

	/**
	 * return 返回该字段类型  1  只有一个1对一字段和非多值字段
	 * 			 2 有1对多字段
	 * 			 3 有1对多字段和多值字段
	 *			 4 有多值字段，且没有1对多字段或有1对多字段存在子字段为多值字段
	 */
	private Integer getQFilterType(QFilter qFilter, QContext allCtx, int type, String rootObjectName) {
		// Parses the filter property against the root object name to get a PropertyField; if
		// parsing fails, the error is logged and the filter's own parsed property from a copy is
		// used.
		String propertyName = qFilter.getProperty();
		try {
			String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
			String rootObjName = ORMUtil.getRootObjName(fullObjectName);
			PropertyField field = (PropertyField)
					SelectFields.parseFrom(propertyName)
					.createPropertyFields(rootObjName)
					.get(0);
			return getQFilterType(field, qFilter, rootObjectName, propertyName, type);
		} catch (Exception e){
			logger.error("getQFilterType error", e);
			PropertyField field = qFilter.__copy(false).__getParsedProperty(allCtx);
			return getQFilterType(field, qFilter, rootObjectName, propertyName, type);
		}
	}

	private Integer getQFilterType(PropertyField field, QFilter qFilter, String rootObjectName, String propertyName, int type) {
		int currentType = 1;
		// For ftlike/match filters whose property is "1" or "2", the ranked fields come from the
		// filter value rather than the property.
		if((qFilter.getCP().equalsIgnoreCase("ftlike")
				|| qFilter.getCP().equalsIgnoreCase("match"))
				&& (qFilter.getProperty().equalsIgnoreCase("1") || qFilter.getProperty().equalsIgnoreCase("2"))){
			currentType = getFtlikeType(rootObjectName, (String) qFilter.getValue());
		} else {
			// Expression components raise type directly, while currentType stays 1 and is merged
			// below.
			if(field.isExpress()) { // 对表达式的处理
				Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
				for(PropertyField propertyField : propertyFields) {
					int expressFieldType = getType(propertyField.getFullName());
					if(expressFieldType > type)
						type = expressFieldType;
				}
			} else {
				if(!propertyName.startsWith(rootObjectName)) {
					propertyName = rootObjectName + "." + propertyName; // filter字段缺少根对像名称，如billstatus
				}
				currentType = getType(propertyName);
			}
		}

		if(currentType > type)
			type = currentType;

		return type;
	}

	/**
	 * return 返回该字段类型  1  只有一个1对一字段和非多值字段
	 * 			 2 有1对多字段
	 * 			 3 有1对多字段和多值字段
	 *			 4 有多值字段，且没有1对多字段或有1对多字段存在子字段为多值字段
	 */
	private int getQFilterFildsType(QFilter qFilter, String rootObjectName, QContext allCtx) {
		// A null filter ranks 1. Join filters are not ranked themselves, but their nested filters
		// still are. The result is the highest of the filter and all its nests.
		if(qFilter != null) {
			int type = 1;
			// join条件不做判断
			if (!qFilter.isJoinFilter() && !qFilter.isJoinSQLFilter()) {
				type = getQFilterType(qFilter, allCtx, type, rootObjectName);
			}
			// 获取所有嵌套条件
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			int nestQFilterType = 1;
			for (QFilter.QFilterNest nest : nests) {
				QFilter nestFilter = nest.getFilter();
				if (!nestFilter.isJoinFilter() && !nestFilter.isJoinSQLFilter()) {
					nestQFilterType = getQFilterType(nestFilter, allCtx, nestQFilterType, rootObjectName);
				}
			}
			if (nestQFilterType > type) {
				type = nestQFilterType;
			}
			return type;
		}
		return 1;
	}

	/**
	 * Ranks the comma-separated field names before the first "#" in the value, e.g.
	 * "name,entry.qty#text" ranks root.name and root.entry.qty and returns the higher; no "#" or
	 * an empty value gives 1.
	 */
	private int getFtlikeType(String rootObjectName, String filterValue) {
		if(StringUtils.isEmpty(filterValue)) {
			return 1;
		}
		int splitIndex = filterValue.indexOf("#");
		if(splitIndex == -1) {
			return 1;
		}
		String[] properties = filterValue.substring(0, splitIndex).split(",");
		if(properties != null && properties.length > 0) {
			int maxtType = 1;
			for(String property : properties) {
				if(!property.startsWith(rootObjectName+".")) {
					property = rootObjectName + "." + property; // filter字段缺少根对像名称
				}
				int type = getType(property);
				if(type > maxtType)
					maxtType = type;
			}
			return maxtType;
		}
		return 1;
	}

	/**
	 * 获取属性类型
	 * return 1 非多值属性在父实体上
	 * 			2 非多值属性在分录上
	 * 			3 非多值属性在子单据上
	 * 			4 多值属性
	 *
	 * @param propertyName
	 * @return
	 */
	private int getType(String propertyName) {
		// Names without a dot rank 1. First the full name itself is looked up as an entity item: a
		// sub entity gives 3 and an entry gives 2, while lookup errors are only logged. Then the
		// walk starts at the entity owning the last segment and climbs through its parents. The
		// first sub (3), entry (2) or multi-basedata (4) found wins, e.g. "bill.entry.qty" owned
		// by entry "bill.entry" gives 2.
		int currentType = 1;
		if(propertyName.contains(".")) {
			try {
				EntityItem propertyItem = allCtx.getEntityItem(propertyName);
				if (propertyItem != null) {
					IDataEntityType propertyEntityType = propertyItem.entityType;
					if(ORMConfiguration.isSubEntityType(propertyEntityType)) {
						return 3;
					}
					if(ORMConfiguration.isEntryEntityType(propertyEntityType)) {
						return 2;
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			int index = propertyName.lastIndexOf(".");
			String subEntityName = propertyName.substring(0, index);
			EntityItem entityItem = allCtx.getEntityItem(subEntityName);
			// An unknown owner entity leaves the rank at 1.
			if (entityItem == null)
				return currentType;
			else {
				IDataEntityType entityType = entityItem.entityType;
				EntityItem parentEntityItem = entityItem.getParentEntityItem();
				while (entityType != null) {
					if (ORMConfiguration.isSubEntityType(entityType)) {
						currentType = 3;
						break;
					}
					if (ORMConfiguration.isEntryEntityType(entityType)) {
						currentType = 2;
						break;
					}
					if (ORMConfiguration.isMulBasedata(entityType)) {
						currentType = 4;
						break;
					}
					if (parentEntityItem == null)
						break;
					entityType = parentEntityItem.entityType;
					parentEntityItem = parentEntityItem.getParentEntityItem();
				}
			}
		}
		return currentType;
	}

	/**
	 * 判断返回多个分录中的字段是不是都是单值
	 * @param query
	 * @return
	 */
	private boolean allLevelSingle(SingleQuery query) {
		// True when each alias prefix before the last dot, or "root" for undotted aliases, occurs
		// once, e.g. a, entry.b, sub.c is true while a, b is false; null or empty select lists
		// count as true.
		Map<String,Integer> map = new HashMap<>();
		PropertyField[] selectFields = query.getSelectFields();
		if (selectFields != null && selectFields.length > 0){
			for (PropertyField field : selectFields) {
				String alias = field.getAlias();
				int index = alias.lastIndexOf(".");
				if (index > 0){
					String prefix = alias.substring(0,index);
					Integer entryCount = map.get(prefix);
					if (entryCount != null){
						return false;
					}
					map.put(prefix,1);
				} else {
					//根实体
					Integer root = map.get("root");
					if (root != null){
						return false;
					}
					map.put("root",1);
				}
			}
		} else {
			return true;
		}
		return true;
	}

	/**
	 * 单表返回实体仅返回一个时，去掉主键distinct部分，查询count
	 * @param algoKey
	 * @return
	 */
	private int getCountForAllLevelSingle(String algoKey, boolean distinct){
		// Both branches rebuild queries[0] for counting and reattach its subquery nodes before
		// rebuildQuery. With several fields the select is a plain column list, so rows are
		// streamed and counted. With one field the select is itself a count expression, so its
		// single value is read.
		PropertyField[] selectFields = queries[0].getSelectFields();
		List<QueryTreeNode> subQueryNodes = queries[0].getSubQueryNodes();
		if (selectFields != null && selectFields.length > 1){
			String countSelectField = getCountSelectField(queries[0], distinct);
			SingleQuery query = queries[0].optRebuildForCount(countSelectField);
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				query.addSubQueryNodes(subQueryNodes);
				query = QueryUtils.rebuildQuery(algoKey, query);
			}
			return getCountSingle(query, algoKey, distinct);
		}else {
			String countSelectField = getCountSelectField(queries[0], distinct);
			SingleQuery query = queries[0].optRebuildForCount(countSelectField);
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				query.addSubQueryNodes(subQueryNodes);
				query = QueryUtils.rebuildQuery(algoKey, query);
			}
			try (DataSet ds = query.query(algoKey, true)) {
				return ds.iterator().next().getInteger(0);
			}
		}
	}

	/**
	 * 生成count查询的select部分
	 * @param query
	 * @param distinct
	 * @return
	 */
	private String getCountSelectField(SingleQuery query, boolean distinct) {
		// Builds the select text for a count query: a single root-entity primary key becomes
		// count(pk) without DISTINCT, and a single field becomes count(alias) or count( distinct
		// alias). Several fields become a comma list of aliases, and no fields become count(1) c.
		PropertyField[] selectFields = query.getSelectFields();
		if (selectFields != null && selectFields.length > 0){
			//去掉冗余distinct只适用于单表
			if (selectFields.length == 1 && query.getQueryObjectCount() == 1) {
				PropertySegExpress pei = selectFields[0].getPropertySegExpress();
				if (pei != null && pei.isProperty()) {
					IDataEntityType entityType = selectFields[0].getEntityType();
					String p = selectFields[0].getPropertyItem().getPropertyName();
					// Applies only when the entity has no parent and the property is its primary
					// key, e.g. property id gives "count(id) c".
					if (entityType.getParent() == null && entityType.getPrimaryKey().getName().equalsIgnoreCase(p)) {
						//只保留实体主键，去掉distinct
						return "count(" + p + ") c";
					}
				}
			}
			if (selectFields.length == 1) {
				PropertyField selectField = selectFields[0];
				String name = selectField.getName();
				String alias = selectField.getAlias();
				if ("0".equals(name) && "c".equalsIgnoreCase(alias)) {
					return "count(1) c";
				}
				if (distinct) {
					return "count( distinct " + selectField.getAlias() + ") c";
				}
				return "count(" + selectField.getAlias() + ") c";
			}
			// E.g. aliases a and b give "a,b", which getCountSingle then counts row by row.
			StringBuilder countField = new StringBuilder();
			for (int i = 0; i < selectFields.length; i++) {
				countField.append(selectFields[i].getAlias());
				if (i < selectFields.length - 1){
					countField.append(",");
				}
			}
			return countField.toString();
		}
		return "count(1) c";
	}

	/**
	 * 逐行统计查询结果条数
	 * @param distinct 是否去重后统计
	 * @param query
	 * @param algoKey
	 * @return
	 */
	private int getCountSingle(SingleQuery query, String algoKey, boolean distinct) {
		// DISTINCT here compares whole rows of the streamed DataSet before they are counted.
		try (DataSet ds = query.query(algoKey, true)) {
			DataSet distinctDataSet;
			if (distinct) {
				distinctDataSet = ds.distinct();
			} else {
				distinctDataSet = ds;
			}
			Iterator<Row> iterator = distinctDataSet.iterator();
			int count = 0;
			while (iterator.hasNext()) {
				iterator.next();
				count++;
			}
			return count;
		}
	}

	/**
	 * Rewrites the leading SELECT. Without DISTINCT, "SELECT a FROM t" with top 10 and
	 * needDistinct false becomes "SELECT TOP 10 a FROM t", and needDistinct adds DISTINCT before
	 * TOP. With DISTINCT already present and top > 0, TOP is inserted after "SELECT DISTINCT".
	 * needDistinct is ignored then, and top 0 leaves the SQL unchanged.
	 */
	private String addDistinctTop(String qpSql, boolean containsDistinct, boolean needDistinct, int top) {
		if(!containsDistinct) {	// 如果查询不含distinct
			if (needDistinct) {
				if(top > 0) {
					qpSql = "SELECT DISTINCT TOP " + top + qpSql.substring("SELECT".length());
				} else {
					qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
				}
			} else if (top > 0) {
				qpSql = "SELECT TOP " + top + qpSql.substring("SELECT".length());
			}
		} else if (top > 0) {
			qpSql = "SELECT DISTINCT " + "TOP " + top + qpSql.substring("SELECT DISTINCT".length());
		}
		return qpSql;
	}

	/**
	 * Checks only the upper-cased text from the first SELECT up to the first FROM; both words must
	 * be present with SELECT first, or substring fails.
	 */
	private boolean containsSomeKeyword(String sql, String keyword) {
		sql = sql.toUpperCase();
		int selectIndex = sql.indexOf("SELECT");
		int fromIndex = sql.indexOf("FROM");
		String queryString = sql.substring(selectIndex, fromIndex); // 过滤掉里层的字段
		if(queryString.contains(keyword))
			return true;

		return false;
	}
}
