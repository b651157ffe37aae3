/*
 * Collects the rows bound for one table. Each insert call appends a full-width Object array
 * indexed by column index. It fills the array with converted values from the given pairs and
 * converted defaults for the columns left out, and records the oid at the same list position.
 * Because rows and oids grow together, position i in each list refers to the same record.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

public class BatchInsertData {
    private DbMetadataTable _table;
    private List<Object[]> _rows = new ArrayList();
    private List<IColumnValuePair> _oids = new ArrayList();
    /**
     * Supplies both the database form of a given value and each column's default, obtained once
     * per table from CRUDHelper.
     */
    private TableColumnConverterContainer _columnConverter;

    public List<Object[]> getRows() {
        return this._rows;
    }

    public List<IColumnValuePair> getOIds() {
        return this._oids;
    }

    public BatchInsertData(DbMetadataTable table) {
        this._table = table;
        this._columnConverter = CRUDHelper.getTableConverter(table);
    }

    public void insert(IColumnValuePair[] inputValues, IColumnValuePair oid) {
        int columnsCount = this._table.getColumns().size();
        BitSet flag = new BitSet(columnsCount);
        // The row array is added to _rows before filling, and the oid is added right after,
        // keeping both lists the same length.
        Object[] rowArray = this.createRowArray();
        this._oids.add(oid);

        for (IColumnValuePair columnValue : inputValues) {
            int index = columnValue.getColumn().getColumnIndex();
            rowArray[index] = this._columnConverter.getColumnDbValue(columnValue);
            // Marks which column indexes got an explicit value, so default-filling skips them.
            flag.set(index, true);
        }

        this.setDefaultValue(inputValues, columnsCount, flag, rowArray);
    }

    protected void setDefaultValue(IColumnValuePair[] inputValues, int columnsCount, BitSet flag, Object[] rowArray) {
        // The test compares counts, not coverage: once the pairs number at least the column count,
        // no defaults are filled in.
        if(inputValues.length < columnsCount) {
            for (DbMetadataColumn column : this._table.getColumns()) {
                int index = column.getColumnIndex();
                if(!flag.get(index)) {
                    rowArray[index] = this._columnConverter.getColumnDefaultDbValue(column);
                }
            }
        }

    }

    private Object[] createRowArray() {
        Object[] rowArray = new Object[this._table.getColumns().size()];
        this._rows.add(rowArray);
        return rowArray;
    }

    public DbMetadataTable getTable() {
        return this._table;
    }
}
