/*
 * Singleton empty-value marker that prints as EMPTY. readResolve returns the shared instance, so
 * deserialized markers stay == to value.
 */
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * 空值标记
 */
public final class QEmptyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final QEmptyValue value = new QEmptyValue();
    
    private QEmptyValue() {
        
    }
    
    @Override
    public String toString() {
        return "EMPTY";
    }

    private Object readResolve() {
        return value;
    }
}
