/*
 * Moves objects of one entity type between memory and the tables of its mapping. A read queries
 * the root table, then each collection table by parent keys, creating objects in init state. For
 * each root it records a snapshot of the primary keys held in every table. A save builds a save
 * data set, has it analysed against those snapshots, and writes the resulting inserts, updates,
 * deletes and sequence shifts through one OrmDBTasks. A delete first collects the keys under each
 * level, then queues all the deletes together. The type map is built lazily and dropped when the
 * type changes. The paging fields apply only to first-level entries of later reads.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.datamanager.ArrayBatchEnumerable;
import kd.bos.orm.datamanager.BatchOrmAction;
import kd.bos.orm.datamanager.DataEntityTypeSelector;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.PathSelector;
import kd.bos.orm.datamanager.QuickDataTable;
import kd.bos.orm.datamanager.QuickRow;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.orm.datamanager.RuntimePkSnapshot;
import kd.bos.orm.datamanager.RuntimePkSnapshotSet;
import kd.bos.orm.datamanager.SaveDataSet;
import kd.bos.orm.datamanager.SaveDataTable;
import kd.bos.orm.datamanager.SaveRow;
import kd.bos.orm.datamanager.SimpleColumnValuePair;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.orm.query.fulltext.QFullTextQuery;

/**
 * Reads, saves and deletes the objects of one entity type over the tables of its mapping: the
 * type's table, one child table per entry (linked by a column named like the parent's primary
 * key), the "_L" locale tables and the tables of the table groups.
 */
public class DataManagerImplement implements IDataManager {
	/**
	 * Replaced by setDataEntityType, which also drops the cached map.
	 */
	private IDataEntityType dt;
	private final DBRoute dbRoute;
	/**
	 * Built on first use by getDataEntityTypeMap; null means it must be rebuilt.
	 */
	private DataEntityTypeMap typeMap;
	/**
	 * Never null: setOption swaps null for a fresh default. It is passed to audit properties when
	 * their save values are computed.
	 */
	private OperateOption option = new OperateOption();
	private int startRowIndex;
	/**
	 * Null turns paging off; startRowIndex counts only while pageSize is set.
	 */
	private Integer pageSize;

	/**
	 * The route comes from the type's own route key.
	 */
	public DataManagerImplement(IDataEntityType dt) {
		this(dt, new DBRoute(dt.getDBRouteKey()));
	}

	public DataManagerImplement(IDataEntityType dt, DBRoute dbRoute) {
		this.dt = dt;
		this.dbRoute = dbRoute;
	}

	@Override
	public IDataEntityType getDataEntityType() {
		return dt;
	}

	@Override
	public void setDataEntityType(IDataEntityType dataEntityType) {
		this.dt = dataEntityType;
		// Clearing the map forces the next getDataEntityTypeMap to rebuild it for the new type.
		this.typeMap = null;
	}

	@Override
	public DataEntityTypeMap getDataEntityTypeMap() {
		if (typeMap == null) {
			typeMap = new DataEntityTypeMap(dt);
		}
		return typeMap;
	}

	@Override
	public void setOption(OperateOption option) {
		this.option = option == null ? new OperateOption() : option;
	}

	@Override
	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	@Override
	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage) {
		return tryGetMaping(path, DbMetadataTable.class, table, errorMessage);
	}

	@Override
	public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column, RefObject<String> errorMessage) {
		return tryGetMaping(path, DbMetadataColumn.class, column, errorMessage);
	}

	private <T> boolean tryGetMaping(String path, Class<T> type, RefObject<T> result, RefObject<String> errorMessage) {
		RefObject<Object> maping = new RefObject<>();
		// A path that resolves to the other kind of mapping (a column when a table was asked for,
		// or the reverse) still answers false, with a null result.
		boolean found = PathSelector.TryGetMaping(new DataEntityTypeSelector(getDataEntityTypeMap()), path, maping, errorMessage)
				&& type.isInstance(maping.argvalue);
		result.argvalue = found ? type.cast(maping.argvalue) : null;
		return found;
	}

	// ---------------------------------------------------------------- read

	@Override
	public Object read(Object oid) {
		Object[] objs = read(new Object[] { oid });
		// Null when the id matched no row.
		return objs.length == 0 ? null : objs[0];
	}

	@Override
	public Object[] read(List<Object> oids) {
		return read(oids.toArray());
	}

	@Override
	public Object[] read(Object[] oids) {
		return read(new ReadWhere(oids));
	}

	@Override
	public Object[] read(ReadWhere where) {
		Object[] oids = where.getReadOids();
		// Without ids there is one read by the where clause alone. With ids, the ids are split
		// into batches, each batch is read with the same where clause, and null results are
		// skipped.
		if (oids == null) {
			return readCore(null, where.getWhereSql(), where.getSqlParams());
		}
		List<Object> result = new ArrayList<>(oids.length);
		for (Object obj : new BatchOrmAction<Object, Object>(new ArrayBatchEnumerable(oids, DataManagerUtils.getBatchSize()),
				ids -> readCore(ids, where.getWhereSql(), where.getSqlParams()))) {
			if (obj != null) {
				result.add(obj);
			}
		}
		return result.toArray();
	}

	@Override
	public List<Object> select(String selectSql) {
		// Runs the given SQL as is and builds objects of this type from its result set.
		return new ArrayList<Object>(DB.query(dbRoute, selectSql, null, new DynamicObjectResultSetCallback<Object>(dt)));
	}

	@Override
	public List<Object> select(List<Object> oids) {
		return new ArrayList<>(Arrays.asList(read(oids)));
	}

	/** Reads the root rows by ids and/or a where clause, then the rows of every child table. */
	private Object[] readCore(Object[] oids, String whereSql, List<SqlParameter> whereParams) {
		DataEntityTypeMap map = getDataEntityTypeMap();
		DbMetadataTable table = map.getDbTable();
		SelectSql select = buildSelect(table);
		List<SqlParameter> params = new ArrayList<>();
		StringBuilder where = new StringBuilder();
		if (oids != null) {
			// The id list is matched against the root table's key under alias T1, which
			// buildSelect gives to the main table.
			appendIn(where, "T1." + table.getPrimaryKey().getName(), table.getPrimaryKey(), oids, params);
		}
		if (StringUtils.isNotBlank(whereSql)) {
			where.append(where.length() == 0 ? "" : " AND ").append('(').append(whereSql).append(')');
			if (whereParams != null) {
				params.addAll(whereParams);
			}
		}
		select.SelectWhere = where.length() == 0 ? "" : " WHERE " + where;
		QuickDataTable rootTable = query(table, select.SelectSqlStr + select.SelectWhere, params);

		ReadContext ctx = new ReadContext(map);
		// Keyed by oid in row order, so later code can find a row's parent by the value of its
		// foreign key.
		Map<Object, Object> parents = new LinkedHashMap<>();
		for (QuickRow row : rootTable.Rows) {
			Object obj = createObject(map, row);
			Object oid = row.Values[table.getPrimaryKey().getColumnIndex()];
			parents.put(oid, obj);
			ctx.addRoot(obj, oid);
		}
		// firstLevel true lets the root's direct collections be paged; deeper levels never are.
		loadChildren(ctx, map, parents, true);
		// Init ends and snapshots are set only after every child has been attached.
		ctx.complete();
		return parents.values().toArray();
	}

	/** Loads the rows of each collection of the given parents, paging first-level entries when asked. */
	private void loadChildren(ReadContext ctx, DataEntityTypeMap map, Map<Object, Object> parents, boolean firstLevel) {
		// Stops the recursion once a level has no parents.
		if (parents.isEmpty()) {
			return;
		}
		for (CollectionPropertyMap cpMap : map.getCollectionProperties()) {
			// Paging needs a first-level collection, a page size, and a table that is not a locale
			// table; all other collections load in full.
			boolean paged = firstLevel && pageSize != null && !cpMap.getCollectionItemPropertyTypeMap().getDbTable().isLocale();
			loadCollection(ctx, cpMap, parents, paged ? startRowIndex : 0, paged ? pageSize : null);
		}
	}

	private List<Object> loadCollection(ReadContext ctx, CollectionPropertyMap cpMap, Map<Object, Object> parents, int start,
			Integer size) {
		DataEntityTypeMap itemMap = cpMap.getCollectionItemPropertyTypeMap();
		DbMetadataTable table = itemMap.getDbTable();
		DbMetadataColumn fk = table.getParentRelation().getChildColumn();
		DbMetadataColumn seq = getSeqColumn(itemMap);
		SelectSql select = buildSelect(table);
		List<SqlParameter> params = new ArrayList<>();
		StringBuilder where = new StringBuilder();
		// One query covers the rows of all parents of this level.
		appendIn(where, "T1." + fk.getName(), fk, parents.keySet().toArray(), params);
		select.SelectWhere = " WHERE " + where;
		QuickDataTable quickTable = query(table, select.SelectSqlStr + select.SelectWhere
				+ " ORDER BY T1." + fk.getName() + ", T1." + (seq == null ? table.getPrimaryKey() : seq).getName(), params);
		if (size != null) {
			// For a paged read, a second query counts each parent's rows in total with the same
			// where clause and parameters.
			select.CountSql = "SELECT T1." + fk.getName() + ", COUNT(1) FROM " + table.getName() + " T1";
			select.CountWhere = select.SelectWhere;
			select.CountGroupBySqlpart = " GROUP BY T1." + fk.getName();
			select.CountParams.addAll(params);
			quickTable.setEntryRowCount(DB.query(dbRoute, select.CountSql + select.CountWhere + select.CountGroupBySqlpart,
					select.CountParams.toArray(), new RowCountSetCallBack()));
		}
		ICollectionProperty cp = cpMap.getDataEntityProperty();
		Map<Object, Object> children = new LinkedHashMap<>();
		Map<Object, Integer> indexes = new HashMap<>();
		for (QuickRow row : quickTable.Rows) {
			Object parentOid = row.Values[fk.getColumnIndex()];
			Object parent = parents.get(parentOid);
			// The index counts rows per parent from 0. With start 10 and size 5, only indexes 10
			// to 14 are kept.
			int index = indexes.merge(parentOid, 1, Integer::sum) - 1;
			if (parent == null || index < start || (size != null && index >= start + size)) {
				continue;
			}
			Object child = createObject(itemMap, row);
			Object oid = row.Values[table.getPrimaryKey().getColumnIndex()];
			((List<Object>) cp.getValue(parent)).add(child);
			children.put(oid, child);
			ctx.addChild(child, parent, table, oid, parentOid);
		}
		if (size != null) {
			// Every parent records its page start, page size and total row count; a parent with no
			// counted rows gets 0.
			for (Map.Entry<Object, Object> parent : parents.entrySet()) {
				Integer count = quickTable.getEntryRowCount().get(parent.getKey());
				DynamicObject obj = (DynamicObject) parent.getValue();
				obj.getDataEntityState().setEntryStartRowIndex(cpMap.getName(), start);
				obj.getDataEntityState().setEntryPageSize(cpMap.getName(), size);
				obj.getDataEntityState().setEntryRowCount(cpMap.getName(), count == null ? 0 : count);
			}
		}
		// The kept rows become the parents of the next level, read without paging.
		loadChildren(ctx, itemMap, children, false);
		return new ArrayList<>(children.values());
	}

	/** SELECT of all columns in column-index order, the table group tables joined by primary key. */
	private static SelectSql buildSelect(DbMetadataTable table) {
		TableAliasGenner aliases = new TableAliasGenner();
		// The main table always takes the first alias; each named group table is left-joined to it
		// on the primary key.
		String main = aliases.getAlias(table.getName());
		Map<DbMetadataColumn, String> columnAlias = new IdentityHashMap<>();
		StringBuilder from = new StringBuilder(" FROM ").append(aliases.getTableName(table.getName(), true));
		for (kd.bos.dataentity.Tuple<String, DbMetadataColumn[]> group : table.getColumnsByTableGroup()) {
			String alias = main;
			if (StringUtils.isNotBlank(group.item1)) {
				String name = CRUDHelper.getTableNameWithGroup(table.getName(), group.item1);
				alias = aliases.getAlias(name);
				from.append(" LEFT JOIN ").append(aliases.getTableName(name, true)).append(" ON ").append(alias).append('.')
						.append(table.getPrimaryKey().getName()).append('=').append(main).append('.').append(table.getPrimaryKey().getName());
			}
			for (DbMetadataColumn column : group.item2) {
				// A column listed in several groups keeps the alias of its first group, unless the
				// main (blank) group lists it, which always wins.
				if (!columnAlias.containsKey(column) || StringUtils.isBlank(group.item1)) {
					columnAlias.put(column, alias);
				}
			}
		}
		// Columns are selected in column-index order, so a result position equals the column index
		// that the reads use on row.Values.
		DbMetadataColumn[] columns = new DbMetadataColumn[table.getColumns().size()];
		for (DbMetadataColumn column : table.getColumns()) {
			columns[column.getColumnIndex()] = column;
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.length; i++) {
			String alias = columnAlias.get(columns[i]);
			// A column that no group lists is read from the main table.
			sql.append(i == 0 ? "" : ",").append(alias == null ? main : alias).append('.').append(columns[i].getName());
		}
		SelectSql select = new SelectSql();
		select.SelectSqlStr = sql.append(from).toString();
		return select;
	}

	private QuickDataTable query(DbMetadataTable table, String sql, List<SqlParameter> params) {
		QuickDataTable quickTable = new QuickDataTable(table);
		quickTable.Rows = DB.query(dbRoute, "/*ORM*/ " + sql, params.toArray(), new QuickRowSetCallBack(table)).toArray(new QuickRow[0]);
		return quickTable;
	}

	private static void appendIn(StringBuilder where, String field, DbMetadataColumn column, Object[] values, List<SqlParameter> params) {
		where.append(field).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			where.append(i == 0 ? "" : ",").append('?');
			// Each value becomes its own parameter, typed with the column's database type.
			params.add(new SqlParameter(column.getName(), column.getDbType(), values[i]));
		}
		where.append(')');
	}

	/** A new object in init state, its simple properties set from the row. */
	private static Object createObject(DataEntityTypeMap map, QuickRow row) {
		IDataEntityType type = map.getDataEntityType();
		Object obj = type.createInstance();
		// Init starts before properties are set. ReadContext ends it once the whole graph is
		// loaded.
		if (obj instanceof ISupportInitialize) {
			((ISupportInitialize) obj).beginInit();
		}
		for (SimplePropertyMap spMap : map.getSimpleProperties()) {
			Object value = row.Values[spMap.getDbColumn().getColumnIndex()];
			IDataEntityProperty property = spMap.getDataEntityProperty();
			// Null database values are not set, so those properties keep their defaults.
			if (value != null && property != null) {
				property.setValueFast(obj, value);
			}
		}
		return obj;
	}

	static DbMetadataColumn getSeqColumn(DataEntityTypeMap map) {
		IDataEntityType type = map.getDataEntityType();
		// Only entry types can have a sequence; the column is found by matching the property name
		// case-insensitively.
		IDataEntityProperty seq = type instanceof IEntryType ? ((IEntryType) type).getSeqProperty() : null;
		return seq == null ? null : getColumn(map, seq.getName());
	}

	private static DbMetadataColumn getColumn(DataEntityTypeMap map, String propertyName) {
		for (SimplePropertyMap spMap : map.getSimpleProperties()) {
			if (spMap.getName().equalsIgnoreCase(propertyName)) {
				return spMap.getDbColumn();
			}
		}
		return null;
	}

	/** Objects read in one call: per root, the oids of each table for its PK snapshot. */
	private static final class ReadContext {
		/**
		 * Tables in collectTables order: index 0 is the root table, then each collection's table
		 * depth first. This order also indexes every snapshot array built here.
		 */
		private final List<DbMetadataTable> tables = new ArrayList<>();
		private final Map<Object, RuntimePkSnapshotSet> snapshots = new IdentityHashMap<>();
		/**
		 * Maps every object read so far to its root, so a child's oid lands in its own root's
		 * snapshot.
		 */
		private final Map<Object, Object> rootOf = new IdentityHashMap<>();
		private final List<Object> objects = new ArrayList<>();

		ReadContext(DataEntityTypeMap map) {
			collectTables(map, tables);
		}

		void addRoot(Object obj, Object oid) {
			RuntimePkSnapshotSet set = new RuntimePkSnapshotSet();
			set.PkSnapshotSet = new PkSnapshotSet();
			set.PkSnapshotSet.Snapshots = new ArrayList<>(tables.size());
			set.Tables = new RuntimePkSnapshot[tables.size()];
			for (int i = 0; i < tables.size(); i++) {
				PkSnapshot snapshot = new PkSnapshot();
				snapshot.TableName = tables.get(i).getName();
				set.PkSnapshotSet.Snapshots.add(snapshot);
				set.Tables[i] = new RuntimePkSnapshot(snapshot);
			}
			// The root's own oid fills slot 0, the root table's snapshot.
			set.Tables[0].Oids.add(oid);
			snapshots.put(obj, set);
			rootOf.put(obj, obj);
			objects.add(obj);
		}

		void addChild(Object child, Object parent, DbMetadataTable table, Object oid, Object parentOid) {
			// The parent must already be registered. Both loadCollection and walk handle a parent
			// before its rows.
			Object root = rootOf.get(parent);
			rootOf.put(child, root);
			RuntimePkSnapshot snapshot = snapshots.get(root).Tables[indexOf(tables, table)];
			snapshot.Oids.add(oid);
			snapshot.parentIds.add(parentOid);
			objects.add(child);
		}

		/** Ends init and marks every object as read from the database. */
		void endInit() {
			// Marking objects as read from the database comes after endInit, for every object
			// collected, roots and rows alike.
			for (Object obj : objects) {
				if (obj instanceof ISupportInitialize) {
					((ISupportInitialize) obj).endInit();
				}
				((DataEntityBase) obj).getDataEntityType().setFromDatabase(obj);
			}
		}

		/** endInit, and each root gets its snapshot. */
		void complete() {
			endInit();
			// Each root's snapshot is completed and then stored on the root through its type.
			for (Map.Entry<Object, RuntimePkSnapshotSet> entry : snapshots.entrySet()) {
				entry.getValue().complete();
				((DataEntityBase) entry.getKey()).getDataEntityType().setPkSnapshot(entry.getKey(), entry.getValue().PkSnapshotSet);
			}
		}
	}

	/**
	 * Preorder: each table is listed before the tables of its collections.
	 */
	private static void collectTables(DataEntityTypeMap map, List<DbMetadataTable> tables) {
		tables.add(map.getDbTable());
		for (CollectionPropertyMap cpMap : map.getCollectionProperties()) {
			collectTables(cpMap.getCollectionItemPropertyTypeMap(), tables);
		}
	}

	/**
	 * Matches by reference; answers -1 for a table outside the list.
	 */
	private static int indexOf(List<DbMetadataTable> tables, DbMetadataTable table) {
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i) == table) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads one page of the rows of an entry collection into it: the rows it held before are
	 * replaced, the root's snapshot follows, and the parent's entry info tells the new page.
	 */
	@Override
	public Object[] fetchEntryRows(DynamicObjectCollection coll, int startRowIndex, int pageSize) {
		DynamicObject parent = (DynamicObject) coll.getParent();
		RefObject<DataEntityTypeMap> parentMap = new RefObject<>();
		CollectionPropertyMap cpMap = findCollection(getDataEntityTypeMap(), coll.getDynamicObjectType(), parentMap);
		// A collection without a parent, or one whose row type this map does not contain, loads
		// nothing.
		if (parent == null || cpMap == null) {
			return new Object[0];
		}
		// The snapshot lives on the root, so the method climbs parents and reads the snapshot
		// before the reload changes anything.
		Object root = parent;
		while (((DynamicObject) root).getParent() != null) {
			root = ((DynamicObject) root).getParent();
		}
		PkSnapshotSet rootSnapshot = dt.getPkSnapshot(root);
		Map<DbMetadataTable, List<Object[]>> oldRows = new IdentityHashMap<>();
		// The keys of the rows now held, including rows of nested collections, are gathered per
		// table so they can be dropped from the root snapshot.
		for (Object row : coll) {
			walk(cpMap.getCollectionItemPropertyTypeMap(), row, parent, null, (m, obj, p, c) -> oldRows
					.computeIfAbsent(m.getDbTable(), k -> new ArrayList<>()).add(new Object[] { getPk(m, obj) }));
		}
		ReadContext ctx = new ReadContext(getDataEntityTypeMap());
		// The parent is registered as the context's root with a null oid. Fetched rows then land
		// in their table's slot; only slots from 1 on are used later.
		ctx.addRoot(parent, null);
		Map<Object, Object> parents = new HashMap<>();
		// The parent's key is read through the map that owns the collection, the map of the
		// parent's own type.
		parents.put(getPk(parentMap.argvalue, parent), parent);
		coll.beginInit();
		coll.clear();
		coll.endInit();
		List<Object> rows = loadCollection(ctx, cpMap, parents, startRowIndex, pageSize);
		// Taking the parent out of the object list keeps endInit from marking the parent itself;
		// only the fetched rows are marked as read.
		ctx.objects.remove(parent);
		ctx.endInit();
		if (rootSnapshot != null && rootSnapshot.Snapshots != null) {
			RuntimePkSnapshot[] fetched = ctx.snapshots.get(parent).Tables;
			// Slot 0 (the root table) is skipped. Only tables that had old rows or received new
			// ones are rewritten, and every other table's snapshot stays as it was.
			for (int i = 1; i < ctx.tables.size(); i++) {
				DbMetadataTable table = ctx.tables.get(i);
				for (PkSnapshot snapshot : rootSnapshot.Snapshots) {
					if (snapshot.TableName.equalsIgnoreCase(table.getName()) && (oldRows.containsKey(table) || !fetched[i].Oids.isEmpty())) {
						replaceOids(snapshot, oldRows.get(table), fetched[i]);
					}
				}
			}
		}
		return rows.toArray();
	}

	/**
	 * Worked case: snapshot oids 1,2,3 with removed 2 and added 4 give 1,3,4. Parent ids follow
	 * their oids, and the added parent ids are appended.
	 */
	private static void replaceOids(PkSnapshot snapshot, List<Object[]> removed, RuntimePkSnapshot added) {
		List<Object> oids = new ArrayList<>();
		List<Object> opids = new ArrayList<>();
		for (int i = 0; snapshot.Oids != null && i < snapshot.Oids.length; i++) {
			boolean drop = false;
			for (int j = 0; removed != null && j < removed.size() && !drop; j++) {
				// A removed entry holds its key at position 0 and is compared with equals.
				drop = snapshot.Oids[i].equals(removed.get(j)[0]);
			}
			if (!drop) {
				oids.add(snapshot.Oids[i]);
				opids.add(snapshot.Opids == null ? null : snapshot.Opids[i]);
			}
		}
		oids.addAll(added.Oids);
		opids.addAll(added.parentIds);
		snapshot.Oids = oids.toArray();
		snapshot.Opids = opids.toArray();
	}

	/**
	 * Searches depth first and matches the row type by name, ignoring case. owner receives the map
	 * that holds the matching collection.
	 */
	private static CollectionPropertyMap findCollection(DataEntityTypeMap map, IDataEntityType itemType, RefObject<DataEntityTypeMap> owner) {
		for (CollectionPropertyMap cpMap : map.getCollectionProperties()) {
			if (cpMap.getCollectionItemPropertyTypeMap().getDataEntityType().getName().equalsIgnoreCase(itemType.getName())) {
				owner.argvalue = map;
				return cpMap;
			}
			CollectionPropertyMap found = findCollection(cpMap.getCollectionItemPropertyTypeMap(), itemType, owner);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- save

	private interface Visitor {
		/** @param cp the collection the object is a row of, null for a root */
		void visit(DataEntityTypeMap map, Object obj, Object parent, ICollectionProperty cp);
	}

	/** Visits an object and, depth first, the rows of its collections. */
	private static void walk(DataEntityTypeMap map, Object obj, Object parent, ICollectionProperty owner, Visitor visitor) {
		// The object is visited before its rows, so a visitor can always look up its parent's data
		// when it reaches a row.
		visitor.visit(map, obj, parent, owner);
		for (CollectionPropertyMap cpMap : map.getCollectionProperties()) {
			Object rows = cpMap.getDataEntityProperty().getValue(obj);
			// A collection value that is not iterable, null included, is skipped.
			if (rows instanceof Iterable) {
				for (Object row : (Iterable<?>) rows) {
					walk(cpMap.getCollectionItemPropertyTypeMap(), row, obj, cpMap.getDataEntityProperty(), visitor);
				}
			}
		}
	}

	private static Object getPk(DataEntityTypeMap map, Object obj) {
		return map.getDataEntityType().getPrimaryKey().getValue(obj);
	}

	/**
	 * One save table per mapped table, one row per object. Rows the snapshot does not know (to be
	 * inserted) carry every column; known rows carry their dirty columns only.
	 */
	@Override
	public ISaveDataSet getSaveDataSet(Object[] dataEntities, boolean snapData) {
		DataEntityTypeMap map = getDataEntityTypeMap();
		// Lower-cased table name maps to the oids that the merged snapshot says are stored.
		Map<String, java.util.Set<Object>> known = new HashMap<>();
		PkSnapshotSet merged = mergeSnapshots(dataEntities);
		for (PkSnapshot snapshot : merged == null ? new ArrayList<PkSnapshot>() : merged.Snapshots) {
			known.put(snapshot.TableName.toLowerCase(), new java.util.HashSet<>(Arrays.asList(snapshot.Oids)));
		}
		Map<DbMetadataTable, List<SaveRow>> rows = new LinkedHashMap<>();
		Map<DbMetadataTable, Map<Object, EntryInfo>> entryInfos = new IdentityHashMap<>();
		List<DbMetadataTable> tables = new ArrayList<>();
		collectTables(map, tables);
		for (DbMetadataTable table : tables) {
			rows.put(table, new ArrayList<>());
		}
		Map<Object, IColumnValuePair> oidPairs = new IdentityHashMap<>();
		for (Object entity : dataEntities) {
			walk(map, entity, null, null, (m, obj, parent, cp) -> {
				DbMetadataTable table = m.getDbTable();
				IDataEntityType type = m.getDataEntityType();
				ISimpleProperty pk = type.getPrimaryKey();
				SaveRow row = new SaveRow();
				row.setOid(new SyncColumnValuePair(table.getPrimaryKey(), pk, obj));
				java.util.Set<Object> stored = known.get(table.getName().toLowerCase());
				// A row whose key the snapshot knows carries only its dirty properties. Any other
				// row, or a row of a table the snapshot lacks, carries all of them.
				List<IDataEntityProperty> dirty = stored != null && stored.contains(pk.getValue(obj)) ? type.getDirtyProperties(obj) : null;
				for (SimplePropertyMap spMap : m.getSimpleProperties()) {
					IDataEntityProperty property = spMap.getDataEntityProperty();
					// A mapping without a property adds nothing.
					if (property != null && (dirty == null || dirty.contains(property))) {
						row.getDirtyValues().add(new SyncColumnValuePair(spMap.getDbColumn(), property, obj));
					}
				}
				// Locale table rows also carry their locale id, when the map has that column.
				if (table.isLocale()) {
					DbMetadataColumn localeId = getColumn(m, DynamicObjectType.LOCALEID);
					if (localeId != null) {
						row.setLocale(new SyncColumnValuePair(localeId, type.getProperties().get(DynamicObjectType.LOCALEID), obj));
					}
				}
				if (parent != null) {
					// The parent's oid pair was stored when the parent was visited earlier in the
					// same walk.
					row.setParentOid(oidPairs.get(parent));
				}
				for (CollectionPropertyMap cpMap : m.getCollectionProperties()) {
					DbMetadataTable itemTable = cpMap.getCollectionItemPropertyTypeMap().getDbTable();
					// Page info is kept per parent key under the collection's table and is
					// attached to that table's save table below.
					EntryInfo page = currentPage(cpMap, obj, pk.getValue(obj), merged);
					if (page != null) {
						entryInfos.computeIfAbsent(itemTable, k -> new HashMap<>()).put(pk.getValue(obj), page);
					}
				}
				oidPairs.put(obj, row.getOid());
				rows.get(table).add(row);
			});
		}
		SaveDataSet dataSet = new SaveDataSet();
		for (Map.Entry<DbMetadataTable, List<SaveRow>> entry : rows.entrySet()) {
			SaveDataTable table = new SaveDataTable(entry.getKey(), entry.getValue().size());
			for (int i = 0; i < entry.getValue().size(); i++) {
				table.getSaveRows()[i] = entry.getValue().get(i);
			}
			table.setEntryInfo(entryInfos.get(entry.getKey()));
			// When exactly one object is saved, each child table records that object's oid pair as
			// its parent oid.
			if (dataEntities.length == 1 && entry.getKey() != map.getDbTable()) {
				table.setParentOid(oidPairs.get(dataEntities[0]));
			}
			dataSet.getTables().add(table);
		}
		return dataSet;
	}

	/** One snapshot per mapped table over all the objects; null when no object has one. */
	private PkSnapshotSet mergeSnapshots(Object[] dataEntities) {
		List<DbMetadataTable> tables = new ArrayList<>();
		collectTables(getDataEntityTypeMap(), tables);
		// Keyed by lower-cased table name so that snapshot names match regardless of case; the
		// linked map keeps table order.
		Map<String, List<Object>> oids = new LinkedHashMap<>();
		Map<String, List<Object>> opids = new HashMap<>();
		for (DbMetadataTable table : tables) {
			oids.put(table.getName().toLowerCase(), new ArrayList<>());
			opids.put(table.getName().toLowerCase(), new ArrayList<>());
		}
		boolean any = false;
		for (Object entity : dataEntities) {
			PkSnapshotSet set = dt.getPkSnapshot(entity);
			if (set == null || set.Snapshots == null) {
				continue;
			}
			any = true;
			for (PkSnapshot snapshot : set.Snapshots) {
				// Snapshots of tables outside this map, or snapshots without oids, are ignored.
				List<Object> list = snapshot == null || snapshot.Oids == null ? null : oids.get(snapshot.TableName.toLowerCase());
				if (list != null) {
					list.addAll(Arrays.asList(snapshot.Oids));
					// One parent id per oid is kept, null where the snapshot has none.
					for (int i = 0; i < snapshot.Oids.length; i++) {
						opids.get(snapshot.TableName.toLowerCase()).add(snapshot.Opids == null ? null : snapshot.Opids[i]);
					}
				}
			}
		}
		// Null tells callers that no object carried a snapshot, so every row counts as new.
		if (!any) {
			return null;
		}
		PkSnapshotSet merged = new PkSnapshotSet();
		merged.Snapshots = new ArrayList<>();
		for (DbMetadataTable table : tables) {
			PkSnapshot snapshot = new PkSnapshot();
			snapshot.TableName = table.getName();
			snapshot.Oids = oids.get(table.getName().toLowerCase()).toArray();
			List<Object> parentIds = opids.get(table.getName().toLowerCase());
			// Parent ids are dropped for the root table, and for any table where even one
			// contributing oid lacked a parent id.
			snapshot.Opids = table.getParentRelation() == null || parentIds.contains(null) ? null : parentIds.toArray();
			merged.Snapshots.add(snapshot);
		}
		return merged;
	}

	@Override
	public void save(Object dataEntity) {
		save(new Object[] { dataEntity });
	}

	@Override
	public void save(Object[] dataEntities) {
		save(dataEntities, true);
	}

	@Override
	public void save(Object[] dataEntities, boolean commitSnapData) {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		SaveDataSet dataSet = (SaveDataSet) getSaveDataSet(dataEntities, true);
		// The merged snapshot is handed to the data set before write reads each row's operation.
		dataSet.analyseRows(mergeSnapshots(dataEntities));
		// More than one object makes the task list a batch.
		write(dataSet, dataEntities.length > 1);
		if (commitSnapData) {
			commitSnapData(dataEntities);
		}
	}

	/**
	 * Writes the objects as stored rows: rows they hold that their snapshot lacks are taken as
	 * stored too, so nothing is inserted or deleted.
	 */
	@Override
	public void update(Object[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// Each object's snapshot is replaced with one built from the rows it holds now.
		for (Object entity : dataEntities) {
			dt.setPkSnapshot(entity, buildSnapshot(entity));
		}
		save(dataEntities, true);
	}

	private void write(SaveDataSet dataSet, boolean isBatch) {
		OrmDBTasks tasks = new OrmDBTasks(isBatch, dbRoute);
		for (ISaveDataTable table : dataSet.getTables()) {
			for (ISaveMetaRow row : table.getSaveRows()) {
				// Only inserted and updated rows get audit values.
				if (row.getOperate() == RowOperateType.Insert || row.getOperate() == RowOperateType.Update) {
					setAuditValues(table.getSchema(), (SaveRow) row);
				}
				if (row.getOperate() == RowOperateType.Insert) {
					tasks.insert(table.getSchema(), row.getDirtyValues().toArray(new IColumnValuePair[0]),
							((SaveRow) row).getOutputValues().toArray(new IColumnValuePair[0]), row.getOid());
				} else if (row.getOperate() == RowOperateType.Update) {
					tasks.update(table, row);
				}
			}
			IDeleteMetaRow[] deleteRows = table.getDeleteRows();
			if (deleteRows != null && deleteRows.length > 0) {
				Object[] oids = new Object[deleteRows.length];
				for (int i = 0; i < oids.length; i++) {
					oids[i] = deleteRows[i].getOid();
				}
				// Deleted rows go by oid alone, with no versions.
				tasks.delete(table.getSchema(), oids, null);
			}
			// Sequence shifts collected for the table are queued after its deletes.
			List<kd.bos.dataentity.ThreeTuple<Object, Object, Integer>> changeRows = ((SaveDataTable) table).getChangeRows();
			if (changeRows != null && !changeRows.isEmpty()) {
				tasks.updateSeq(table.getSchema(), changeRows);
			}
		}
		// Full-text indexes are saved only after the database tasks have run.
		tasks.commitDbTask();
		FullTextSync.saveFullIndexs(dataSet, dt);
	}

	/** Create/modify time and user columns take what their properties give for this operation. */
	private void setAuditValues(DbMetadataTable table, SaveRow row) {
		IDataEntityType type = table.getDataEntityTypeMap().getDataEntityType();
		// A property the type does not define is null and is skipped, as is one whose column is
		// not in this table.
		ISimpleProperty[] audits = { type.getCreateTimeProperty(), type.getModifyTimeProperty(), type.getModifierProperty(), type.getCreatedByProperty() };
		Object obj = ((SyncColumnValuePair) row.getOid()).getDataEntity();
		for (ISimpleProperty audit : audits) {
			DbMetadataColumn column = audit == null ? null : getColumn(table.getDataEntityTypeMap(), audit.getName());
			// The creator is written on insert only; the time and modifier columns are written on
			// insert and update.
			if (column == null || (audit == type.getCreatedByProperty() && row.getOperate() != RowOperateType.Insert)) {
				continue;
			}
			Object value = audit.getSaveValue(obj, option, row.getOperate());
			// Any pair already present for the column is removed first, so the row carries one
			// value per column.
			row.getDirtyValues().removeIf(pair -> pair.getColumn() == column);
			row.getDirtyValues().add(new SimpleColumnValuePair(column, value));
		}
	}

	/** Snapshots follow the objects as they now are, and dirty flags and removed rows are cleared. */
	@Override
	public void commitSnapData(Object[] dataEntities) {
		for (Object entity : dataEntities) {
			// The old snapshot is read first because it is replaced at the end, and the page
			// arithmetic needs the old one.
			PkSnapshotSet saved = dt.getPkSnapshot(entity);
			walk(getDataEntityTypeMap(), entity, null, null, (m, obj, parent, cp) -> {
				m.getDataEntityType().setFromDatabase(obj);
				for (CollectionPropertyMap cpMap : m.getCollectionProperties()) {
					Object rows = cpMap.getDataEntityProperty().getValue(obj);
					// Removed rows that were kept on the collection are forgotten once saved.
					if (rows instanceof DynamicObjectCollection) {
						((DynamicObjectCollection) rows).getDeleteRows().clear();
					}
					// The entry info takes the page as it now stands, with its size and moved row
					// count.
					EntryInfo page = currentPage(cpMap, obj, getPk(m, obj), saved);
					if (page != null) {
						cpMap.getDataEntityProperty().getEntryInfo(obj).setPageSize(page.getPageSize());
						cpMap.getDataEntityProperty().getEntryInfo(obj).setRowCount(page.getRowCount());
					}
				}
			});
			dt.setPkSnapshot(entity, buildSnapshot(entity));
		}
	}

	/**
	 * A paged entry's page as it is now: the rows it holds, and the row count moved by the rows
	 * added or removed since the snapshot. Null when the entry was not read by page.
	 */
	private static EntryInfo currentPage(CollectionPropertyMap cpMap, Object parent, Object parentOid, PkSnapshotSet snapshot) {
		DbMetadataTable table = cpMap.getCollectionItemPropertyTypeMap().getDbTable();
		EntryInfo info = table.isLocale() ? null : cpMap.getDataEntityProperty().getEntryInfo(parent);
		// Answers null for locale tables, for entries without page size or row count, and when
		// there is no snapshot.
		if (info == null || info.getPageSize() == null || info.getRowCount() == null || snapshot == null) {
			return null;
		}
		// loaded counts the snapshot's parent ids equal to this parent, that is, the rows the page
		// held when read. It stays -1 when no snapshot of the table has parent ids.
		int loaded = -1;
		for (PkSnapshot s : snapshot.Snapshots) {
			if (s.TableName.equalsIgnoreCase(table.getName()) && s.Opids != null) {
				loaded = 0;
				for (Object opid : s.Opids) {
					loaded += parentOid.equals(opid) ? 1 : 0;
				}
			}
		}
		if (loaded < 0) {
			return null;
		}
		int size = ((List<?>) cpMap.getDataEntityProperty().getValue(parent)).size();
		EntryInfo page = new EntryInfo();
		page.setStartRowIndex(info.getStartRowIndex());
		page.setPageSize(size);
		// Worked case: row count 50 with 10 rows loaded and 12 held now gives page size 12 and row
		// count 52.
		page.setRowCount(info.getRowCount() + size - loaded);
		return page;
	}

	private PkSnapshotSet buildSnapshot(Object entity) {
		ReadContext ctx = new ReadContext(getDataEntityTypeMap());
		Map<Object, Object> oids = new IdentityHashMap<>();
		// The walk visits parents first, so each row's parent oid is already in the map.
		walk(getDataEntityTypeMap(), entity, null, null, (m, obj, parent, cp) -> {
			Object oid = getPk(m, obj);
			oids.put(obj, oid);
			if (parent == null) {
				ctx.addRoot(obj, oid);
			} else {
				ctx.addChild(obj, parent, m.getDbTable(), oid, oids.get(parent));
			}
		});
		RuntimePkSnapshotSet set = ctx.snapshots.get(entity);
		set.complete();
		return set.PkSnapshotSet;
	}

	// ---------------------------------------------------------------- delete

	@Override
	public boolean delete(Object oid) {
		// True when at least one stored row was removed.
		return delete(new Object[] { oid }) > 0;
	}

	@Override
	public int delete(List<? extends Object> oids) {
		return delete(oids.toArray());
	}

	/** Deletes the rows and, through their ids, the rows of every child and locale table under them. */
	@Override
	public int delete(Object[] oids) {
		if (oids == null || oids.length == 0) {
			return 0;
		}
		DataEntityTypeMap map = getDataEntityTypeMap();
		DbMetadataTable table = map.getDbTable();
		// Only ids that exist in the root table go on, so missing ids are neither counted nor
		// cascaded.
		Object[] existing = selectPks(table, table.getPrimaryKey(), oids);
		if (existing.length == 0) {
			return 0;
		}
		// A single task list, not batched, holds the deletes of every level and is committed once.
		OrmDBTasks tasks = new OrmDBTasks(false, dbRoute);
		deleteCascade(tasks, map, existing);
		tasks.commitDbTask();
		// The full-text entries go only when full text is enabled.
		if (QFullTextQuery.isFullTextEnable()) {
			FullTextSync.delete(dt.getName(), existing);
		}
		return existing.length;
	}

	private void deleteCascade(OrmDBTasks tasks, DataEntityTypeMap map, Object[] oids) {
		for (CollectionPropertyMap cpMap : map.getCollectionProperties()) {
			DataEntityTypeMap itemMap = cpMap.getCollectionItemPropertyTypeMap();
			DbMetadataTable child = itemMap.getDbTable();
			// Child keys are found by the parent-link column. Recursion reaches grandchildren
			// before the child table's own delete is queued.
			Object[] childOids = selectPks(child, child.getParentRelation().getChildColumn(), oids);
			if (childOids.length > 0) {
				deleteCascade(tasks, itemMap, childOids);
			}
		}
		// A table's delete is queued after its children's. Run order follows the task levels,
		// which CRUDHelper sets lower for deeper tables.
		tasks.delete(map.getDbTable(), oids, null);
	}

	/** Primary keys of the table's rows whose column holds one of the values. */
	private Object[] selectPks(DbMetadataTable table, DbMetadataColumn column, Object[] values) {
		List<Object> pks = new ArrayList<>();
		DbMetadataColumn pk = table.getPrimaryKey();
		// The reader is chosen by the key's Java type.
		IFieldReader reader = FieldReaders.get(pk.getClrType());
		for (Object[] batch : new ArrayBatchEnumerable(values, DataManagerUtils.getBatchSize())) {
			StringBuilder sql = new StringBuilder("SELECT ").append(pk.getName()).append(" FROM ").append(table.getName()).append(" WHERE ");
			List<SqlParameter> params = new ArrayList<>();
			// Ids are queried in batches of the shared batch size, each batch as an IN list on the
			// given column.
			appendIn(sql, column.getName(), column, batch, params);
			DB.query(dbRoute, "/*ORM*/ " + sql, params.toArray(), rs -> {
				while (rs.next()) {
					// The key is the only selected column, hence position 1.
					pks.add(reader.get(rs, pk, 1));
				}
				return null;
			});
		}
		return pks.toArray();
	}
}
