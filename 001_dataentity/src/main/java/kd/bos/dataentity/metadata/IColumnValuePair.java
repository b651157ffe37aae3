/*
 * Pairs a database metadata column with a readable, replaceable value.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public interface IColumnValuePair {
    DbMetadataColumn getColumn();

    Object getValue();

    void setValue(Object value);

}
