/*
 * Gathers pending inserts by table into BatchInsertData, keeping each table's rows and oids
 * aligned. createTasks then turns every table's column groups into separate BatchInsertTasks that
 * share the same row and oid lists. It gives each task a level derived from the table level and
 * whether the group is the base one. All tasks use the route given at construction.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;

public class BatchInsertTaskContainer {
    private Map<DbMetadataTable, BatchInsertData> _dataSet = new HashMap();
    /**
     * Caches the last table used so that consecutive inserts into one table skip the map lookup;
     * the match is by reference.
     */
    private Tuple<DbMetadataTable, BatchInsertData> _last;
    private DBRoute dbRoute;

    public BatchInsertTaskContainer(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void insert(DbMetadataTable table, IColumnValuePair[] inputValues, IColumnValuePair oid) {
        this.getBatchInsertData(table).insert(inputValues, oid);
    }

    private BatchInsertData getBatchInsertData(DbMetadataTable table) {
        if(this._last != null && this._last.item1 == table) {
            return (BatchInsertData)this._last.item2;
        } else {
            BatchInsertData task = this._dataSet.get(table);
            if(task == null) {
                task = new BatchInsertData(table);
                this._dataSet.put(table, task);
            }

            this._last = new Tuple(table, task);
            return task;
        }
    }

    public IDatabaseTask[] createTasks() {
        List<IDatabaseTask> result = new ArrayList();

        // Iterates a HashMap, so tasks come out in no fixed table order; the level on each task is
        // what ranks them.
        for (BatchInsertData data : this._dataSet.values()) {
            DbMetadataTable table = data.getTable();
            int tableLevel = CRUDHelper.getTableLevel(table);
            // Each group gets its own task and table name, yet receives the table's full rows and
            // picks its values by column index.
            List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup = table.getColumnsByTableGroup();

            for (Tuple<String, DbMetadataColumn[]> group : columnsByTableGroup) {
                String groupName = (String)group.item1;
                DbMetadataColumn[] columns = (DbMetadataColumn[])group.item2;
                // When the CRUDHelper switch is on, a named group of a child table also gets the
                // parent relation's child column, so that group's table stores the parent link.
                if(CRUDHelper.getExTableHaveRelitionField() && table.getParentRelation() != null && StringUtils.isNotBlank(groupName)) {
                    DbMetadataColumn[] columns2 = new DbMetadataColumn[columns.length + 1];
                    System.arraycopy(columns, 0, columns2, 0, columns.length);
                    columns2[columns.length] = table.getParentRelation().getChildColumn();
                    columns = columns2;
                }

                // Example: table level 2 gives 3 for the base group (blank name) and 4 for each
                // named group.
                int level = tableLevel * 2 - (StringUtils.isBlank(groupName)?1:0);
                BatchInsertTask task = new BatchInsertTask(this.dbRoute,CRUDHelper.getTableNameWithGroup(table.getName(), groupName), columns, level, data.getRows(), data.getOIds());
                result.add(task);
            }
        }

        return result.toArray(new IDatabaseTask[result.size()]);
    }
}
