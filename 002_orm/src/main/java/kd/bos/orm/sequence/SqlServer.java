/*
 * Emulates a database sequence on SQL Server, using a table whose bigint identity column hands out
 * the numbers. The constructor fills in the SQL templates inherited from Sequence: table-existence
 * checks, table creation, value fetching and primary-key lookup. repairMaxValue moves the identity
 * forward when a business table already holds values at or beyond the sequence.
 */
package kd.bos.orm.sequence;

import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 序列号生成器-SqlServer实现：以带自增标识列的表模拟序列。
 */
public class SqlServer extends Sequence {
    public SqlServer(DBRoute dbRoute) {
        super(dbRoute);

        // Sequences here are plain tables, so both existence checks look for a user table (xtype
        // 'U') with the given name.
        sqlSequenceObjectQuery = "/*dialect*/ Select Count(*) From SysObjects Where xtype='U' And Name=?";
        sqlTableQuery = "/*dialect*/ Select Count(*) From SysObjects Where xtype='U' And Name=?";

        // Format arguments: %1$s is the table name, %2$s the identity seed and %3$s the
        // primary-key constraint name. The IF NOT Exists guard makes repeated creation a no-op.
        createSql = "/*dialect*/  " +
                "IF NOT Exists(SELECT 1 FROM SYSOBJECTS WHERE name = '%1$s') " +
                "BEGIN " +
                "CREATE TABLE %1$s(" +
                "                [Id] [bigint] IDENTITY(%2$s,1) NOT NULL," +
                "                [Column1] [int] NOT NULL " +
                "CONSTRAINT [%3$s] PRIMARY KEY CLUSTERED " +
                " (" +
                "    [Id] ASC " +
                ")) " +
                "END";

        String ELSE = " else";

        // The inserted rows are always rolled back, but identity values taken by inserts are not
        // given back by a rollback, so the returned ids stay used. A savepoint is used inside an
        // outer transaction so that only these rows are undone. Counts up to 100 insert one row at
        // a time and collect each SCOPE_IDENTITY. Larger counts lock the table and bulk-insert
        // from a spt_values cross join.
        sqlSequenceQuery = "/*dialect*/ DECLARE @icount INT " +
                "SET NOCOUNT ON " +
                "SET @icount=0 " +
                "DECLARE @OutIdTable TABLE (Id BIGINT) " +
                "DECLARE @lastValue INT " +
                "DECLARE @trancount int " +
                "set @trancount=@@TRANCOUNT " +
                "if @trancount>0 " +
                "   save transaction sp" +
                ELSE +
                "    begin transaction " +
                "begin try " +
                "if ?<=100 " +
                "   begin " +
                "   WHILE @icount<? " +
                "       BEGIN " +
                "   INSERT INTO %1$s " +
                "           ( Column1 ) " +
                "   VALUES  ( 0  -- Column1 - int " +
                "           );" +
                "    INSERT INTO @OutIdTable " +
                "           ( Id ) " +
                "           VALUES  (SCOPE_IDENTITY());" +
                "    SET @icount=@icount + 1 " +
                "       END " +
                "       SELECT id FROM @OutIdTable;" +
                "    end" +
                ELSE +
                "    begin " +
                "       update %1$s with(tablock) set Column1=Column1;" +
                "        exec sp_executesql N'insert into %1$s(column1) " +
                "           select top(?) 1 from master..spt_values x cross join master..spt_values y',N'? int',?=?;" +
                "        select id from %1$s with(tablock);" +
                "    end " +
                "if @trancount>0 " +
                "   rollback transaction sp" +
                ELSE +
                "    rollback transaction " +
                "end try " +
                "begin catch " +
                "   if @trancount>0 " +
                "       rollback transaction sp " +
                "   else " +
                "       rollback transaction " +
                "   declare @errmessage nvarchar(4000) " +
                "   declare @errserverity int " +
                "   declare @errstate int " +
                "   select @errmessage=ERROR_MESSAGE(),@errserverity=ERROR_SEVERITY(),@errstate=ERROR_STATE() " +
                "   raiserror(@errmessage,@errserverity,@errstate) " +
                "end catch";

        sqlPkQuery = "/*dialect*/ SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE " +
                " WHERE TABLE_NAME=?";
    }


    @Override
    public void repairMaxValue(String seqName, String tableName, long seqValue) throws SQLException {

        // Largest value already present in the business table, as read by the base class.
        long tableValue = this.getTableMaxSeq(tableName);

        // 表中最大值不小于序列值时，需要重置标识种子
        if (seqValue <= tableValue) {
            long newValue = tableValue + 1;

            // Example: sequence value 480 and table maximum 500 reseed the identity to 501.
            String sql = String.format("/*dialect*/ DBCC CHECKIDENT (%1$s, RESEED, %2$s)", seqName, newValue);

            DB.execute(dbRoute, sql, null);
        }
    }
}
