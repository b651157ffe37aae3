/*
 * Declares the ORM layer's operations over dynamic objects. These cover writes (insert, update,
 * save, delete), reads that answer objects or collections, queries that answer DataSet results,
 * counts, id generation, entity type lookup and conversion of rows into plain collections. The
 * static factory is the only code here. Most operations come as overload families that differ in
 * how many objects they take (one, an array or a list) or in how many query options they pass.
 */
package kd.bos.orm;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;

/**
 * The library's entry: save, load, delete and query dynamic objects by entity name. An instance
 * keeps its entity types per thread; create one with {@link #create()}.
 */
public interface ORM {

	/**
	 * Each call returns a new ORMImpl, so separately created instances are distinct objects.
	 */
	static ORM create() {
		return new ORMImpl();
	}

	/**
	 * Test hooks on the entity type cache; getEntityTypeCacheDumpString reports on the same cache.
	 */
	void debug_clearEntityTypeCache();
	int debug_getEntityTypeCacheSize();
	/**
	 * The ORMHint class returns fixed defaults: default joins for every path, the current
	 * request's language, queries inside the current transaction, property-typed columns, and
	 * failure on unknown properties. Only its cache query objects can be set.
	 */
	ORMHint hint();
	ORMOptimization optimization();
	/**
	 * Inserts answer an Object for one object and a List of Objects for an array or list.
	 */
	Object insert(DynamicObject obj);
	List<Object> insert(DynamicObject[] objs);
	List<Object> insert(List<DynamicObject> objs);
	/**
	 * Updates and deletes by object answer a boolean for one object and an int for an array or
	 * list.
	 */
	boolean update(DynamicObject obj);
	int update(DynamicObject[] objs);
	int update(List<DynamicObject> objs);
	boolean delete(DynamicObject obj);
	int delete(DynamicObject[] objs);
	int delete(List<DynamicObject> objs);
	/**
	 * Deletes by entity name take one id, an array or list of ids, or an array of QFilter
	 * conditions.
	 */
	boolean delete(String entityName, Object id);
	int delete(String entityName, Object[] ids);
	int delete(String entityName, List<Object> ids);
	int delete(String entityName, QFilter[] filters);
	boolean exists(String entityName, Object id);
	boolean exists(String entityName, QFilter[] filters);
	DynamicObject getById(String entityName, Object id);
	DynamicObjectCollection getByIds(String entityName, List<Object> ids);
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters);
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys);
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top);
	DynamicObject queryOne(String entityName, QFilter[] filters);
	DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters);
	DataSet queryDataSetAlone(Callable<DataSet> query);
	DynamicObjectCollection query(String entityName, QFilter[] filters);
	DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);
	DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys);
	DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top);
	/**
	 * These overloads share the leading algoKey, entityName, selectFields and filters. In turn
	 * they add an order string, a top count, a from/length window and a Distinctable.
	 * pageQueryDataSet takes the fullest of these parameter lists.
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);
	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);
	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Distinctable distinctable);
	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top);
	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length);
	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);
	DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);
	/**
	 * count mirrors the queryDataSet parameter lists but answers an int.
	 */
	int count(String algoKey, String entityName, QFilter[] filters);
	int count(String algoKey, String entityName, String selectFields, QFilter[] filters);
	int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct);
	int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct, int top);
	RowMeta createRowMeta(String entityName, String selectFields);
	IDataEntityType getDataEntityType(String entityNamePath);
	void setDataEntityType(String entityName, IDataEntityType dt);
	DynamicObject newDynamicObject(String entityName);
	DynamicObject newDynamicObject(DynamicObjectType type);
	DynamicObject newDynamicObject(String entityName, Object id);
	void clearDirty(DynamicObject obj);
	void clearDirty(DynamicObjectCollection cc);
	/**
	 * Rows can come from a DataSet, a list of Row with its RowMeta, or a CachedDataSet. Where
	 * begin and length are given, they pick a range of the rows.
	 */
	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int begin, int length);
	DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, int begin, int length);
	DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds, int begin, int length);
	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds);
	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, DynamicObjectType dt);
	Object setPrimaryKey(DynamicObject obj);
	/**
	 * Id generators come in pairs, by entity name or by type. The plural forms take a count and
	 * return an array of long or String.
	 */
	long genLongId(String entityName);
	long genLongId(IDataEntityType dt);
	long[] genLongIds(String entityName, int count);
	long[] genLongIds(IDataEntityType dt, int count);
	String genStringId(String entityName);
	String genStringId(IDataEntityType dt);
	String[] genStringIds(String entityName, int count);
	String[] genStringIds(IDataEntityType dt, int count);
	/**
	 * The OQL variants take the statement text with an Object array of parameters.
	 */
	DynamicObject queryOne(String oql, Object[] params);
	DynamicObjectCollection query(String oql, Object[] params);
	DataSet queryDataSet(String algoKey, String oql, Object[] params);
	Object save(DynamicObject obj);
	List<Object> save(DynamicObject[] objs);
	List<Object> save(List<DynamicObject> objs);
	/**
	 * getQuerySql answers the SqlTreeNode of a query instead of its result.
	 */
	SqlTreeNode getQuerySql(String oql, Object[] params);
	SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length);
	SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable);
	boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters);
	Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters);
	String getEntityTypeCacheDumpString();
	int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters, String orderBys);
	MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters);
}
