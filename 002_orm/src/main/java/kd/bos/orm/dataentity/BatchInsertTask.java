/*
 * Runs one batched INSERT for a table or table group from accumulated rows, then may publish the
 * rows to data sync. It builds the statement from the column list and one parameter array per row,
 * then chooses a path by sharding. Unsharded tables and sharded main tables run as one batch.
 * Other sharded tables look up each row's main entity through its oid, group rows by root primary
 * key, and run each group under a sharding hint. rows and oids must have the same length and
 * order, since parameter array i is paired with oid i. Returns the row count.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;

public class BatchInsertTask implements IDatabaseTask {
    protected String tableName;
    protected List<Object[]> rows;
    protected List<IColumnValuePair> oids;
    /**
     * Passed in by BatchInsertTaskContainer as twice the table level, minus one for the base
     * group, and returned by getLevel.
     */
    private int level;
    /**
     * Decides both the field order in the SQL and the order of each row's parameters; rows hold
     * values for the whole table, read by column index.
     */
    protected DbMetadataColumn[] columns;
    protected DBRoute dbRoute;

    public BatchInsertTask(DBRoute dbRoute, String tableName, DbMetadataColumn[] columns, int level, List<Object[]> rows, List<IColumnValuePair> oids) {
        this.dbRoute = dbRoute;
        this.tableName = tableName;
        this.rows = rows;
        this.oids = oids;
        this.level = level;
        this.columns = columns;
    }

    @Override
    public int execute() {
        int cols = this.columns.length;
        StringBuilder fields = new StringBuilder(cols * 10);
        StringBuilder parList = new StringBuilder(cols * 2);

        for (DbMetadataColumn column : this.columns) {
            fields.append(column.getName()).append(',');
            parList.append(column.getPlaceholder()).append(",");
        }
        // Removes the trailing comma from both lists; the columns array must not be empty, or
        // setLength(-1) throws.
        fields.setLength(fields.length() - 1);
        parList.setLength(parList.length() - 1);
        // Example: columns fid and fname give "INSERT INTO <table>(fid,fname) VALUES (p1,p2)",
        // with each column's own placeholder.
        String sql = "/*ORM*/ INSERT INTO " + tableName + "(" + fields + ") VALUES (" + parList + ")";
        List<Object[]> psList = new ArrayList<>(this.rows.size());
        for (Object[] row : this.rows) {
            List<SqlParameter> sqlPsList = new ArrayList<>(cols);
            for (DbMetadataColumn column : this.columns) {
                // Each column adds its parameter taken from the full row, in the same order as the
                // field list.
                column.addSqlParameter(sqlPsList, row);
            }
            psList.add(sqlPsList.toArray());
        }
        // The data sync context stays open for every batch run below and closes before the sync
        // step.
        try (final DtsThreadContext dtsContext = DtsThreadContext.create()) {
            if (ShardingHinter.isSharding(this.tableName)) {
                if (ShardingHinter.isMainTable(this.tableName)) {
                    ShardingHintContext ctx = ShardingHintContext.get();
                    // When an outer hint context exists and is not a barrier, the batch runs under
                    // a fresh barrier context that is closed afterwards; with no context, or with
                    // one that is already a barrier, it runs directly.
                    if (ctx != null && !ctx.isBarrier()) {
                        ctx = ShardingHintContext.createBarrierAndSet();
                        try {
                            DB.executeBatch(this.dbRoute, sql, psList);
                        } finally {
                            ctx.close();
                        }
                    } else {
                        DB.executeBatch(this.dbRoute, sql, psList);
                    }
                } else {
                    // Set when any row has no main entity; then the whole batch runs without
                    // hints.
                    boolean skipHint = false;
                    Map<Object, List<Object[]>> paramsListMap = new HashMap<Object, List<Object[]>>();
                    Map<Object, ShardingHintContext> ctxMap = new HashMap<Object, ShardingHintContext>();
                    AtomicReference<String> parentPKNameRef = new AtomicReference<String>();

                    // rootPkList keeps one root pk per row in row order, repeats included, while
                    // rootPkSet keeps each pk once for the routing lookups.
                    List<Object> rootPkList = new ArrayList(4);
                    Set<Object> rootPkSet = new HashSet(4);
                    String rootPkField = null;
                    String mainTable = null;
                    // Stays true only while every main entity so far has the same entity type
                    // object, compared by reference.
                    boolean isSame = true;
                    DynamicObject preMainEntity = null;
                    for (int i = 0, n = this.oids.size(); i < n; i++) {
                        IColumnValuePair oid = this.oids.get(i);
                        DynamicObject mainEntity = ShardingHinter.getMainEntity(oid, parentPKNameRef);
                        if (mainEntity != null) {
                            Object pk = mainEntity.getPkValue();
                            rootPkList.add(pk);
                            rootPkSet.add(pk);
                            // The pk field and main table name come from the first main entity
                            // only, so they match the rest only when isSame holds.
                            if (rootPkField == null) {
                                rootPkField = mainEntity.getDataEntityType().getPrimaryKey().getAlias();
                                mainTable = mainEntity.getDataEntityType().getAlias();
                            }
                            if (isSame) {
                                if (preMainEntity == null) {
                                    preMainEntity = mainEntity;
                                }
                                if (preMainEntity.getDataEntityType() != mainEntity.getDataEntityType()) {
                                    isSame = false;
                                }
                                preMainEntity = mainEntity;
                            }
                            // One hint context per distinct root pk, built from the first oid seen
                            // with that pk; tryHint may return null.
                            if (!ctxMap.containsKey(pk)) {
                                ctxMap.put(pk, ShardingHinter.tryHint(oid));
                            }
                            // Index i pairs this oid with row i's parameters, which relies on rows
                            // and oids having the same order.
                            paramsListMap.computeIfAbsent(pk, k -> new ArrayList<Object[]>()).add(psList.get(i));
                        } else {
                            skipHint = true;
                            break;
                        }
                    }
                    if (!skipHint && !ctxMap.isEmpty()) {
                        // If the active hint already covers this table, the whole batch runs under
                        // it.
                        if (ShardingHintContext.get() != null && ShardingHintContext.get().isHintForTable(this.tableName)) {// current tryhint
                            DB.executeBatch(this.dbRoute, sql, psList);
                        } else {
                            Set<String> hintTables = new HashSet<>(3);
                            if (isSame && rootPkField != null) {
                                // The distinct pks are split into chunks of XDB's query index
                                // batch size; 1200 pks with a size of 500 give chunks of 500, 500
                                // and 200.
                                for (Object[] segpks : ArrayUtil.split(rootPkSet.toArray(), XDBConfig.get().getQueryIndexBatchSize())) {
                                    // Builds "select pk from mainTable where pk in (?,?,...)" with
                                    // one placeholder per pk in the chunk.
                                    StringBuilder tryHintSql = new StringBuilder("select ").append(rootPkField).append(" from ").append(mainTable).append(" where ").append(rootPkField)
                                            .append(" in (");
                                    for (int i = 0, len = segpks.length; i < len; i++) {
                                        if (i != 0) tryHintSql.append(",");
                                        tryHintSql.append("?");
                                    }
                                    tryHintSql.append(")");
                                    try (XDBContext ctx = XDB.createContext()) {
                                        // The listener gathers the physical table names the select
                                        // is sharded to; the query result is discarded, because
                                        // the query runs only to fire this listener.
                                        ctx.addShardingListener(srs -> {
                                            ShardingResult sr = srs[0];
                                            StatementInfo statementInfo = sr.getStatementInfo();
                                            if (statementInfo != null) {
                                                List<TableInfo> tableInfoList = statementInfo.getTableInfos();
                                                if (!tableInfoList.isEmpty()) {
                                                    TableInfo tableInfo = tableInfoList.get(0);
                                                    String name = tableInfo.getName();
                                                    TableName tableName = TableName.of(name);
                                                    name = tableName.getAliasName();
                                                    SQLInfo[] sis = sr.getSQLInfos();
                                                    for (SQLInfo si : sis) {
                                                        String shardSql = si.getSql();
                                                        // Takes the sharded SQL from the first occurrence of
                                                        // the logical name up to the next space, cuts it at
                                                        // a newline, and strips backticks, leaving the
                                                        // physical table name.
                                                        int indexTable = shardSql.indexOf(name);
                                                        shardSql = shardSql.substring(indexTable);
                                                        int indexOf = shardSql.indexOf(' ');
                                                        shardSql = shardSql.substring(0, indexOf);
                                                        int indexLine = shardSql.indexOf("\n");
                                                        if (indexLine != -1) {
                                                            shardSql = shardSql.substring(0, indexLine);
                                                        }
                                                        shardSql = shardSql.replaceAll("`", "");
                                                        hintTables.add(shardSql);
                                                    }
                                                }
                                            }
                                        });
                                        DB.query(this.dbRoute, tryHintSql.toString(), segpks, rs -> {
                                            return null;
                                        });
                                    }
                                }
                            }
                            if (isSame) {//optimize for reduce hint insert
                                Map<Object, List<Object[]>> indexParamsListMap = new HashMap<Object, List<Object[]>>();
                                Map<Object, Set<Object>> indexPkListMap = new HashMap<Object, Set<Object>>();
                                // Exactly one physical table puts every row in one group under key
                                // -1. Otherwise each pk's shard index is looked up, and pks with
                                // no index fall into group -1.
                                if (hintTables.size() == 1) {
                                    indexPkListMap.put(-1, rootPkSet);
                                    indexParamsListMap.put(-1, psList);

                                } else {
                                    Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(this.dbRoute, mainTable, Arrays.asList(rootPkSet.toArray()));
                                    // j walks rows, so each row's parameters join the group of its
                                    // own root pk.
                                    for (int j = 0, N = rootPkList.size(); j < N; j++) {
                                        Object pk = rootPkList.get(j);
                                        long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1;
                                        Object[] params = psList.get(j);
                                        indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
                                        indexParamsListMap.computeIfAbsent(index, k -> new ArrayList<Object[]>()).add(params);
                                    }

                                }
                                for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
                                    Set<Object> pks = entry.getValue();
                                    List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
                                    // Each group's hint is built from the main table, the root pk
                                    // field and that group's pks, so one batch serves all pks in
                                    // the same shard.
                                    ShardingHintContext ctx = ShardingHinter.tryHint(mainTable, rootPkField, Arrays.asList(pks.toArray()));
                                    // A group whose hint comes back null falls back to an
                                    // unhinted batch, as in the branch below.
                                    if (ctx != null) {
                                        ctx.set();
                                        try {
                                            DB.executeBatch(this.dbRoute, sql, paramsList);
                                        } finally {
                                            ctx.close();
                                        }
                                    } else {
                                        DB.executeBatch(this.dbRoute, sql, paramsList);
                                    }
                                }
                            } else {
                                // With mixed main entity types, each root pk runs its own batch
                                // under the hint made for it in the loop above.
                                for (Map.Entry<Object, ShardingHintContext> entry : ctxMap.entrySet()) {
                                    ShardingHintContext ctx = entry.getValue();
                                    List<Object[]> paramsList = paramsListMap.get(entry.getKey());
                                    if (ctx != null) {
                                        ctx.set();
                                        try {
                                            DB.executeBatch(this.dbRoute, sql, paramsList);
                                        } finally {
                                            ctx.close();
                                        }
                                    } else {
                                        DB.executeBatch(this.dbRoute, sql, paramsList);
                                    }
                                }
                            }
                        }
                    } else {
                        DB.executeBatch(this.dbRoute, sql, psList);
                    }
                }
            } else {
                DB.executeBatch(this.dbRoute, sql, psList);
            }
        }
        // Sync runs after the insert and only when account data sync is on and the table is
        // registered with the agent.
        if (DtsAccountPower.isAccountDtsEnable() && (DataSyncAgent.checkTable(this.tableName))) {
            // The table comes from the first column, so the column array must be non-empty, as the
            // SQL build already requires.
            DbMetadataTable table = this.columns[0].getTable();
            boolean isLocal = table.isLocale();
            IDataEntityType det = table.getDataEntityTypeMap().getDataEntityType();
            String entityNumber = det.getName();
            // A locale table's rows go under the parent entity, so that entity's setting decides.
            if (DataSyncAgent.checkEntity(isLocal && det.getParent() != null ? det.getParent().getName() : entityNumber)) {
                String pk = det.getPrimaryKey().getAlias();
                String mainPkName = det.getPrimaryKey().getName();
                String parentPk = null;
                // For a locale table the entity name and main pk name switch to the parent's, and
                // parentPk names the column linking to the parent row.
                if (isLocal && det.getParent() != null) {
                    entityNumber = det.getParent().getName();
                    mainPkName = det.getParent().getPrimaryKey().getName();
                    parentPk = table.getParentRelation().getChildColumn().getName();
                }
                InsertDataSyncValue value = new InsertDataSyncValue(this.tableName, entityNumber, isLocal);
                value.setColumnsLs(this.columns, pk, parentPk);
                value.setRows(this.rows);
                value.setMainPKName(mainPkName);
                value.setCount(this.rows.size());
                DataSyncAgent.get().send(this.dbRoute, OperationType.INSERT, value);
            }
        }
        // Counts rows supplied, whichever path ran, not rows reported by the database.
        return this.rows.size();
    }

    @Override
    public int getLevel() {
        return this.level;
    }
}
