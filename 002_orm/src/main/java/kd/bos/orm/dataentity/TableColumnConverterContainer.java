/*
 * Maps column values to database values through an array of converters indexed by each column's
 * column index; an empty slot means the value passes through unchanged. getColumnDbValue converts
 * a pair's value, getColumnDefaultDbValue converts a column's default, and tryGetConverter reports
 * whether a converter exists. The array must cover every column index it is asked about.
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

class TableColumnConverterContainer {

    private IFunction<Object, Object>[] _converters;

    // <summary>
    // 构造函数
    // </summary>
    // <param name="converters">所有列值转化器数组</param>
    TableColumnConverterContainer(IFunction<Object, Object>[] converters) {
        _converters = converters;
    }

    boolean tryGetConverter(DbMetadataColumn column, RefObject<IFunction<?, ?>> converter) {
 		// The slot is written to the out parameter even when empty, so a false result leaves it
 		// null.
 		converter.argvalue = _converters[column.getColumnIndex()];
        return converter.argvalue != null;
    }

    // <summary>
    // 获取值转化后的符合数据库要求的值
    // </summary>
    // <param name="pair">列及其值</param>
    // <returns>转化后的值</returns>
    Object getColumnDbValue(IColumnValuePair pair) {
        IFunction<Object, Object> converter = _converters[pair.getColumn().getColumnIndex()];
        if (converter != null) {
            // The converter receives the value as it is, null included.
            return converter.apply(pair.getValue());
        } else {
            return pair.getValue();
        }
    }

    Object getColumnDefaultDbValue(DbMetadataColumn column) {
    	IFunction<Object, Object> converter = _converters[column.getColumnIndex()];
        if (converter != null) {
            return converter.apply(column.getDefaultValue());
        } else {
            return column.getDefaultValue();
        }
    }
}
