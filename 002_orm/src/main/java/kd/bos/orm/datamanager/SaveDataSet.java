/*
 * Collects the save data for every table of one save, keyed by table name, and starts the row
 * analysis that marks each table's rows as insert, update or none and finds rows to delete. Each
 * snapshot is sent to the table whose schema name equals the snapshot's TableName.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISaveDataTable;

public final class SaveDataSet implements ISaveDataSet {
	public final KeyedCollectionBase<String, ISaveDataTable> _tables =
	            new SaveDataTableCollection();

	public SaveDataSet() {
	}

	public void analyseRows(PkSnapshotSet pkSnapshotSet) {
		// Without a snapshot set there are no rows in the database to compare against, so every
		// table is analysed with a null snapshot and all its rows become inserts.
		if (pkSnapshotSet == null) {
			for(ISaveDataTable table : getTables()) {
				((SaveDataTable)table).analyseRows(null);
			}
		} else {
			// When a set is given, only tables named by a non-null snapshot are analysed, so a
			// table with no matching snapshot keeps its rows' current operation.
			for(PkSnapshot pkSnapshot : pkSnapshotSet.Snapshots) {
				if(pkSnapshot == null)
					continue;
				// The lookup works because SaveDataTableCollection keys each table by its schema
				// name.
				SaveDataTable table = (SaveDataTable)getTables().get(pkSnapshot.TableName);
				table.analyseRows(pkSnapshot);
			}
		}
	}

	@Override
	public KeyedCollectionBase<String, ISaveDataTable> getTables() {
		return _tables;
	}

}
