/*
 * Rewrites an equality QFilter on a privacy property so the database compares values in their
 * stored form. The column is wrapped in to_char(...) and the compared value is passed through the
 * converter that FieldEncrypt supplies for that property. Filters are changed in place, and the
 * same instance is returned, so the class fits any Function<QFilter, QFilter> chain.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.QueryMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

/**
 * 隐私类型字段处理。1.找到隐私属性字段 2.隐私字段只支持=操作
 */
public class QFilterPrivacyPropTransFunction implements Function<QFilter, QFilter> {

    /**
     * rootObjName is the prefix joined to the filter's property path to form the object name
     * looked up in ctx.
     */
    private String rootObjName;
    private QContext ctx;

    public QFilterPrivacyPropTransFunction(String rootObjName, QContext ctx) {
        this.ctx = ctx;
        this.rootObjName = rootObjName;
    }

    @Override
    public QFilter apply(QFilter filter) {
        // 进入转换条件为: 非值表达式和操作符为=
        if (filter.isExpressValue() || !filter.getCP().equals("=")) {
            // Expression values and every operator other than "=" pass through unchanged, so only
            // "=" filters go further.
            return filter;
        }
        // 1.支持的类型
        String p = filter.getProperty();
        int dot = p.lastIndexOf('.');
        String obj;
        if (dot == -1) {
            obj = rootObjName;
        }
        else {
            // For a property "a.b.c" with root "bill", the owning object looked up is "bill.a.b"
            // and the property name is "c".
            obj = rootObjName + '.' + p.substring(0, dot);
            p = p.substring(dot + 1);
        }
        // If the object is unknown to the context, or the property is not a privacy property, the
        // filter is returned untouched.
        EntityItem ei = ctx.getEntityItem(obj);
        if (ei != null) {
            IDataEntityProperty dp = ei.entityType.getProperties().get(p);
            if (dp instanceof IPrivacyProperty) {
                if ("=".equals(filter.getCP()) || "!=".equals(filter.getCP()) || "<>".equals(filter.getCP())) {
                    // 2.处理属性
                    filter.__setProperty("to_char(" + filter.getProperty() + ")");
                    // 3.处理值
                    QueryMeta.Converter cc = FieldEncrypt.getPrivacyConverter((IPrivacyProperty) dp);
                    // The original value is converted before it is stored back, so the generated
                    // SQL compares against the converted form.
                    Object value = cc.convert(filter.getValue());
                    filter.__setValue(value);
                } else {
                    throw new ORMArgInvalidException(BosErrorCode.filterSqlBuilder.getMessage(),
                        BosRes.get("bos-ormengine", "QFilterPrivacyPropTransFunction_0", "隐私类型字段仅支持精准匹配"));
                }
            }
        }
        return filter;
    }
}
