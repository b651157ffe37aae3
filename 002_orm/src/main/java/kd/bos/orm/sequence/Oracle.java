/*
 * Oracle form of Sequence: it supplies the dialect SQL for looking up sequences, tables and
 * primary key columns, and it moves a sequence past a table's largest key.
 */
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class Oracle extends Sequence {
    public Oracle(DBRoute dbRoute) {
        super(dbRoute);
        this.sqlSequenceObjectQuery = "/*dialect*/ Select Count(*) From user_sequences Where Sequence_Name = ?";
        this.createSql = "/*dialect*/ CREATE SEQUENCE %1$s MINVALUE %2$d START WITH %2$d INCREMENT BY 1 CACHE 500";
        // Returns count rows of nextval; the base class reads only the first row and derives the
        // rest by adding offsets.
        this.sqlSequenceQuery = "/*dialect*/ Select  %1$s.nextval as fkey From dual CONNECT BY LEVEL<=?";
        this.sqlTableQuery = "/*dialect*/ Select Count(*) From user_tables Where Table_Name = ?";
        this.sqlPkQuery = "/*dialect*/ select b.column_name  from user_constraints a, user_cons_columns b where a.table_name = ?   AND a.CONSTRAINT_TYPE = 'P'   and a.constraint_name = b.constraint_name";
    }

    @Override
    public void repairMaxValue(String seqName, String tableName, long seqValue) {
        long tableValue = getTableMaxSeq(tableName);
        // Example: seqValue 50 (one past a last value of 49) with a table maximum of 120 gives
        // step 71. The single nextval then lands on 120, so the next id is 121, and the increment
        // is set back to 1.
        if (seqValue <= tableValue) {
            long step = tableValue - seqValue + 1;
            String sql = String.format("/*dialect*/ alter sequence %1$s increment by %2$d ", seqName, step);
            DB.execute(this.dbRoute, sql, null);
            sql = String.format("/*dialect*/ select %1$s.nextval from dual", seqName);
            DB.execute(this.dbRoute, sql, null);
            sql = String.format("/*dialect*/ alter sequence %1$s increment by 1", seqName);
            DB.execute(this.dbRoute, sql, null);
        }
    }
}
