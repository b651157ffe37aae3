/*
 * Rewrites a QFilter on an encrypted simple property so that it compares ciphertext. The column is
 * wrapped in to_char and the filter values are passed through the property's converter from
 * FieldEncrypt. The filter's property path is resolved against the root object through QContext.
 * Filters on expressions, on unknown objects or on properties that are not encrypted are returned
 * unchanged. The filter is changed in place and the same instance is returned.
 */
package kd.bos.orm.query.multi;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.QueryMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

/**
 * 过滤器解密转换函数
 */
public class QFilterDecryptTransFunction implements Function<QFilter, QFilter> {

    private String rootObjName;
    private QContext ctx;

    public QFilterDecryptTransFunction(String rootObjName, QContext ctx) {
        this.ctx = ctx;
        this.rootObjName = rootObjName;
    }

    @Override
    public QFilter apply(QFilter filter) {
        if (!filter.isExpressValue()) {
            String p = filter.getProperty();
            String obj;
            // The object part is joined to the root. Example: "customer.number" on root "bd_x"
            // looks up "bd_x.customer" and the property "number"; a path with no dot uses the root
            // itself.
            int dot = p.lastIndexOf('.');
            if (dot == -1) {
                obj = rootObjName;
            } else {
                obj = rootObjName + '.' + p.substring(0, dot);
                p = p.substring(dot + 1);
            }
            EntityItem ei = ctx.getEntityItem(obj);
            if (ei == null) {
                return filter;
            }
            @SuppressWarnings("unchecked")
            IDataEntityProperty dp = (IDataEntityProperty)ei.entityType.getProperties().get(p);
            if (dp instanceof ISimpleProperty) {
                if (((ISimpleProperty)dp).isEncrypt()) {
                    String cp = filter.getCP();
                    QueryMeta.Converter cc = FieldEncrypt.get((ISimpleProperty)dp);
                    // This check runs before the operator branches, so an encrypted date or
                    // timestamp column fails even for "in"; only =, != and <> pass.
                    if (isDateProp((ISimpleProperty)dp) && !("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                        throw new ORMArgInvalidException(BosErrorCode.filterSqlBuilder.getMessage(), BosRes.get("bos-ormengine", "QFilterDecryptTransFunction_0", "加密日期类型字段仅支持 等于/不等于 匹配", new Object[0]));
                    }

                    // The property is read again from the filter, so to_char wraps the full path,
                    // not the stripped name.
                    if (cp.equals("=") || "<>".equals(cp) || "!=".equals(cp)) {
                        filter.__setProperty("to_char(" + filter.getProperty() + ")");
                        Object value = cc.convert(filter.getValue());
                        filter.__setValue(value);
                    } else {
                        // Other operators on encrypted non-date columns, such as like or >, fall
                        // through with no conversion.
                        if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {

                            Object values = filter.getValue();
                            List<Object> valueList = new ArrayList<Object>();
                            // The value may be an object array, any Iterable or a single value.
                            // Each form is converted element by element into one list that
                            // replaces the original value.
                            if (values.getClass().isArray()) {
                                Object[] valueArray = (Object[])values;
                                for (Object value : valueArray) {
                                    valueList.add(cc.convert(value));
                                }
                            } else if (values instanceof Iterable) {
                                Iterable iterableValue = (Iterable)values;
                                for (Iterator iterator = iterableValue.iterator(); iterator.hasNext();) {
                                    Object value = iterator.next();
                                    valueList.add(cc.convert(value));
                                }
                            } else {
                                valueList.add(cc.convert(values));
                            }
                            filter.__setProperty("to_char(" + filter.getProperty() + ")");
                            filter.__setValue(valueList);
                        }
                    }
                }
            }
        }
        return filter;
    }

    /**判断是否是日期类型的属性
     * @param dp
     * @return
     */
    private boolean isDateProp(ISimpleProperty dp) {
        // Only the JDBC DATE and TIMESTAMP types count as dates; TIME and the timezone variants do
        // not.
        if(dp.getDbType()== Types.DATE  || dp.getDbType() == Types.TIMESTAMP){
            return true;
        }
        return false;
    }
}
