/*
 * Collects the database write tasks of one save and runs them in level order. In batch mode,
 * inserts and updates go into two containers bound to the route, and those containers become tasks
 * only when commitDbTask runs. Otherwise each insert or update is turned into SQL tasks at once.
 * Deletes and sequence updates always go straight into the task list. commitDbTask comes last: it
 * drains and drops the containers, then sorts and executes the whole list.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DBRoute;

class OrmDBTasks {
	/**
	 * 数据库操作任务列表
	 */
	private List<IDatabaseTask> lstSqlObj = new ArrayList<IDatabaseTask>();
	private DBRoute dbRoute;
	private BatchInsertTaskContainer batchInsertTaskContainer;
	private BatchUpdateTaskContainer batchUpdateTaskContainer;
	
	/**
	 * Set once in the constructor; the two batch containers exist only when it is true.
	 */
	private boolean isBatch;// 是否是批量模式
	
	public OrmDBTasks(boolean isBatch, DBRoute dbRoute) {
		this.isBatch = isBatch;
		this.dbRoute = dbRoute;
		if (isBatch) {
            this.batchInsertTaskContainer = new BatchInsertTaskContainer(dbRoute);
            this.batchUpdateTaskContainer = new BatchUpdateTaskContainer(dbRoute);
        }
	}

	public void insert(DbMetadataTable table, IColumnValuePair[] inputValues,
			IColumnValuePair[] outputValues, IColumnValuePair oid) {

		if (this.isBatch) {
			batchInsertTaskContainer.insert(table, inputValues, oid);
		} else {
			addDbTasks(CRUDHelper.insert(this.dbRoute,table, inputValues,
					outputValues, oid));
		}

	}

	public void update(ISaveDataTable table, ISaveMetaRow saveRow) {
		if (this.isBatch) {
			batchUpdateTaskContainer.update(table, saveRow);
		} else {
			addDbTasks(CRUDHelper.update(this.dbRoute, table.getSchema(), (IColumnValuePair[])saveRow
					.getDirtyValues().toArray(new IColumnValuePair[0]),
					saveRow.getOid(), saveRow.getVersion()));
		}
	}

	/**
	 * Deletes skip the batch containers even in batch mode, and the same task objects are both
	 * queued and returned to the caller.
	 */
	public List<SqlTask> delete(DbMetadataTable table, Object[] oids, Object[] originalVersions) {
		List<SqlTask> tasks = CRUDHelper.delete(this.dbRoute, table, oids, originalVersions);
		this.addDbTasks(tasks);
		return tasks;
	}

	/**
	 * Container tasks are added after any tasks queued directly; the containers are then set to
	 * null so their tasks are not created twice.
	 */
	public void commitDbTask() {
		if (batchInsertTaskContainer != null) {
			for (IDatabaseTask dbTask : batchInsertTaskContainer.createTasks()) {
				addDbTask(dbTask);
			}
			batchInsertTaskContainer = null;
		}
		if (batchUpdateTaskContainer != null) {
			for (IDatabaseTask dbTask : batchUpdateTaskContainer.createTasks()) {
				addDbTask(dbTask);
			}
			batchUpdateTaskContainer = null;
		}
		
		executeDbTasks(lstSqlObj);
	}
	
	private void executeDbTasks(List<IDatabaseTask> tasks){
		// Ascending level, so lower levels run first: tasks with levels 2, 0, 1 run as 0, 1, 2.
		// Collections.sort is stable, so tasks of equal level keep the order they were added in.
		Collections.sort(tasks, new Comparator<IDatabaseTask>() {
			@Override
			public int compare(IDatabaseTask o1, IDatabaseTask o2) {
				return Integer.compare(o1.getLevel(), o2.getLevel());
			}
		});
		for (IDatabaseTask item : tasks) {
			// The count returned by each execute is not used here.
			item.execute();
		}
	}

	private void addDbTasks(Collection<SqlTask> dbTasks) {
		for (SqlTask task : dbTasks) {
			addDbTask(task);
		}
	}
    private void addDbTask(IDatabaseTask dbTask) {
        lstSqlObj.add(dbTask);
    }

	/**
	 * Queued directly in both modes; the task is returned so the caller holds the same object that
	 * will be executed.
	 */
	public BatchUpdateSeqTask updateSeq(DbMetadataTable table, List<ThreeTuple<Object, Object, Integer>> list) {
		BatchUpdateSeqTask dbTask = new BatchUpdateSeqTask(dbRoute, table, list);
		addDbTask(dbTask);
		return dbTask;
	}
}
