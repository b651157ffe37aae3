package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * The rows of one table that a save writes or deletes.
 */
public interface ISaveDataTable {
	DbMetadataTable getSchema();

	ISaveMetaRow[] getSaveRows();

	/**
	 * Rows to delete are listed apart from the rows to insert or update.
	 */
	IDeleteMetaRow[] getDeleteRows();
}
