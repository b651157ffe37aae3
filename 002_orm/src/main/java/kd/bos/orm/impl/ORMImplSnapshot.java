package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.datamanager.LoadReferenceObjectManager;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.PrepareJoinDB;

/**
 * What ORMImpl delegates to: queries through MultiQuery, loads and writes through DataManager
 * (writes inside a transaction), ids through the SequenceReader. Several inherited parameter
 * names say other things than ORMImpl passes; the names here say what it passes.
 */
public class ORMImplSnapshot extends ORMImplBase {

	public ORMImplSnapshot(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
		super(entityTypeCache, ormHint, optimization);
	}

	private IDataEntityType getType(String entityName) {
		return ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
	}

	/**
	 * A page of length rows from row start: "TOP length,start" in SQL; a negative length reads
	 * every row.
	 */
	private MultiQuery createMultiQuery(String entityName, String selectFields, boolean shouldSelectPK,
			QFilter[] whereFilters, String groupBys, QFilter[] havingFilters, String orderBys, int start, int length,
			Distinctable distinct) {
		IDataEntityType dt = getType(entityName);
		return MultiQuery.create(new DBRoute(dt.getDBRouteKey()), dt, selectFields, shouldSelectPK, whereFilters,
				groupBys, havingFilters, orderBys, length, start, length, entityTypeCache, ormHint, optimization,
				distinct);
	}

	/** Runs the write in the thread's transaction, or in a new one that rolls back on failure. */
	private static <T> T inTX(String tag, Supplier<T> write) {
		// Inside a running transaction the write joins it. On failure only the exception reaches
		// the caller's transaction.
		if (TX.inTX()) {
			return write.get();
		}
		// markRollback runs before the rethrow, so closing the handle rolls the new transaction
		// back rather than committing it.
		try (TXHandle h = TX.requiresNew(tag)) {
			try {
				return write.get();
			} catch (RuntimeException | Error e) {
				h.markRollback();
				throw e;
			}
		}
	}

	/** The objects grouped by entity name, in input order, each group with its first object's type. */
	private static Map<IDataEntityType, List<DynamicObject>> groupByType(List<DynamicObject> objs) {
		Map<String, IDataEntityType> types = new HashMap<>();
		// Groups keep the order in which each entity first appears.
		Map<IDataEntityType, List<DynamicObject>> groups = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			// The key is the entity name, so objects whose type instances differ but share a name
			// form one group under the first object's type.
			IDataEntityType dt = types.computeIfAbsent(obj.getDataEntityType().getName(), n -> obj.getDataEntityType());
			groups.computeIfAbsent(dt, t -> new ArrayList<>()).add(obj);
		}
		return groups;
	}

	/**
	 * Reads the primary keys through a query, then loads the full objects with the objects they
	 * reference (as EntryReader does for a page of entry rows), returned in the order of the keys.
	 */
	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
		IDataEntityType dt = getType(entityName);
		// The type must be a DynamicObjectType, or this cast fails.
		DynamicObjectCollection result = new DynamicObjectCollection((DynamicObjectType) dt, null);
		// This keeps the query's order and drops repeated keys.
		Set<Object> pks = new LinkedHashSet<>();
		try (DataSet ds = queryDataSet("ORM", entityName, dt.getPrimaryKey().getName(), false, filters, null, null,
				orderBys, 0, top, null)) {
			for (Row row : ds) {
				pks.add(row.get(0));
			}
		}
		// With no keys, the empty collection is returned without a read.
		if (pks.isEmpty()) {
			return result;
		}
		Object[] objs = new DataManager(dt).read(pks.toArray());
		new LoadReferenceObjectManager(dt, false).Load(objs);
		// Keys are matched as strings because a query value and a loaded pk value may differ in
		// Java type: 5 and 5L both give "5".
		Map<String, DynamicObject> loaded = new HashMap<>(pks.size());
		for (Object obj : objs) {
			DynamicObject o = (DynamicObject) obj;
			loaded.put(String.valueOf(o.getPkValue()), o);
		}
		for (Object pk : pks) {
			DynamicObject o = loaded.get(String.valueOf(pk));
			// Keys with no loaded object are skipped, so the result can be shorter than the key
			// set.
			if (o != null) {
				result.add(o);
			}
		}
		return result;
	}

	@Override
	public List<Object> insert(List<DynamicObject> objs) {
		return save(objs, true);
	}

	@Override
	public List<Object> save(List<DynamicObject> objs) {
		return save(objs, false);
	}

	/** As insert, every row is written as new: the objects' snapshots of stored rows are dropped. */
	private List<Object> save(List<DynamicObject> objs, boolean asNew) {
		List<Object> pks = new ArrayList<>(objs.size());
		if (objs.isEmpty()) {
			return pks;
		}
		// All groups share one transaction. When the transaction is new, a failing group also
		// undoes the groups saved before it.
		inTX(asNew ? "ORM.insert" : "ORM.save", () -> {
			for (Map.Entry<IDataEntityType, List<DynamicObject>> group : groupByType(objs).entrySet()) {
				IDataEntityType dt = group.getKey();
				// Ids are set before the write, so getPkValue below returns them for new objects
				// too.
				sequenceReader.autoSetPrimaryKey(group.getValue(), dt);
				if (asNew) {
					for (DynamicObject obj : group.getValue()) {
						dt.setPkSnapshot(obj, null);
					}
				}
				new DataManager(dt).save(group.getValue().toArray());
			}
			return null;
		});
		// This is reached only when every group saved. A failure throws, and no keys are returned.
		for (DynamicObject obj : objs) {
			pks.add(obj.getPkValue());
		}
		return pks;
	}

	/** Returns the number of objects written. */
	@Override
	public int update(List<DynamicObject> objs) {
		if (objs.isEmpty()) {
			return 0;
		}
		inTX("ORM.update", () -> {
			for (Map.Entry<IDataEntityType, List<DynamicObject>> group : groupByType(objs).entrySet()) {
				new DataManager(group.getKey()).update(group.getValue().toArray());
			}
			return null;
		});
		// This is the number of objects passed in, not a row count from the database.
		return objs.size();
	}

	/** The entity name may be an entry path ("bill.entry"), which deletes entry rows. */
	@Override
	public int delete(String entityName, List<Object> pks) {
		// An empty list opens no transaction.
		if (pks.isEmpty()) {
			return 0;
		}
		IDataEntityType dt = getType(entityName);
		return inTX("ORM.delete", () -> new DataManager(dt).delete(pks.toArray()));
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct) {
		return count(algoKey, entityName, selectFields, filters, distinct, -1);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct,
			int top) {
		return createMultiQuery(entityName, selectFields, false, filters, null, null, null, 0, -1, distinct)
				.queryForCount(algoKey, false, top, filters);
	}

	/**
	 * Each aggregated field is selected with the id of the row that holds it ("entry.qty" with
	 * "entry.id"), so that neither the SQL DISTINCT nor the in-memory aggregation takes two rows
	 * of equal values for one.
	 */
	@Override
	public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
		AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs);
		Set<String> fields = new LinkedHashSet<>();
		fields.add(aggregateFuncs.getSelectFields());
		for (String field : aggregateFuncs.getFields()) {
			// "a.b.qty" gives "a.b.id" and "qty" gives "id". The set keeps a single "entry.id" for
			// both "entry.qty" and "entry.amount".
			int dot = field.lastIndexOf('.');
			fields.add(dot == -1 ? "id" : field.substring(0, dot) + ".id");
		}
		return createMultiQuery(entityName, String.join(",", fields), true, filters, null, null, null, 0, -1, null)
				.queryForAggregate(algoKey, aggregateFuncs, filters);
	}

	@Override
	public RowMeta genRowMeta(String entityName, String selectFields) {
		return $createMultiQuery(entityName, selectFields, null).genRowMeta();
	}

	@Override
	protected DataSet queryDataSet(String algoKey, String entityName, String selectFields, boolean shouldSelectPK,
			QFilter[] whereFilters, String groupBys, QFilter[] havingFilters, String orderBys, int start, int length,
			Distinctable distinct) {
		MultiQuery mq = createMultiQuery(entityName, selectFields, shouldSelectPK, whereFilters, groupBys, havingFilters,
				orderBys, start, length, distinct);
		DataSet ds = mq.query(algoKey, whereFilters, orderBys);
		// The data set is returned as is when the query applied its own TOP or no page was asked
		// for.
		if (mq.isQueryWithTop() || length < 0) {
			return ds;
		}
		// A part on another route can drop root rows, so the root ran without its TOP: the page is cut here.
		List<Object[]> rows = new ArrayList<>();
		// The meta is read before the source closes, and the new data set reuses it.
		RowMeta meta = ds.getRowMeta();
		try (DataSet all = ds) {
			// The loop skips the first start rows and stops after length rows. Start 20 with
			// length 10 keeps rows 20 to 29 and reads at most 30; length 0 gives no rows.
			for (int i = 0; all.hasNext() && rows.size() < length; i++) {
				Row r = all.next();
				if (i >= start) {
					// Values are copied out because the source closes when this block ends.
					Object[] values = new Object[r.size()];
					Arrays.setAll(values, r::get);
					rows.add(values);
				}
			}
		}
		return Algo.create(algoKey).createDataSet(rows.iterator(), meta);
	}

	@Override
	protected SqlTreeNode getQuerySql(String entityName, String selectFields, boolean shouldSelectPK,
			QFilter[] whereFilters, String groupBys, QFilter[] havingFilters, String orderBys, int start, int length,
			Distinctable distinct) {
		return createMultiQuery(entityName, selectFields, shouldSelectPK, whereFilters, groupBys, havingFilters,
				orderBys, start, length, distinct).getQuerySql();
	}

	/** True when every part of the query reads a database that the first part's database can share. */
	@Override
	protected boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters) {
		SingleQuery[] qs = $createMultiQuery(entityName, selectFields, filters).getQueries();
		// An empty query array gives true, since allMatch then checks no element. qs[0] is also
		// checked against itself.
		return Arrays.stream(qs).allMatch(q -> !PrepareJoinDB.getParentSharings(qs[0], q).isEmpty());
	}

	@Override
	protected int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return createMultiQuery(entityName, selectFields, false, filters, null, null, orderBys, 0, -1, null)
				.getMaxQueryJoinTableCount();
	}

	@Override
	protected MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
		return createMultiQuery(entityName, selectFields, false, filters, null, null, null, 0, -1, null);
	}
}
