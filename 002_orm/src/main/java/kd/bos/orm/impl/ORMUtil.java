/*
 * Static helpers that the ORM layer shares: id and column-alias checks, recursive reset of dirty
 * state over object graphs, detection of the database type behind a route, and conversion between
 * DynamicObjectCollection and algo DataSet. The largest path is hashJoins, which chains each child
 * query's dataset onto the root dataset through doHashJoinDataSet and can de-duplicate
 * multi-basedata rows. Other helpers expand "*" select fields, resolve table, column and
 * entry-entity paths, and build escaped LIKE patterns based on the database type and ORM config.
 * The class keeps no state of its own; entity-type caches are maps that callers pass in and that
 * the methods read and fill.
 */
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.FTLikeHint;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.sequence.DBType;
import kd.bos.session.SystemPropertyUtils;

public class ORMUtil {
	
	/**
	 * A null id, an empty string or a Number whose int value is zero counts as empty. Any other
	 * type, including the string "0", counts as set.
	 */
	public static boolean isEmptyId(Object id) {
		if (id==null) return true;
		if (id instanceof String)
			return ((String)id).length()==0;
		if (id instanceof Number)
			return ((Number)id).intValue()==0;
		return false;
	}
	
	/**
	 * Cuts off the last dotted segment: "bill.entry.sub" gives "bill.entry", and a name with no
	 * dot gives "".
	 */
	public static String getParentObjectName(String objName) {
		int dot = objName.lastIndexOf('.');
		return (dot==-1 ? "" : objName.substring(0,dot));
	}
	
	/**
	 * A property with no alias has no column, so it is skipped when saving. Unlike isDbIgnore,
	 * locale properties are not excluded here.
	 */
	public static boolean isDbIgnoreForSave(IDataEntityProperty dp) {
		String alias = dp.getAlias();
		if (alias==null || alias.length()==0)
			return true;
		return dp.isDbIgnore();
	} 
	
	/**
	 * Locale properties are treated as ignored whatever their alias is. Other properties are
	 * ignored when they have no alias or carry their own ignore flag.
	 */
	public static boolean isDbIgnore(IDataEntityProperty dp) {
		if (dp instanceof ILocaleProperty)
			return true;
		String alias = dp.getAlias();
		if (alias==null || alias.length()==0)
			return true;
		return dp.isDbIgnore();
	}
	
	/**
	 * Only the alias decides here; the property's own isDbIgnore flag is not consulted.
	 */
	public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
		String alias = dp.getAlias();
		if (alias==null || alias.length()==0)
			return true;
		return false;
	}

	/**
	 * fromDatabase is always set to the opposite of dirty, so clearing dirty marks the object as
	 * loaded. Recursion goes into every non-null child collection and every referenced
	 * DynamicObject.
	 */
	public static void setDirty(DynamicObject obj, boolean dirty) {
		obj.getDataEntityState().setDirty(dirty);
		obj.getDataEntityState().setFromDatabase(!dirty);
		// Properties are walked by index, which requires the type's property list to be a
		// DataEntityPropertyCollection.
		DataEntityPropertyCollection ps = (DataEntityPropertyCollection) obj.getDataEntityType().getProperties();
		for (int i=0,n=ps.size(); i<n; ++i) {
			IDataEntityProperty cp = (IDataEntityProperty)ps.get(i);
			if (cp instanceof ICollectionProperty) {
				DynamicObjectCollection subCC = (DynamicObjectCollection)cp.getValueFast(obj);
				if (subCC != null)
					setDirty(subCC, dirty);
			} else if (cp instanceof IComplexProperty) {
				Object value = cp.getValueFast(obj);
				// The instanceof test also filters out null references.
				if (value instanceof DynamicObject)
					setDirty((DynamicObject)value, dirty);
			}
		}
	}
	
	/**
	 * Pending deleted rows are cleared before the empty check, so an empty collection still loses
	 * its delete list.
	 */
	public static void setDirty(DynamicObjectCollection cc, boolean dirty) {
		cc.getDeleteRows().clear();
		if (cc.size()==0)
			return;
		List<IDataEntityProperty> collectionPS = new ArrayList<>();
		{
			DataEntityPropertyCollection ps = (DataEntityPropertyCollection) cc.getDynamicObjectType().getProperties();
			for (int i=0,n=ps.size(); i<n; ++i) {
				IDataEntityProperty cp = (IDataEntityProperty)ps.get(i);
				if (cp instanceof ICollectionProperty || cp instanceof IComplexProperty)
					collectionPS.add(cp);
			}
		}
		for (DynamicObject obj : cc) {
			obj.getDataEntityState().setDirty(dirty);
			obj.getDataEntityState().setFromDatabase(!dirty);
			for (IDataEntityProperty cp : collectionPS) {
				if (cp instanceof ICollectionProperty) {
					DynamicObjectCollection subCC = (DynamicObjectCollection)cp.getValueFast(obj);
					if (subCC != null)
						setDirty(subCC, dirty);
				} else if (cp instanceof IComplexProperty) {
					Object value = cp.getValueFast(obj);
					if (value instanceof DynamicObject)
						setDirty((DynamicObject)value, dirty);
				}
			}
		}
	}
	
	public static void clearDirty(DynamicObject obj) {
		setDirty(obj, false);
	}

	public static void clearDirty(DynamicObjectCollection cc) {
		setDirty(cc, false);
	}

	/**
	 * A new transaction is opened only when none is active, and its handle is closed in finally;
	 * an outer transaction is left untouched. Any failure is rethrown as a KDException with the
	 * SQL error code.
	 */
	public static DBType getDBType(String routeKey) {
		TXHandle txh = null;
		if (TX.inTX()==false)
			txh = TX.requiresNew("getDBType");
		try {
			Connection con = TX.__getConnectionSkipWriteArchiveCheck(routeKey, false);
			// Requires the connection returned for the route to be a DelegateConnection.
			kd.bos.xdb.datasource.DBType dbType = ((DelegateConnection)con).getDBType();
			switch (dbType) {
				case postgresql:
					return DBType.Postgres;
				case oracle:
					return DBType.Oracle;
				case sqlserver:
					return DBType.SQLServer;
				case dm:
					return DBType.DM;
			}
			// Any database type not matched above is reported as MySQL.
			return DBType.MySQL;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		} finally {
			if (txh != null)
				txh.close();
		}
	}
	
	/**
	 * method  get Property type of datatype.
	 * 
	 * @param 	dataType DataType
	 * @return  Class<?>  
	 */
	public static Class<?> getPropertyType(DataType dataType) {
		return dataType.getJavaType();
	}
	
	/**
	 * method  get root object name
	 * 
	 * @param 	fullObjName String 
	 * @return  String  
	 */
	public static String getRootObjName(String fullObjName) {
		// "bill.entry.sub" gives "bill"; a name without a dot is returned whole.
		int dot = fullObjName.indexOf('.');
		if (dot!=-1)
			return fullObjName.substring(0, dot);
		return fullObjName;
	}
	
	/**
	 * method  remove root object name
	 * 
	 * @param 	fullObjName String 
	 * @return  String  
	 */
	public static String getFullObjNameWithoutRoot(String fullObjName) {
		// "bill.entry.sub" gives "entry.sub"; a name without a dot gives "", not the name itself.
		int dot = fullObjName.indexOf('.');
		if (dot!=-1)
			return fullObjName.substring(dot+1);
		return "";
	}
	
	/**
	 * DynamicObjectCollection => DataSet
	 * 
	 * @param 	cc DynamicObjectCollection  
	 * @return  DataSet  
	 */
	public static DataSet toDataSet(DynamicObjectCollection cc) {
		// Columns follow the type's property order, and each property's Java type is mapped to a
		// DataSet type, so column j is read with obj.get(j). Rows are read from the collection
		// lazily, when the iterator is consumed.
		DynamicObjectType dt = cc.getDynamicObjectType();
		DataEntityPropertyCollection ps = (DataEntityPropertyCollection) dt.getProperties();
		List<Field> fields = new ArrayList<>(ps.size());
		for (int i=0,n=ps.size(); i<n; ++i) {
			IDataEntityProperty p = (IDataEntityProperty)ps.get(i);
			Field field = new Field(p.getName(), DataSetDataType.getDataType(p.getPropertyType()));
			fields.add(field);
		}
		final RowMeta rowType = new RowMeta(fields.toArray(new Field[fields.size()]));
		return Algo.create("ORM").createDataSet(new Iterator<Object[]>() {
			private final int n = cc.size();
			private final int c = rowType.getFieldCount();
			private int i = 0;
			@Override
			public boolean hasNext() {
				return i < n;
			}
			@Override
			public Object[] next() {
				// Reading past the end returns null instead of throwing.
				if (i >= n) return null; 
				DynamicObject obj = cc.get(i++);
				Object[] values = new Object[c];
				for (int j=0; j<c; ++j) {
					values[j] = obj.get(j);
				}
				return values;
			}
			@Override
			public void remove() {
				cc.remove(i);
			}
		}, rowType);
	}
	
	/**
	 * DataSet => DynamicObjectCollection
	 * 
	 * @param 	ds DataSet ,dt DynamicObjectType  
	 * @return  DynamicObjectCollection  
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
		// All rows are copied into the collection before the DataSet is closed; finally closes it
		// even when the copy throws.
		try {
			return toDynamicObjectCollection(ds.iterator(), dt);
		} finally {
			ds.close();
		}
	}	
	
	/**
	 * Iterator<Row>  => DynamicObjectCollection
	 * 
	 * @param 	iter Iterator<Row>,dt DynamicObjectType
	 * @return  DynamicObjectCollection  
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, DynamicObjectType dt) {
		// Values are copied by column position, so dt must list at least as many properties as the
		// rows have columns, in the same order. The width taken from the first row is reused for
		// every later row. An empty iterator gives an empty collection.
		DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
		int n = -1;
		while (iter.hasNext()) {
			DynamicObject obj = new DynamicObject(dt, true);
			// Each row's values are set between beginInit and endInit.
			obj.beginInit();
			Row row = iter.next();
			if (n == -1)
				n = row.size();
			for (int i = 0; i < n; ++i)
				obj.set(i, row.get(i));
			obj.endInit();
			ret.add(obj);
		}
		return ret;
	}	
	
	/**
	 * DataSet => DynamicObjectCollection
	 * 
	 * @param 	ds DataSet  
	 * @return  DynamicObjectCollection
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
		try {
			return toDynamicObjectCollection(ds.iterator(), ds.getRowMeta(), entityName);
		} finally {
			ds.close();
		}
	}	
	
	/**
	 * Builds a type on the fly from the row metadata, one simple property per column, with
	 * nullability copied from the field. An empty or repeated alias is replaced by "Property" plus
	 * the column index; aliases "id", "id", "" become "id", "Property1", "Property2".
	 */
	public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, RowMeta rowMeta, String entityName) {
		DynamicObjectType dt = new DynamicObjectType(entityName);
        int fieldCount = rowMeta.getFieldCount();
		for (int i = 0; i < fieldCount; i++) {
			Field field = rowMeta.getField(i);
			String fieldName = field.getAlias();
			if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName)) {
				fieldName = "Property" + i;
			}
			Class<?> propertyType = ORMUtil.getPropertyType(field.getDataType());
			DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
			property.setEnableNull(field.isNullable());
			dt.registerSimpleProperty(property);
		}
		// The registered properties come back in column order, so properties[i] receives
		// row.get(i) below.
		DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);
		return toDynamicObjectCollection(iter, properties, dt);
	}
	
	private static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, DynamicSimpleProperty[] properties, DynamicObjectType dt) {
		DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
		while (iter.hasNext()) {
			DynamicObject obj = new DynamicObject(dt, true);
			obj.beginInit();
			Row row = iter.next();
			for (int i = 0; i < properties.length; i++)
				properties[i].setValueFast(obj, row.get(i));
			obj.endInit();
			ret.add(obj);
		}
		return ret;
	}
	
	/**
	 * Read by isHasAggregate, which matches these names without regard to case.
	 */
	static final String[] AGGREGATE_FUNCTION_NAMES = {"count","max","min","avg","sum"};
	/**
	 * hashJoin joinedDSList to root dataset
	 * 
	 * @param root
	 *            DataSet,joinedDSList List<DataSet>
	 * @return DataSet
	 */
	public static DataSet hashJoins(DataSet root, SingleQuery rootNodeQuery, String[] rootFields, List<DataSet> joinedDSList, List<SingleQuery> joinedNodeQueries) {
		// 查询多基础资料属性时，在select字段里加了自关联后，begin.*会返回重复数据，通过distinct来去除
		HashJoinDataSet hashJoinDataSet = null;
		// The self-join handling is on unless the system property "orm.multibasedata.selfjoin" is
		// set to something other than true.
		if (Boolean.parseBoolean(System.getProperty("orm.multibasedata.selfjoin", "true"))) {
			boolean distinct = false;
			List<String> parentFKField = new ArrayList<>();
			for (int i = 0, n = joinedDSList.size(); i < n; ++i) {
				DataSet joinDataSet = joinedDSList.get(i);
				SingleQuery joinQuery = joinedNodeQueries.get(i);
				String parentFK = joinQuery.getParentFK();
				// A child counts as single-field multi-basedata when its path ends in
				// ".fbasedataid", its dataset has exactly one column, and its parent FK ends in
				// "_fbasedataid". Any one such child turns on de-duplication for the whole result.
				boolean isSingleFieldMultiBasedata = joinQuery.getFullObjName().toLowerCase(Locale.ENGLISH).endsWith(".fbasedataid")
						&& joinDataSet.getRowMeta().getFieldCount() == 1 &&
						parentFK.toLowerCase(Locale.ENGLISH).endsWith("_fbasedataid");
				if (isSingleFieldMultiBasedata) {
					// Root columns named like that parent FK are recorded so they can be dropped
					// from the output below.
					for (String s : rootFields) {
						if (parentFK.equals(s)) {
							parentFKField.add(s);
						}
					}
					distinct = true;
				}
				// Every child is joined whether or not it matched, each one adding to the same
				// HashJoinDataSet built on the root.
				hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery, hashJoinDataSet, joinDataSet, joinQuery);
			}
			if (distinct) {
				// Only root columns are kept. The recorded FK columns are then removed, unless
				// that would leave no column; rootFields [id, name, f_fbasedataid] with FK
				// f_fbasedataid yields id, name.
				DataSet ret = hashJoinDataSet.selectLeftFields(rootFields).finish();
				if (parentFKField.size() > 0) {
					List<String> selectFields = new ArrayList<>(rootFields.length - parentFKField.size());
					for (String fieldName : ret.getRowMeta().getFieldNames()) {
						if (!parentFKField.contains(fieldName)) {
							selectFields.add(fieldName);
						}
					}
					String[] fieldArray = selectFields.toArray(new String[0]);
					if (fieldArray.length > 0) {
						ret = ret.select(false, fieldArray);
					}
				}

				/*
				 * 此段逻辑用于去重后的查询结果应用原排序规则
				 */
				RowMeta rowMeta = ret.getRowMeta();
				DataSetBuilder builder = Algo.create("orm_join").createDataSetBuilder(rowMeta);
				int cols = ret.getRowMeta().getFieldCount();
				String[] fields = new String[cols];
				List<OrderByInfo> orderByInfos = rootNodeQuery.getAllOrderByList();
				int curfilledIndex = 0;// 已填充的字段数
				List<Integer> filledColIndex = new ArrayList<>();// 已填充的字段索引
				// The root query's order-by expressions come first in the sort key. An expression
				// is used only if some column name appears inside its text and that column is not
				// already in the key, so each column index fills at most one slot and fields never
				// overflows.
				for (OrderByInfo orderByInfo : orderByInfos) {
					String express = orderByInfo.toString();
					int colIndex = containField(express, rowMeta);
					if (colIndex != -1 && !filledColIndex.contains(colIndex)) {
						fields[curfilledIndex++]=express;
						filledColIndex.add(colIndex);
					}
				}
				// The remaining columns are added in index order, so the sort covers every column
				// and equal rows end up next to each other.
				for (int i = 0; i < cols; i++) {
					if (!filledColIndex.contains(i)) {
						fields[curfilledIndex++] = rowMeta.getFieldName(i);
					}
				}
				// 排序
				DataSet order = ret.orderBy(fields);

				// 去重
				Object[] preRowObjects = null;
				while (order.hasNext()) {
					Row row = order.next();
					Object[] values = toObjects(row);
					// Only consecutive equal rows are dropped: sorted rows (1,a), (1,a), (2,b) are
					// written as (1,a), (2,b).
					if (preRowObjects == null || !Arrays.equals(values, preRowObjects)) {
						preRowObjects = values;
						builder.append(values);
					}

				}
				return builder.build();
			}
		} else {
			for (int i = 0, n = joinedDSList.size(); i < n; ++i) {
				hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery, hashJoinDataSet, joinedDSList.get(i), joinedNodeQueries.get(i));
			}
		}
		// With no child datasets the root is returned unchanged; otherwise only the root's columns
		// are kept.
		return hashJoinDataSet == null ? root : hashJoinDataSet.selectLeftFields(rootFields).finish();
	}

	/**
	 * 判断是否包含字段
	 */
	private static int containField(String express, RowMeta rowMeta) {
		// Returns the first column whose name occurs as a substring of the expression, so "name
		// desc" matches "name". Returns -1 when no column name occurs.
		int index = -1;
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			if (express.contains(rowMeta.getFieldName(i))) {
				return i;
			}
		}
		return index;
	}

	/**
	 * 将Row转换为Object[]
	 */
	private static Object[] toObjects(Row row) {
		// Row values are copied into a fresh array so the row can be compared with Arrays.equals
		// and kept as the previous row.
		Object[] values = new Object[row.size()];
		for (int i = 0; i < row.size(); i++) {
			values[i] = row.get(i);
		}
		return values;
	}

	private static HashJoinDataSet doHashJoinDataSet(DataSet root, SingleQuery rootNodeQuery,
			HashJoinDataSet rootHashJoinDataSet, DataSet joinedDS, SingleQuery joinedNodeQuery) {
		// Every column alias of the child dataset starts out as a column to carry into the joined
		// result.
		Field[] joinedRightFields = joinedDS.getRowMeta().getFields();
		String[] rightFields = new String[joinedRightFields.length];
		for (int i = 0, n = joinedRightFields.length; i < n; ++i) {
			rightFields[i] = joinedRightFields[i].getAlias();
		}

		// The right key defaults to the name of the join property's child-side property. It is
		// replaced by the alias of the child select field for that same property, lowercased.
		EntityItemJoinProperty jp = joinedNodeQuery.getAllCtx().getEntityItem(joinedNodeQuery.getFullObjName()).joinProperty;
		String rightField = jp.getSubJoinPropertyType().getName();
		String leftFieldAlias = null;
		for (PropertyField sf : joinedNodeQuery.getSelectFields()) {
			if (equalsDataEntityProperty(jp.getSubJoinPropertyType(), sf.getPeropertyType())) {
				rightField = sf.getAlias().toLowerCase();
				break;
			}
		}

		// The left key is the alias of a root select field for the parent-side join property. When
		// several fields match, the last one is kept, but a field whose alias equals the child's
		// parent FK wins at once.
		for (PropertyField sf : rootNodeQuery.getSelectFields()) {
			if (equalsDataEntityProperty(jp.getParentJoinPropertyType(), sf.getPeropertyType())) {
				leftFieldAlias = sf.getAlias().toLowerCase(Locale.ENGLISH);
				// 与父实体外键同名的字段优先作为左关联字段
				if(leftFieldAlias.equals(joinedNodeQuery.getParentFK().toLowerCase(Locale.ENGLISH))){
					break;
				}
			}
		}
		// 对关联对象为复杂子实体时，需要去掉关联列
		List<String> rightFieldList = new ArrayList<String>(Arrays.asList(rightFields));
		// Columns prefixed "INNER_" are removed from the carried columns; i-- makes sure the
		// element that shifts into slot i is still checked.
		for (int i = 0; i < rightFieldList.size(); i++) {
			String rightField1 = rightFieldList.get(i);
			if (rightField1.startsWith("INNER_")) {
				rightFieldList.remove(i);
				i--;
			}
		}
		rightFields = rightFieldList.toArray(new String[rightFieldList.size()]);
		String joinEntityPath = getFullObjNameWithoutRoot(joinedNodeQuery.getFullObjName());
		ORMHint ormHint = joinedNodeQuery.getAllCtx().getORMHint();
		// An ORM hint for this entity path takes precedence. Without a hint, the default is INNER
		// when the child query is an inner join. Any hint other than INNER makes the last hashJoin
		// argument true.
		ORMHint.JoinHint joinHint = ormHint.joinHint(joinEntityPath, joinedNodeQuery.isInnerJoin() ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.DEFAULT);
		boolean innerJoin = (joinHint == ORMHint.JoinHint.INNER);

		DataType leftType = root.getRowMeta().getField(leftFieldAlias).getDataType();
		DataType rightType = joinedDS.getRowMeta().getField(rightField).getDataType();
		// Differing key types are rejected only when neither side is Long or Integer. Long against
		// String passes; String against Date throws with both types and both qualified columns in
		// the message.
		if ((leftType != rightType && 
				(leftType != DataType.LongType && leftType != DataType.IntegerType)
				&& (rightType != DataType.LongType && rightType != DataType.IntegerType)
				)) {
			String msg = BosRes.get("bos-ormengine", "ORMUtil_0", "dataset join列类型不匹配:{0}", new Object[] {leftType + "=" + rightType + ", "
					+ rootNodeQuery.getFullObjName() + "." + leftFieldAlias + "=" + joinedNodeQuery.getFullObjName() + "." + rightField });
			throw new RuntimeException(msg);
		}
		// The child dataset becomes a hash table on the right key. The first child starts the join
		// from root, and later children add tables to the same join, each keyed on a root column.
		HashTable hashTable = joinedDS.toHashTable(rightField);
		if (rootHashJoinDataSet == null) {
			rootHashJoinDataSet = root.hashJoin(hashTable, leftFieldAlias, rightFields, !innerJoin);
		} else {
			rootHashJoinDataSet = rootHashJoinDataSet.addHashTable(hashTable, leftFieldAlias, rightFields, !innerJoin);
		}
		return rootHashJoinDataSet;
	}
	
	private static boolean equalsDataEntityProperty(IDataEntityProperty p1, IDataEntityProperty p2) {
		// Returns false when exactly one side is null; two nulls, or the same instance, count as
		// equal.
		if (p1==null && p2!=null || p1!=null && p2==null)
			return false;
		if (p1==p2) return true;
		
		IDataEntityType pp1 = p1.getParent();
		IDataEntityType pp2 = p2.getParent();
		
		boolean same = true;
		int size = 0;
		// Parent chains are compared name by name for up to 100 levels; a mismatch or a chain
		// ending early gives false. If both chains are longer than 100, the loop stops and the
		// aliases alone decide.
		while (++size<=100 && (pp1!=null || pp2!=null)){
			if (pp1==null && pp2!=null || pp1!=null && pp2==null){
				same = false;
				break;
			}

			same = pp1.getName().equals(pp2.getName());
			if (!same)
				break;
			pp1 = pp1.getParent();
			pp2 = pp2.getParent();
		}
		
		if (same){
			// With matching parents, the two properties are equal when their aliases are equal;
			// both parents named "bill" and both aliases "fid" gives true.
			return Objects.equals(p1.getAlias(), p2.getAlias());
		}

		return false;
	}
	
	/**
	 * Dump DataSet
	 * 
	 * @param ds
	 */
	public static void dumpDataSet(DataSet ds) {
		int cols = ds.getRowMeta().getFieldCount();
		for (int i = 0; i < cols; ++i) {
		}

		for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
			Row row = iter.next();
			for (int i = 0; i < cols; ++i) {
				Object value = row.get(i);
			}
		}
	}

	public static List<PropertyField> parseQueryFieldInfo(String selectFields, String rootObjName, IDataEntityType dt) {
		List<PropertyField> pfs = null;

		try {
			// Any parse failure is rethrown as IllegalArgumentException carrying the root name and
			// the raw select text.
			pfs = SelectFields.parseFrom(selectFields).createPropertyFields(rootObjName);
		} catch (Exception e) {
			throw new IllegalArgumentException(rootObjName + " select field error: " + selectFields, e);
		}
		//處理*选择字段情况
		List<String> newFields = new ArrayList<>();
		Map<String, EntityTypeItem> entityTypeMap = new HashMap<>();
		Map<String, IDataEntityType> entityTypeCache = new HashMap<>();
		// The root type is put in under its lowercased name; getEntityType resolves every path
		// from this entry and needs it to stop recursing.
		entityTypeMap.put(dt.getName().toLowerCase(), new EntityTypeItem(dt));

		// A copy is iterated so that each "*" field can be removed from pfs during the loop.
		for (PropertyField field : new ArrayList<>(pfs)) {
		    if ("*".equals(field.getName())) {
		    	String addedObjPrefix;
		    	String aliasPrefix = field.getAlias();
		    	// An alias that contains '*' is not used as a prefix, so the expanded fields then
		    	// get no alias.
		    	if (aliasPrefix.indexOf('*') != -1)
		    		aliasPrefix = null;

	    		EntityTypeItem eti = getEntityType(field.getFullObjectName(), dt, entityTypeMap, entityTypeCache);
	    		// A bare "*" expands to "root.prop". A path such as "entry.*" on root "bill"
	    		// expands to "bill.entry.prop", with the path lowercased.
	    		if (field.getFullObjectName().length()==0)
		    		addedObjPrefix = rootObjName + ".";
		    	else
		    		addedObjPrefix = rootObjName + "." + (field.getFullObjectName().toLowerCase()) + ".";
				DataEntityPropertyCollection ps = eti.type.getProperties();
		    	collectAutoSelectFields(addedObjPrefix, aliasPrefix, ps, newFields);
		        pfs.remove(field);
		    }
		}
		// Expanded fields are added after all the explicit fields, not at the position where "*"
		// stood.
		for (String newField : newFields) {
			PropertyField pf = new PropertyField(newField.trim());
			pfs.add(pf);
		}
		return pfs;
	}

	 public static String escapeSpecialChar(String value) {
		 // A backslash followed by % is kept as one backslash; any other backslash is doubled. The
		 // last character is appended unchanged, and every underscore then becomes "\_". "a\%b_c"
		 // gives "a\%b\_c", and "a\b" gives "a\\b".
		 if (value.isEmpty()) {
			 return value;
		 }
		 StringBuffer sb = new StringBuffer();
		 char[] chs = value.toCharArray();
		 for (int i = 0; i < chs.length - 1; i++) {
			 if (chs[i] == '\\') {
				 if (chs[i + 1] == '%') {
					 sb.append("\\");
				 } else {
					 sb.append("\\\\");
				 }
			 } else {
				 sb.append(chs[i]);
			 }
		 }
		 sb.append(chs[chs.length - 1]);
		 return sb.toString().replace("_", "\\_");
	 }

	public static String escapeSpecialChar(IDataEntityType dataEntityType, String value) {
		// The value is changed only when isEffective is true, and checking that looks up the
		// database type of the entity's route on each call.
		if (ORMUtil.isEffective(dataEntityType)) {
			if (value.isEmpty()) {
				return value;
			}
			StringBuilder sb = new StringBuilder();
			// 处理转义字段
			char[] chs = value.toCharArray();
			for (int i = 0; i < chs.length - 1; i++) {
				if (chs[i] == '\\') {
					if (chs[i + 1] == '%') {
						sb.append("\\");
					} else {
						sb.append("\\\\");
					}
				} else {
					sb.append(chs[i]);
				}
			}
			sb.append(chs[chs.length - 1]);
			// 处理下划线
			return sb.toString().replace("_", "\\_");
		}
		return value;
	}

	public static boolean isEffective(IDataEntityType dataEntityType) {
		String dbRoute = dataEntityType.getDBRouteKey();
		DBType dbType = ORMUtil.getDBType(dbRoute);
		boolean supportSpecialChar = ORMConfig.FUZZY_QUERY_SUPPORT_SPECIAL_CHAR.getBoolean();
		// True only when the fuzzy-query special-character config is on and the database is MySQL
		// or Postgres.
		boolean isEffective=supportSpecialChar&&(dbType == DBType.MySQL || dbType == DBType.Postgres);
		return isEffective;
	}

	 private static void collectAutoSelectFields(String addedObjPrefix, String aliasPrefix, DataEntityPropertyCollection ps,
		   List<String> newFields) {
		   for (int j = 0, n = ps.size(); j < n; ++j) {
		       IDataEntityProperty dp = (IDataEntityProperty) ps.get(j);

		       // Locale collections are flattened: their item properties, except pkid and
		       // localeid, are expanded with the same prefix as if they were on the entity. Other
		       // collections are skipped.
		       if (dp instanceof ICollectionProperty) {
		          if (dp instanceof DynamicLocaleProperty) {
		             DataEntityPropertyCollection localePs = ((DynamicLocaleProperty)dp).getDynamicCollectionItemPropertyType().getProperties();
		             DataEntityPropertyCollection selectPs = new DataEntityPropertyCollection(
		                   new ArrayList(localePs.size() - 2), localePs.getParent(), true);
		             for (IDataEntityProperty p : localePs) {
		                String name = p.getName().toLowerCase();
		                if (name.equals("pkid") || name.equals("localeid")) {
		                    continue;
		                }
		                selectPs.add(p);
		             }
		             collectAutoSelectFields(addedObjPrefix, aliasPrefix, selectPs, newFields);
		          }
		          continue;
		       } else if (dp instanceof IComplexProperty) { // 复杂属性字段不展开
		          continue;
		       } else {
		          // A simple property is skipped when isDbIgnore is true. It is also skipped when
		          // its name ends in "_id" and a property named without that suffix exists;
		          // "customer_id" is dropped when "customer" exists.
		          if (ORMUtil.isDbIgnore(dp)) {
		             continue;
		          }
		          String name = dp.getName().toLowerCase();
		          if (name.endsWith("_id")) {
		             if (ps.containsKey(name.substring(0, name.length() - 3)))
		                continue;
		          }
		       }

		      // The entry has the form "prefix+name", with " aliasPrefix+name" appended when an
		      // alias prefix is given. An entry already present is not added again.
		      String added = (addedObjPrefix + dp.getName());
		      if (aliasPrefix!= null && aliasPrefix.length() > 0)
		           added += (" " + aliasPrefix + dp.getName());
		      if (newFields.indexOf(added) == -1)
		         newFields.add(added);
		   }
	  }

	/**
	 * Resolved entity type for one lowercased object path, stored as a value in the entityTypeMap
	 * built by parseQueryFieldInfo.
	 */
	private static class EntityTypeItem {
		private IDataEntityType type;

		private EntityTypeItem(IDataEntityType type) {
			this.type = type;
		}

	}
	 /**
	  * An empty path means the root. Resolved paths are kept in entityTypeMap, and a miss first
	  * resolves the parent path, which is the root when there is no dot. The path's last segment
	  * is then looked up on the parent type, ignoring case. This ends only because the caller has
	  * already stored the root, which is its own parent.
	  */
	 private static EntityTypeItem getEntityType(String objName, IDataEntityType dt, Map<String, EntityTypeItem> entityTypeMap,
		Map<String, IDataEntityType> entityTypeCache) {
	   if (objName.length() == 0)
		 	objName = dt.getName();
	    objName = objName.toLowerCase();

	   EntityTypeItem typeItem = entityTypeMap.get(objName);
	   if (typeItem == null) {
	      int pos = objName.lastIndexOf('.');
	      String parentObjName, subObj;
	      if (pos!=-1) {
	    	  parentObjName = objName.substring(0, pos);
	    	  subObj = objName.substring(pos+1);
	      } else {
	    	  parentObjName = dt.getName().toLowerCase();
		   	  subObj = objName;
	      }
	      IDataEntityType parentType = getEntityType(parentObjName, dt, entityTypeMap, entityTypeCache).type;
	      IDataEntityProperty fk = getProperty(parentType, subObj);
	      // A collection property resolves to its item type, and a complex property to its
	      // base-data type. Anything else is looked up as an entity by the segment's name; failing
	      // that, the error names the parent type and the segment.
	      if (fk instanceof ICollectionProperty) {
			IDataEntityType type = ((ICollectionProperty)fk).getItemType();
			typeItem = new EntityTypeItem(type);
			entityTypeMap.put(objName, typeItem);
	      } else if (fk instanceof IComplexProperty) {
	    	IDataEntityType type = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty)fk, entityTypeCache);
			typeItem = new EntityTypeItem(type);
			entityTypeMap.put(objName, typeItem);
	      } else {
		       try {
			    	IDataEntityType type = ORMConfiguration.innerGetDataEntityType(subObj, entityTypeCache);
					typeItem = new EntityTypeItem(type);
					entityTypeMap.put(objName, typeItem);
		       } catch (EntityNotExistsException e) {
		           throw new RuntimeException(BosRes.get("bos-ormengine", "MultiQueryBuilder_0","{0}属性不存在或未设置字段:{1}", new Object[] {parentType.getName(), subObj}), e);
		       }
	      }
	   }
	   return typeItem;
	}

	private static IDataEntityProperty getProperty(IDataEntityType type, String property) {
		// Tries an exact name lookup first, then a case-insensitive scan using the English locale.
		// Returns null when neither matches.
		IDataEntityProperty ret = type.getProperties().get(property);
		if (ret == null) {
			property = property.toLowerCase(Locale.ENGLISH);
			DataEntityPropertyCollection cc = type.getProperties();
			for (int i = 0, n = cc.size(); i < n; ++i) {
				IDataEntityProperty p = (IDataEntityProperty) cc.get(i);
				String name = p.getName().toLowerCase(Locale.ENGLISH);
				if (property.equals(name))
					return p;
			}
		}
		return ret;
	}
	
	  /**
	   * Returns "" when the entity item or its type cannot be found. The table is the entity
	   * alias, extended by "_" and the property's table group when one is set, so alias "t_bill"
	   * with group "a" gives "t_bill_a".
	   */
	  public static String getTableName(QContext ctx,String rootName, String propertyName) {
		    String fullObjectName = getFullObjectName(rootName,propertyName);

		    EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		    if (entityItem == null) {
		      return "";
		    }

		    IDataEntityType entityType = entityItem.entityType;
		    if (entityType == null) {
		      return "";
		    }

		    String table = entityType.getAlias();
		    int index = propertyName.lastIndexOf(".");
		    if (index != -1) {
		      propertyName = propertyName.substring(index + 1);
		    }
		    EntityItemProperty propertyItem = entityItem.getPropertyItem(propertyName);
		    if(propertyItem != null) {
		      IDataEntityProperty propertyType = propertyItem.getPropertyType();
		      if(propertyType != null) {
		        String tableGroup = propertyType.getTableGroup();
		        if(tableGroup != null && tableGroup.length() > 0) {
		          table += "_" + tableGroup;
		        }
		      }
		    }
		    return table;
		  }

	  public static String getColumnName(QContext ctx,String rootName, String propertyName) {
		    // The constant select "1" has no column, so null is returned; null is also returned
		    // when the entity or the property is unknown.
		    if ("1".equals(propertyName)) {
		      return null;
		    }
		    String fullObjectName = getFullObjectName(rootName, propertyName);
		    EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		    if (entityItem == null) {
		      return null;
		    }

		    IDataEntityType entityType = entityItem.entityType;
		    int index = propertyName.lastIndexOf(".");
		    if (index == -1) {
		      IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName);
		      return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
		    } else {
		      IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName.substring(index + 1));
		      return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
		    }
		  }

	/**
	 * The type is looked up in the cache and then through ORMConfiguration, and any type found is
	 * stored back in the cache. Unlike the QContext version, no table group is added.
	 */
	public static String getTableName(Map<String, IDataEntityType> cache, String rootName, String propertyName) {
		String fullObjectName = getFullObjectName(rootName, propertyName);
		IDataEntityType iDataEntityType = cache.get(fullObjectName);
		if (iDataEntityType == null) {
			iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
		}
		if (iDataEntityType == null) {
			return null;
		}
		cache.put(fullObjectName, iDataEntityType);

		return iDataEntityType.getAlias();
	}

	public static String getColumnName(Map<String, IDataEntityType> cache, String rootName, String propertyName) {
		if ("1".equals(propertyName)) {
			return null;
		}
		String fullObjectName = getFullObjectName(rootName, propertyName);
		IDataEntityType iDataEntityType = cache.get(fullObjectName);
		if (iDataEntityType == null) {
			iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
		}
		if (iDataEntityType == null) {
			return null;
		}
		cache.put(fullObjectName, iDataEntityType);

		int index = propertyName.lastIndexOf(".");
		if (index == -1) {
			IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties().get(propertyName);
			return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
		} else {
			IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties().get(propertyName.substring(index + 1));
			return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
		}
	}

	/**
	 * With root "bill": "qty" and "bill.qty" both give "bill", "entry.qty" gives "bill.entry", and
	 * "bill.entry.qty" stays "bill.entry". The "root." prefix test keeps a path such as "billx.a"
	 * from being treated as already rooted.
	 */
	public static String getFullObjectName(String rootName, String propertyName) {
		int index = propertyName.lastIndexOf(".");
		if (index == -1) {
			return rootName;
		}
		String fullObjectName = propertyName.substring(0, index);
		// 传入的可能已是以根实体名开头的全名
		if (fullObjectName.equals(rootName)) {
			return rootName;
		}
		if (!fullObjectName.startsWith(rootName + ".")) {
			fullObjectName = rootName + "." + fullObjectName;
		}
		return fullObjectName;
	}

	public static String getFullObjectName(String rootName, PropertyField propertyField) {
		// For an expression field, the first full property name in the expression is used; a plain
		// field or a null field falls back to the root.
		if(propertyField != null && propertyField.isExpress()) {
			List<String> fullPropertyNames = propertyField.getPropertySegExpress().getFullPropertyNames();
			if(!fullPropertyNames.isEmpty()) {
				return fullPropertyNames.get(0);
			}
		}
		return rootName;
	}
	
	public static boolean isAllAndFilter(QFilter[] filters) {
		// No filters counts as all-AND. Otherwise it returns false as soon as any nested link of
		// any filter is not an AND.
		if(filters == null || filters.length == 0) {
			return true;
		}
		for (QFilter filter : filters) {
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			for (QFilter.QFilterNest nest : nests) {
				if (!nest.isAnd()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Walks from the given path toward the root by cutting off the last segment, and returns true
	 * at the first entry-type level. It returns false when a level cannot be resolved or no dot is
	 * left. The path is used as given, without the root prepended.
	 */
	public static boolean containEntryEntity(String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
		String fullObjectName = entityNamePath;
		while(true) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
			if(entityType == null) {
				return false;
			}
			if(ORMConfiguration.isEntryEntityType(entityType)) {
				return true;
			} else {
				int index = fullObjectName.lastIndexOf(".");
				if (index == -1) {
					return false;
				} else {
					fullObjectName = fullObjectName.substring(0, index);
				}
			}
		}
	}
	/**
	 * Same upward walk, but on the root-prefixed path, and it returns that path. Sub-entity types
	 * are passed over, so only a real entry ancestor is returned.
	 */
	public static String getEntryEntity(String rootName, String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
		String fullObjectName = getFullObjectName(rootName, entityNamePath);
		while(true) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
			if(entityType == null) {
				return null;
			}
			// 实体属性上引用子实体时，子实体也会被识别为分录，所以增加判断去掉子实体
			if(ORMConfiguration.isEntryEntityType(entityType)&&!ORMConfiguration.isSubEntityType(entityType)) {
				return fullObjectName;
			} else {
				int index = fullObjectName.lastIndexOf(".");
				if (index == -1) {
					return null;
				} else {
					fullObjectName = fullObjectName.substring(0, index);
				}
			}
		}
	}
	/**
	 * 获取分录属性的实体属性名（全路径），包含子分录
	 *
	 * @param rootName       根实体属性名
	 * @param entityNamePath 属性名
	 * @param entityTypeCache
	 * @return
	 */
	public static String getAllEntryEntity(String rootName, String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
		// Unlike getEntryEntity, sub-entity types count as entries here. Any exception during
		// resolution is swallowed and gives null.
		String fullObjectName = getFullObjectName(rootName, entityNamePath);
		IDataEntityType entityType = null;
		try {
			while (true) {
				entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
				if(entityType == null) {
					return null;
				}
				if(ORMConfiguration.isEntryEntityType(entityType)) {
					return fullObjectName;
				} else {
					int index = fullObjectName.lastIndexOf(".");
					if (index == -1) {
						return null;
					} else {
						fullObjectName = fullObjectName.substring(0, index);
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	 /**
	  * entityPath实体路径,注意若有多个多基础字段，则只会返回最后一个的实体类型
	  * @param rootName
	  * @param entityNamePath
	  * @param ret
	  * @param entityTypeCache
	  */
	public static void getRightMostDataEntityType(String rootName, String entityNamePath, Map<String,IDataEntityType> ret,Map<String, IDataEntityType> entityTypeCache) {
		// Records at most one map entry, then returns: the first entry or sub-entity level found
		// on the way up, or the root once the walk reaches it. The root check comes before the
		// null check, so the root is recorded even when its type is null.
		String fullObjectName = getFullObjectName(rootName, entityNamePath);
		while(true) {
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
			
			if(fullObjectName.equals(rootName)) {
				ret.put(fullObjectName, entityType);	
				return;
			}
			
			if(entityType == null) {
				return;
			}
			if(ORMConfiguration.isEntryEntityType(entityType)||ORMConfiguration.isSubEntityType(entityType)) {
				ret.put(fullObjectName, entityType);	
				return;
			} else {
				int index = fullObjectName.lastIndexOf(".");
				if (index == -1) {
					return;
				} else {
					fullObjectName = fullObjectName.substring(0, index);
				}
			}
		}
	}
	
	/**
	 * Returns the nearest item, starting with curEi itself, whose type is multi-basedata; returns
	 * null when no ancestor is one.
	 */
	public static EntityItem getMulBaseDataEntityItem(EntityItem curEi){
		if(curEi==null) return null;
		
		IDataEntityType entityType=curEi.entityType;
		EntityItem parentEi=curEi.getParentEntityItem();
		
		EntityItem retEi=curEi;
		while (!ORMConfiguration.isMulBasedata(entityType)) {
			if(parentEi==null){
				return null;
			}
			entityType=parentEi.entityType;
			retEi=parentEi;
			parentEi=parentEi.getParentEntityItem();
		}
		return retEi;
	}
	/**
	 * Collects every multi-basedata item from curEi up to the top, nearest first; null input gives
	 * an empty list.
	 */
	public static List<EntityItem> getAllMulBaseDataEntityItem(EntityItem curEi){
		List<EntityItem> ret=new LinkedList<EntityItem>();
		if(curEi==null) return ret;
		
		IDataEntityType entityType=curEi.entityType;
		EntityItem parentEi=curEi.getParentEntityItem();
		
		EntityItem retEi=curEi;
		while (true) {
			if(ORMConfiguration.isMulBasedata(entityType)) {
				ret.add(retEi);
			}
			if(parentEi==null) return ret;
	
			entityType=parentEi.entityType;
			retEi=parentEi;
			parentEi=parentEi.getParentEntityItem();
		}
	}

	/**
	 * "ilike" is used only on Postgres when the tenant's "orm.opt.pg.ignorecase" property is
	 * "true", ignoring case; otherwise the operator is "like".
	 */
	public static String getCP(IDataEntityType dataEntityType) {
		String cp = "like";
		String tenantId = RequestContext.get().getTenantId();
		//此方法支持的是PG函数，默认需要关闭配置
		if (ORMUtil.getDBType(dataEntityType.getDBRouteKey()) == DBType.Postgres
				&& "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase", tenantId))) {
			cp = "ilike";
		}
		return cp;
	}

	public static String getFullName(PropertyField field) {
		String fieldName;
		// For an expression field, the first property it references supplies the full name. An
		// expression with no property references uses "path.alias" instead.
		if (field.isExpress()) {
			Collection<PropertyField> propertyFields = field.getPropertySegExpress().getPropertyFields();
			if (propertyFields == null || propertyFields.size() == 0) {
				fieldName = field.getFullObjectName() + "." + field.getAlias();
			} else {
				PropertyField propertyField = propertyFields.iterator().next();
				fieldName = propertyField.getFullName();
			}
		}else{
			fieldName = field.getFullName();
		}
		return fieldName;
	}

	public static int getValueSize(Object value) {
		if (value == null) {
			return 0;
		}

		// Counts how many values a filter value holds. QParameter, arrays and Collections report
		// their own length. Other Iterables are counted by walking them once. A
		// MultiBaseDataFilterValue counts its wrapped collection, or 1, and any other object
		// counts as 1.
		if (value instanceof QParameter) {
            return ((QParameter)value).getParameters().length;
        }

		if (value.getClass().isArray()) {
			return Array.getLength(value);
		}

		if (value instanceof Collection) {
			return ((Collection<?>) value).size();
		}

		if (value instanceof Iterable) {
			Iterable<?> iterable = (Iterable<?>) value;
			int count = 0;
			for (Object item : iterable) {
				count++;
			}
			return count;
		}
		if (value instanceof MultiBaseDataFilterValue) {
			Object originValue = ((MultiBaseDataFilterValue) value).getValue();
			if (originValue instanceof Collection) {
				return ((Collection<?>) originValue).size();
			} else {
				return 1;
			}
		}

		//其他数据类型,返回基础大小
		return 1;
	}

	public static boolean isHasAggregate(List<PropertyField> pfs) {
		// True when any expression field contains one of the aggregate names as a non-property
		// token, compared without regard to case.
		for (PropertyField field : new ArrayList<>(pfs)) {
			if(field.isExpress()){
				PropertySegExpress propertySegExpress = field.getPropertySegExpress();
				for (String nonProperty : propertySegExpress.getFullStringNames()) {
					for (String s : AGGREGATE_FUNCTION_NAMES) {
						if(s.equalsIgnoreCase(nonProperty)){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 *  收集prt（包含分录/多基础资料）的id
	 * @param rootName
	 * @param fullObjName
	 * @param entityTypeCache
	 * @return
	 */
	public static Set<String> allEntryIdProperty(String rootName, String fullObjName,Map<String, IDataEntityType> entityTypeCache) {
		// Walks up the path one segment at a time. Each multi-basedata level adds "path.pkid", and
		// each level's nearest entry ancestor adds "entry.id", with the set removing repeats. With
		// "mb" multi-basedata and "entry" an entry, "bill.entry.mb" gives "bill.entry.mb.pkid" and
		// "bill.entry.id".
		Set<String> ret = new HashSet<>(2);
		while(true){
			IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjName, entityTypeCache);
			boolean isMulBasedata = ORMConfiguration.isMulBasedata(entityType);
			if(isMulBasedata){
				ret.add(fullObjName + ".pkid");
			}
			String entryEntityName = ORMUtil.getAllEntryEntity(rootName, fullObjName,entityTypeCache);

			if(entryEntityName != null) {
				ret.add(entryEntityName + ".id");
			}

			int index = fullObjName.lastIndexOf(".");

			if(index == -1){
				return ret;
			}

			fullObjName = fullObjName.substring(0, index);
		}
	}

	/**
	 * 始终返回一个空格
	 */
	public static String addEscapeClause(IDataEntityType dataEntityType){
		return " ";
	}

	public static boolean isFuzzyQuery(QFilterHint qFilterHint){
		// Only LikeHint and NotLikeHint count as fuzzy; FTLikeHint and null do not.
		if (qFilterHint != null && (qFilterHint instanceof LikeHint || qFilterHint instanceof NotLikeHint)) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Contains means % on both sides. The start-with and end-with checks below test for % only on
	 * the right or only on the left.
	 */
	public static boolean isContains(QFilterHint qFilterHint){
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			return likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
		}else {
			return false;
		}
	}

	public static boolean isNotContains(QFilterHint qFilterHint){
		if (qFilterHint instanceof NotLikeHint) {
			NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
			return notLikeHint.isAppendRightPercent() && notLikeHint.isAppendLeftPercent();
		}else {
			return false;
		}
	}

	public static boolean isStartWith(QFilterHint qFilterHint){
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			return likeHint.isAppendRightPercent() && !likeHint.isAppendLeftPercent();
		}else {
			return false;
		}
	}

	public static boolean isEndWith(QFilterHint qFilterHint){
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			return !likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
		}else {
			return false;
		}
	}

	/**
	 * Same percent rules as the LikeHint checks, applied to full-text like hints.
	 */
	public static boolean isFtlikeStartWith(QFilterHint qFilterHint) {
		if (qFilterHint instanceof FTLikeHint) {
			FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
			return ftLikeHint.isAppendRightPercent() && !ftLikeHint.isAppendLeftPercent();
		} else {
			return false;
		}
	}

	public static boolean isFtlikeContains(QFilterHint qFilterHint) {
		if (qFilterHint instanceof FTLikeHint) {
			FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
			return ftLikeHint.isAppendRightPercent() && ftLikeHint.isAppendLeftPercent();
		} else {
			return false;
		}
	}

	public static String transferAndAppendPercent(QFilterHint qFilterHint, String value,IDataEntityType entityType){
		// A null hint or a non-like hint leaves the value unchanged. Escaping happens before the %
		// signs are added, so the added wildcards are never escaped. With escape on and both sides
		// set on Postgres, "a_b" gives "%a\_b%".
		if(qFilterHint == null){
			return value;
		}
		if(!(qFilterHint instanceof LikeHint) && !(qFilterHint instanceof NotLikeHint)){
			return value;
		}
		boolean escape;
		boolean appendLeft;
		boolean appenRight;
		if (qFilterHint instanceof LikeHint) {
			LikeHint likeHint = (LikeHint) qFilterHint;
			escape = likeHint.isEscape();
			appendLeft = likeHint.isAppendLeftPercent();
			appenRight = likeHint.isAppendRightPercent();
		}else {
			NotLikeHint notLikeHint = (NotLikeHint)qFilterHint;
			escape = notLikeHint.isEscape();
			appendLeft = notLikeHint.isAppendLeftPercent();
			appenRight = notLikeHint.isAppendRightPercent();
		}

		String tranfserValue = value;
		if(escape) {
			tranfserValue = escapeChars(value, entityType);
		}
		if (appendLeft) {
			tranfserValue =  "%"+tranfserValue;
		}
		if(appenRight){
			tranfserValue =  tranfserValue+"%";
		}
		return tranfserValue;
	}

	public static String escapeChars(String value,IDataEntityType entityType){
		// A null entity type falls back to the base route; only Postgres and MySQL values are
		// escaped.
		DBType dbType = ORMUtil.getDBType(entityType == null ? DBRoute.base.getRouteKey() : entityType.getDBRouteKey());
		if(dbType != DBType.Postgres && dbType != DBType.MySQL){
			return value;
		}
		// Backslashes are doubled first so the backslashes added for _ and % are not doubled
		// again; "50%_x" gives "50\%\_x".
		String escapeValue = value.replace("\\", "\\\\").replace("_","\\_").replace("%","\\%");
		String escapeChars = ORMConfig.ESCAPE_CHARS.getString();
		// Each comma-separated entry in the ESCAPE_CHARS config is then prefixed with a backslash
		// in the already escaped text.
		if(escapeChars!=null&&escapeChars.trim().length()>0){
			String[] escapeCharArray = escapeChars.split(",");
			for (String escapeChar : escapeCharArray) {
				escapeValue = escapeValue.replace(escapeChar, "\\"+escapeChar);
			}
		}
		return escapeValue;
	}

}
