/*
 * PostgreSQL form of Sequence: it supplies the dialect SQL for sequence, table and primary key
 * lookups, and it moves a sequence past a table's largest key.
 */
package kd.bos.orm.sequence;

import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PostgreSQL extends Sequence {
    public PostgreSQL(DBRoute dbRoute) {
        super(dbRoute);
        this.sqlSequenceObjectQuery = "/*dialect*/ Select count(*) from pg_class where relkind = 'S' and relname = lower(?)";
        this.createSql = "/*dialect*/ CREATE SEQUENCE %1$s MINVALUE %2$d START WITH %2$d INCREMENT BY 1 CACHE 500";
        // Reserves a block in one round trip: nextval gives the first id, then setval moves the
        // sequence to that id plus count minus 1. With count 5 and nextval 101, the sequence is
        // left at 105.
        this.sqlSequenceQuery = "/*dialect*/ select nextval('%1$s'); select setval('%1$s', currval('%1$s') + ? -1);";
        this.sqlTableQuery = "/*dialect*/ select Count(*) from pg_class where relname = lower(?)";
        this.sqlPkQuery = "/*dialect*/ select pg_attribute.attname from pg_constraint " +
                "  inner join pg_class " +
                "on pg_constraint.conrelid = pg_class.oid " +
                " inner join pg_attribute " +
                "on pg_attribute.attrelid = pg_class.oid and " +
                " pg_attribute.attnum = pg_constraint.conkey[1] " +
                " where pg_class.relname = lower(?) and pg_constraint.contype='p'";
    }

    @Override
    void  repairMaxValue(String seqName, String tableName, long seqValue) throws SQLException {
        Long tableValue = getTableMaxSeq(tableName);
        if (seqValue <= tableValue) {
            // Setting the sequence to the table maximum makes the next nextval return the maximum
            // plus one.
            String sql = String.format("/*dialect*/ select nextval('%1$s'); select setval('%1$s', %2$d)", seqName, tableValue);
            DB.execute(this.dbRoute, sql, null);
        }
    }
}
