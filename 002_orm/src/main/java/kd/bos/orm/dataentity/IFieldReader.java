/*
 * Reads one column value by index. By default the DbMetadataColumn form passes the column's dbType
 * to the int form; a reader can override it, as the int and long readers do to handle nullable
 * columns.
 */
package kd.bos.orm.dataentity;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

@FunctionalInterface
interface IFieldReader {
    Object get(ResultSet rs, int dbType, int colIndex) throws SQLException;

    default Object get(ResultSet rs, DbMetadataColumn column, int colIndex) throws SQLException{
        return get(rs,column.getDbType(),colIndex);
    }
}
