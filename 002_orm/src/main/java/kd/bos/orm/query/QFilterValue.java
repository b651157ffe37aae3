/*
 * Mutable holder of one nested QFilter, set at construction or later. toString prints the wrapped
 * filter, or null when none is set.
 */
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * 筛选值中如果包含此对象，则需要递归解析
 */
public final class QFilterValue implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private QFilter value;
    
    public QFilterValue() {
        
    }

    public QFilterValue(QFilter value) {
        this.value = value;
    }

    public QFilter getValue() {
        return value;
    }

    public void setValue(QFilter value) {
        this.value = value;
    }
    @Override
    public String toString() {
    	return String.valueOf(value);
    }
}
