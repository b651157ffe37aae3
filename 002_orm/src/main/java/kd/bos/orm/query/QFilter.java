/*
 * Models a query condition as a tree: one comparison (property, operator, value) plus an ordered
 * list of nested filters, each joined to it by AND or OR. Static factories build common shapes
 * such as joins, exists subqueries, empty-value checks, like and full-text conditions. The
 * instance methods and/or append nests to the receiver and return it. toQParameter walks the tree
 * against a QContext, resolving property paths into select fields and emitting SQL text with '?'
 * placeholders plus an ordered parameter list; it caches the parsed fields in transient state that
 * the __getParsed* getters read. The same tree is rendered as readable text by toString, and as a
 * JSON list by QFilterSerializer, which Java serialization also goes through in
 * writeObject/readObject.
 */
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.exception.KDExceptionKit;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.bos.orm.util.StringUtils;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * The conditions of queries
 *
 */
@SdkPublic
public class QFilter implements QCP, Serializable {

    private static final long serialVersionUID = -7194347055529047190L;

    /**
     * Definition of Filters Nested
     *
     */
    @SdkPublic
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = -4247197451967531145L;

        private static final String AND = "AND";

        private static final String OR = "OR";

        /**
         * Logical connector to the parent, AND or OR; isAnd compares against AND, so any other
         * value is handled as OR.
         */
        String op;

        /**
         * The nested filter; its own nests travel with it, so the whole subtree is combined with
         * the parent as one operand.
         */
        QFilter filter;

        /**
         * The filter whose nests list holds this nest; remove depends on it, and code that takes
         * over a nests list resets it to the new owner.
         */
        QFilter parent;

        /**
         * Used by the deserializer, which fills op, filter and parent itself.
         */
        private QFilterNest() {
        }

        QFilterNest(String op, QFilter filter, QFilter parent) {
            this.op = op;
            this.filter = filter;
            this.parent = parent;
        }

        /**
         * Get Current Filter
         * 
         * @return Filter
         */
        public QFilter getFilter() {
            return filter;
        }

        /**
         * Get the upper filter
         * 
         * @return Filter
         */
        public QFilter getParent() {
            return parent;
        }

        /**
         * Remove the current nested filter
         */
        public void remove() {
            // QFilterNest does not override equals, so this removes this exact nest object from
            // the parent's list; a null parent throws NullPointerException.
            parent.nests.remove(this);
        }

        /**
         * Shielded the current nested filter
         */
        public void maskCurrent() {
            // Turns the nested condition into the neutral element of its connector: 1=1 under AND
            // and 1!=1 under OR, so the parent's result is unchanged. Only these four fields
            // change; the masked filter's own nests and cached parse state are left as they are.
            filter.expressValue = false;
            filter.property = "1";
            filter.value = 1;
            filter.cp = isAnd() ? "=" : "!=";
        }

        @Override
        public String toString() {
            // The filter's toString includes its own nests, so this prints the whole subtree, e.g.
            // "AND a = 1 OR b = 2".
            return op + ' ' + filter;
        }

        /**
         * Whether the nested filter is joined with AND
         * 
         * @return true if AND; false if OR
         */
        public boolean isAnd() {
            return AND.equals(op);
        }

        /**
         * Get the logical operator of the nest
         * 
         * @return "AND" or "OR"
         */
        public String getOp() {
            return op;
        }

    }

    /**
     * Pairs the SQL text of a resolved property with its PropertyField; toString returns the text,
     * so appending an instance to a StringBuilder writes the SQL expression.
     */
    private static class PropertyExpressInfo {

        String express;

        PropertyField field;

        PropertyExpressInfo(String express, PropertyField field) {
            this.express = express;
            this.field = field;
        }

        @Override
        public String toString() {
            return express;
        }
    }

    /**
     * Left side of the comparison: a property path, a raw SQL fragment for joinSQL filters, or
     * "1"/"2" after masking or the full-text rewrite.
     */
    private String property;

    /**
     * Comparison operator, validated by __setCP against isCP; compared case-insensitively during
     * SQL generation.
     */
    private String cp;

    /**
     * Right side: a scalar, an array or collection for in, a QParameter subquery, a QFilterValue
     * for exists, QEmptyValue, a MultiBaseDataFilterValue, or expression text when expressValue is
     * set.
     */
    private Object value;

    /**
     * When true the value is treated as a property expression or SQL rather than a bound
     * parameter, and __setProperty accepts spaces in the property.
     */
    private boolean expressValue;

    /**
     * Only consulted when expressValue is true: false makes the value text go into the SQL
     * verbatim in parentheses instead of being parsed as a property (see sqlExpress).
     */
    private boolean parseExpressValue = true;

    /** 嵌套AND/OR */
    private List<QFilterNest> nests = new LinkedList<>();

    /** joinSQL 过滤条件的路径前缀 */
    private static final String JOINSQL_ENTITYPATH_PREFIX = "_JOINSQL_";

    /**
     * Prefix marking filters built by filterOnMetaJoinProperty; stored as prefix + '.' + path.
     */
    private static final String FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX = "_FILTERONMETAPROPERTY_";

    /** join filter 的路径前缀 */
    private static final String JOINFILTER_ENTITYPATH_PREFIX = "_JOINFILTER_";

    /**
     * Package prefix used by the parameter type check to exempt framework classes from the
     * mismatch error.
     */
    private static final String KD_BOS = "kd.bos.";

    /**
     * Stored as one of the three prefixes plus '.' plus the entity path; the prefix identifies the
     * kind of join filter and getJoinEntityPath strips it.
     */
    private String joinEntityPath;

    /**
     * Selects INNER versus LEFT join in getJoinHint.
     */
    private boolean innerJoin;

    /**
     * When true, _getJoinFilterProperty qualifies the filter's own property with the root object
     * name.
     */
    private boolean joinThisEntity;

    /**
     * Only stored and returned through isExistsFilter/setExistsFilter here.
     */
    private boolean existsFilter;

    // true时使用子查询节点生成exists子句
    private boolean parseExistsValue;

    /**
     * Supplies the subquery SQL and parameters in handleExists when parseExistsValue is true.
     */
    private QueryTreeNode subQueryNode;

    /**
     * When set, its SQL and parameters replace this filter's own comparison; the full-text path
     * also caches its generated parameter here, so later conversions reuse it.
     */
    private transient QParameter selfDefinedQParameter = null;

    /**
     * Set by parsePropertyField during conversion; __getParsedProperty converts on demand while it
     * is null.
     */
    private transient PropertyField parsedProperty;

    /**
     * Set only when an expression value is parsed as a property.
     */
    private transient PropertyField parsedExpressValue;

    /**
     * Fields registered with the context while parsing; reset at the start of each conversion, so
     * it reflects the last toQParameter call only.
     */
    private transient List<PropertyField> parsedPropertyFields;

    /**
     * Once true, privacy handling is skipped on later conversions of this filter.
     */
    private transient boolean isPrivacyQFilter;

    /**
     * like, not-like or full-text hint that controls wildcards and escaping; __setCP clears it, so
     * it must be set after the operator.
     */
    private QFilterHint qFilterHint;

    /**
     * Parses condition text with '?' placeholders; the number of params must equal the
     * placeholders used or the constructor throws.
     */
    public static QFilter of(final String exp, Object... params) {
        return new QFilter(exp, params);
    }

    /**
     * <pre>
     * 基于关联关系的条件（inner join）。
     * 实现类似如下SQL语句的效果
     * SELECT ... FROM A a INNER JOIN B b ON a.property=b.key WHERE (filter)
     * </pre>
     * 
     * @param property 注: 格式与QFilter(property,cp,value）中的property一致。
     * @param joinEntityProperty 同dataEntity doc中的entity property的格式
     * @param filter 注：QFilter中的property不能为多个属性。
     * @return QFilter
     */
    public static QFilter join(String property, String joinEntityProperty, QFilter filter) {
        // expressValue is true, so the right side is resolved as a property of the joined entity
        // rather than bound as a parameter.
        QFilter joinFilter = new QFilter(property, "=", joinEntityProperty, true);
        // The joined entity path is everything before the last dot, e.g. "bd_material.id" gives
        // "bd_material"; a value without a dot makes substring(0, -1) throw.
        String joinEntityPath = joinEntityProperty.substring(0, joinEntityProperty.lastIndexOf('.'));
        joinFilter.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + '.' + joinEntityPath);
        joinFilter.innerJoin = true;
        joinFilter.joinThisEntity = true;
        // Tags the inner filter, and through __setJoinEntityPath its existing nests, as conditions
        // on the joined entity before it is ANDed on.
        if (filter != null)
            filter.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + '.' + joinEntityPath);
        return filter == null ? joinFilter : joinFilter.and(filter);
    }

    /**
     * 基于关联关系的条件。
     * 
     * @param property 注: 格式与QFilter(property,cp,value）中的property一致。
     * @param joinEntityProperty 同dataEntity doc中的entity property的格式
     * @param filter 注：QFilter中的property不能为多个属性。
     * @param joinHint join的方式，LEFT或者INNER
     * @param joinThisEntityInFilter 是否在条件属性前加上主实体名
     * @return QFilter
     */
    public static QFilter join(String property, String joinEntityProperty, QFilter filter, ORMHint.JoinHint joinHint,
        boolean joinThisEntityInFilter) {
        QFilter joinFilter = new QFilter(property, "=", joinEntityProperty, true);
        String joinEntityPath = joinEntityProperty.substring(0, joinEntityProperty.lastIndexOf('.'));
        joinFilter.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + '.' + joinEntityPath);
        // Any hint other than INNER gives a LEFT join.
        joinFilter.innerJoin = joinHint == ORMHint.JoinHint.INNER;
        joinFilter.joinThisEntity = joinThisEntityInFilter;
        if (filter != null) {
            filter.__setJoinEntityPath(JOINFILTER_ENTITYPATH_PREFIX + '.' + joinEntityPath);
        }
        return filter == null ? joinFilter : joinFilter.and(filter);
    }

    /**
     * <pre>
     * 基于关联关系的条件。
     * QFilter.join(property, joinEntityProperty) 等效于
     * QFilter.join(property, joinEntityProperty, null)。
     * </pre>
     * 
     * @param property 注: 格式与QFilter(property,cp,value）中的property一致。
     * @param joinEntityProperty 同dataEntity doc中的entity property的格式
     * @return QFilter
     */
    public static QFilter join(String property, String joinEntityProperty) {
        // Same as the three-argument join with no extra condition: only the join comparison is
        // returned.
        return join(property, joinEntityProperty, null);
    }

    /**
     * 对元表的关联字段进行过滤。
     * @param joinOnEntityPath 关联的实体路径
     * @param joinOnFilter 过滤条件
     * @return QFilter
     */
    public static QFilter filterOnMetaJoinProperty(String joinOnEntityPath, QFilter joinOnFilter) {
        // Mutates and returns the given filter rather than a copy; a null filter throws.
        joinOnFilter.__setJoinEntityPath(
            FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX + '.' + joinOnEntityPath);
        joinOnFilter.innerJoin = true;
        return joinOnFilter;
    }

    /**
     * joinSQL的实现。
     * @param joinEntity 引入的实体
     * @param joinSQL join的SQL语句
     * @param params 参数
     * @return QFilter
     */
    public static QFilter joinSQL(String joinEntity, String joinSQL, Object[] params) {
        // The raw SQL is kept as the property and the parameter array as the value; toString
        // prints only the SQL and conversion skips property resolution for it.
        QFilter filter = new QFilter();
        filter.property = joinSQL;
        filter.cp = "=";
        filter.value = params;
        filter.expressValue = true;
        filter.__setJoinEntityPath(JOINSQL_ENTITYPATH_PREFIX + '.' + joinEntity);
        return filter;
    }

    /**
     * 以 ftlike 比较符构造全文模糊匹配条件。
     * 
     * @param property 属性
     * @param value 值
     * @return QFilter
     */
    @SdkInternal
    public static QFilter contains(String property, String value) {
        // Builds a single-property full-text filter; conversion later rewrites it into the encoded
        // multi-property form.
        return new QFilter(property, "ftlike", value);
    }

    /**
     * 
     * 全文模糊匹配
     * 
     * QMatches的别名。
     * 
     * @param value 要匹配的单值。
     * @param properties 匹配的字段属性名称
     * @return QFilter 全文检索的QFilter。
     */
    public static QFilter ftlike(String value, String... properties) {
        // Wraps the single value in an array and delegates to QMatches.
        return QMatches.ftlike(new String[] {value}, properties);
    }

    /**
     * 全文模糊匹配
     * 
     * QMatches的别名
     * 
     * @param leftMatch 是否进行前缀模糊匹配。
     * @param value 要匹配的单值。
     * @param properties 匹配的字段属性名称
     * @return QFilter
     */
    @SdkInternal
    public static QFilter ftlike(boolean leftMatch, String value, String... properties) {
        return QMatches.ftlike(new String[] {value}, leftMatch, properties);
    }

    /**
     * 全文模糊匹配
     * 
     * QMatches的别名。
     * 
     * @param values 要匹配的多值，只要满足随一个匹配就行。
     * @param properties 匹配字段属性名称
     * @return QFilter
     */
    public static QFilter ftlike(String[] values, String... properties) {
        return QMatches.ftlike(values, properties);
    }

    /**
     * 全文模糊匹配。
     * 
     * QMatches的别名。
     * 
     * @param leftMatch 是否进行前缀模糊匹配。
     * @param values 要匹配的多值，只要满足随一个匹配就行。
     * @param properties 匹配字段属性名称
     * @return QFilter
     */
    @SdkInternal
    public static QFilter ftlike(boolean leftMatch, String[] values, String... properties) {
        return QMatches.ftlike(values, leftMatch, properties);
    }

    /**
     * 全文模糊匹配
     * 
     * QMatches的别名。
     * 
     * @param value 要匹配的值
     * @param properties 匹配字段属性名称。
     * @return QFilter 全文检索的QFilter。
     */
    public static QFilter ftlikeMultiValue(String value, String... properties) {
        return QMatches.ftlikeMultiValue(new String[] {value}, properties);
    }

    /**
     * 
     * 全文模糊匹配。
     * 
     * QMatches的别名。
     * 
     * @param values 要匹配的多个值
     * @param properties 匹配字段属性名称。
     * @return QFilter 全文检索的QFilter。
     */
    public static QFilter ftlikeMultiValue(String[] values, String... properties) {
        return QMatches.ftlikeMultiValue(values, properties);
    }

    /**
     * 全文模糊匹配，同 ftlike。
     * 
     * @param value 要匹配的单值
     * @param properties 匹配字段属性名称
     * @return QFilter 全文检索的QFilter。
     */
    @Deprecated
    @SdkInternal
    public static QFilter match(String value, String... properties) {
        return QMatches.ftlike(new String[] {value}, properties);
    }

    /**
     * 全文模糊匹配多个值，同 ftlike。
     * 
     * @param values 要匹配的多值，只要满足随一个匹配就行。
     * @param properties 匹配字段属性名称
     * @return QFilter 全文检索的QFilter。
     */
    @Deprecated
    @SdkInternal
    public static QFilter match(String[] values, String... properties) {
        return QMatches.ftlike(values, properties);
    }

    /**
     * 全文模糊匹配，同 ftlikeMultiValue。
     * 
     * @param value 要匹配的值
     * @param properties 匹配字段属性名称。
     * @return QFilter 全文检索的QFilter。
     */
    @Deprecated
    @SdkInternal
    public static QFilter matchMultiValue(String value, String... properties) {
        return QMatches.ftlikeMultiValue(new String[] {value}, properties);
    }

    /**
     * 全文模糊匹配多个值，同 ftlikeMultiValue。
     * 
     * @param values 要匹配的多个值
     * @param properties 匹配字段属性名称。
     * @return QFilter
     */
    @Deprecated
    @SdkInternal
    public static QFilter matchMultiValue(String[] values, String... properties) {
        return QMatches.ftlikeMultiValue(values, properties);
    }

    /**
     * <pre>
     * property like value（值经 QMatches.appendWildcard 处理）
     * @param property 属性
     * @param value 值
     * </pre>
     */
    public static QFilter like(String property, String value) {
        // The wildcards come from QMatches.appendWildcard; conversion then escapes special
        // characters and appends the escape clause because the operator is like.
        return new QFilter(property, "like", QMatches.appendWildcard(value));
    }

    /**
     * <pre>
     * property like value（值经 QMatches.appendWildcard 处理）
     * @param property 属性
     * @param value 值
     * </pre>
     */
    @SdkInternal
    public static QFilter likeUnEscape(String property, String value) {
        // Same body as like, so the result is identical.
        return new QFilter(property, "like", QMatches.appendWildcard(value));
    }

    /**
     * <pre>
     * property not like value（值经 QMatches.appendWildcard 处理）
     *  @param property 属性
     *  @param value 值
     * </pre>
     */
    public static QFilter notLike(String property, String value) {
        return new QFilter(property, "not like", QMatches.appendWildcard(value));
    }

    /**
     * <pre>
     * property not like value（值经 QMatches.appendWildcard 处理）
     *  @param property 属性
     *  @param value 值
     * </pre>
     */
    @SdkInternal
    public static QFilter notLikeUnEscape(String property, String value) {
        return new QFilter(property, "not like", QMatches.appendWildcard(value));
    }

    /**
     * 属性为空，或其任一上级引用为空
     * 
     * @param property 属性名称
     */
    public static QFilter emptyOrNotExists(String property) {
        // Adds one "= empty" check per ancestor prefix. For "a.b.c": a.b.c = empty OR a = empty OR
        // a.b = empty; a property without a dot yields only its own check.
        QFilter filter = QFilter.notExists(property);
        int currentDot = property.indexOf(".");
        while (currentDot != -1) {
            String subProperty = property.substring(0, currentDot);
            filter.or(QFilter.notExists(subProperty));
            currentDot = property.indexOf(".", currentDot + 1);
        }
        return filter;
    }

    /**
     * 创建 "!=" 的查询条件，并或上各上级引用为空的条件。值为空串时，返回属性及各上级引用均非空的条件。
     * 
     * @param property field name of entity.
     * @param value Search value， may be empty string.
     * @return QFilter
     */
    public static QFilter notEqualsContainsEmpty(final String property, final String value) {
        // For value "x" and property "a.b" the result is a.b != 'x' OR a = empty. An empty value
        // instead yields a.b != empty AND a != empty.
        if (StringUtils.isEmpty(value)) {
            return QFilter.emptyCondition(property);
        } else {
            final QFilter filter = new QFilter(property, "!=", value);
            QFilter.orEmptyCondition(property, filter);
            return filter;
        }
    }

    /**
     * 创建"not like" 的查询条件，并或上各上级引用为空的条件。值为空串时，返回属性及各上级引用均非空的条件。
     * 
     * @param property field name of entity.
     * @param value Search value， may be empty string.
     * @return QFilter
     */
    public static QFilter notLikeContainsEmpty(final String property, final String value) {
        if (StringUtils.isEmpty(value)) {
            return QFilter.emptyCondition(property);
        } else {
            final QFilter filter = QFilter.notLike(property, value);
            QFilter.orEmptyCondition(property, filter);
            return filter;
        }
    }

    /**
     * 创建"not in" 的查询条件，并或上各上级引用为空的条件。
     * 
     * @param property field name of entity.
     * @param value Search value
     * @return QFilter
     */
    public static QFilter notInContainsEmpty(final String property, final Object value) {
        // No empty-value shortcut here; a null or empty collection is handled later by the in
        // branch of conversion.
        final QFilter filter = new QFilter(property, "not in", value);
        QFilter.orEmptyCondition(property, filter);
        return filter;
    }

    /**
     * Builds "property and every ancestor are not empty": "a.b" gives a.b != empty AND a != empty.
     */
    private static QFilter emptyCondition(final String property) {
        QFilter filter = QFilter.exists(property);
        int currentDot = property.indexOf(".");
        while (currentDot != -1) {
            final String subProperty = property.substring(0, currentDot);
            filter.and(QFilter.exists(subProperty));
            currentDot = property.indexOf(".", currentDot + 1);
        }
        return filter;
    }

    /**
     * Mutates the given filter, appending one OR nest per ancestor prefix; a property without a
     * dot adds nothing.
     */
    private static void orEmptyCondition(final String property, final QFilter filter) {
        int currentDot = property.indexOf(".");
        while (currentDot != -1) {
            final String subProperty = property.substring(0, currentDot);
            filter.or(QFilter.notExists(subProperty));
            currentDot = property.indexOf(".", currentDot + 1);
        }
    }

    /**
     * 参考指定类型的PK不为EMPTY_ID的记录
     * @param refEntityPKProperty
     * @return QFilter
     */
    public static QFilter exists(String refEntityPKProperty) {
        // Compared with QEmptyValue, which conversion renders by property type: an entry primary
        // key becomes is not null, other types go through getQEmptyValueSql.
        return new QFilter(refEntityPKProperty, "!=", QEmptyValue.value);
    }

    /**
     * 参考指定类型的PK为EMPTY_ID的记录
     * @param refEntityPKProperty
     * @return QFilter
     */
    public static QFilter notExists(String refEntityPKProperty) {
        return new QFilter(refEntityPKProperty, "=", QEmptyValue.value);
    }

    /**
     * exists 子查询条件
     * 
     * @param fkProperty The property of foreign key
     * @param refObjectFilter The filter of the type of the foreign key pointing
     * @return QFilter
     */
    public static QFilter exists(String fkProperty, QFilter refObjectFilter) {
        // Strips the fk prefix from the sub-filter first so its properties are relative to the
        // referenced entity, then wraps it in QFilterValue for handleExists.
        setProperty(fkProperty, refObjectFilter);
        return new QFilter(fkProperty, "exists", new QFilterValue(refObjectFilter));
    }

    /**
     * @see QFilter#exists(String, QFilter)
     * 
     * @param fkProperty
     * @param refObjectFilter
     * @return QFilter
     */
    public static QFilter notExists(String fkProperty, QFilter refObjectFilter) {
        setProperty(fkProperty, refObjectFilter);
        return new QFilter(fkProperty, "not exists", new QFilterValue(refObjectFilter));
    }

    /**
     * 为NULL的值
     * 
     * @param property field name of entity.
     * @return QFilter
     */
    public static QFilter isNull(String property) {
        // The value is null, so transferNull leaves the operator as given.
        return new QFilter(property, "is null", null);
    }

    /**
     * 不为NULL的值
     * 
     * @param property field name of entity.
     * @return QFilter
     */
    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /**
     * 直接传递SQL片段值进行比较.
     * @param property The field name of entity or SQL string
     * @param cp Compare operators
     * @param sql Select SQL FieldName or SQL Expression
     * @return QFilter
     */
    @SdkInternal
    public static QFilter sqlExpress(String property, String cp, String sql) {
        // Disables expression parsing so the SQL text is emitted as-is inside parentheses after
        // the operator.
        QFilter q = new QFilter(property, cp, sql, true);
        q.parseExpressValue = false;
        return q;
    }

    /**
     * 实例化QFilter
     * 
     * 同QFilter.of()
     * 
     * @param exp
     * @param params
     */
    @Deprecated
    @SdkInternal
    public static QFilter parse(String exp, Object... params) {
        return of(exp, params);
    }

    /**
     * 同QFilter.and()
     * 
     * @param f1 QFilter
     * @param f2 QFilter
     * @return QFilter
     */
    @Deprecated
    @SdkInternal
    public static QFilter and(QFilter f1, QFilter f2) {
        // f1 is mutated and returned; a null f1 throws NullPointerException.
        return f1.and(f2);
    }

    /**
     * 同QFilter.or()
     * 
     * @param f1 QFilter
     * @param f2 QFilter
     * @return QFilter
     */
    @Deprecated
    @SdkInternal
    public static QFilter or(QFilter f1, QFilter f2) {
        return f1.or(f2);
    }

    private QFilter() {
    }

    /**
     * Parses the expression into a temporary root filter, then adopts its fields. Null params
     * counts as zero, and a count different from the placeholders used throws
     * IllegalArgumentException, e.g. "a = ? and b = ?" with one parameter.
     */
    private QFilter(final String exp, Object[] params) {
        WhereQFilters wf = WhereQFilters.parseFrom(exp);
        final QFilter root = wf.createQFilter(params);
        int pcount = params == null ? 0 : params.length;
        if (pcount != wf.usedParamCount()) {
            throw new IllegalArgumentException(
                BosRes.get("bos-ormengine", "QFilter_0", "参数个数不匹配:{0}", new Object[] {exp}));
        }
        this.property = root.property;
        this.cp = root.cp;
        this.value = root.value;
        this.expressValue = root.expressValue;
        this.nests = root.nests;
        // The root is discarded, so each adopted nest is repointed to this filter to keep remove
        // working.
        for (QFilterNest nest : nests) {
            nest.parent = this;
        }
    }

    /**
     * <pre>
     * QFilter(property, cp, value, false)
     * eg. usercode, like, abc%
     * </pre>
     * 
     * @param property
     * @param cp {"=","!=","like","not like","<",">","<=",">="}
     * @param value
     */
    public QFilter(final String property, final String cp, final Object value) {
        // expressValue false: the value is bound as a parameter and the property may not contain
        // spaces.
        this(property, cp, value, false);
    }

    /**
     * QFilter(property, cp, value, false)
     * eg. usercode, like, abc%
     * @param property
     * @param cp {"=","!=","like","not like","<",">","<=",">="}
     * @param value
     * @param qFilterHint like,not like, 是否加通配符
     * 
     */
    public QFilter(final String property, final String cp, final Object value, final QFilterHint qFilterHint) {
        // The base constructor's __setCP clears the hint, so checkQFilter and handleNotContains
        // run afterwards; a hint that does not fit the operator throws.
        this(property, cp, value, false);
        checkQFilter(qFilterHint);
        handleNotContains(property, value, qFilterHint);
    }

    /**
     * QFilter(property, cp, value, expressValue)
     * @param property 属性或表达式
     * @param cp {"=","!=","like","not like","<",">","<=",">="}
     * @param value
     * @param expressValue 为true时，value作为表达式处理
     */
    @SdkInternal
    public QFilter(final String property, final String cp, final Object value, final boolean expressValue) {
        // Order matters: the property and operator are validated first, then transferNull may
        // switch "=" or "!=" with a null value to is null/is not null, and transferMultiBaseData
        // may replace a multibasedata[...] string and switch the operator to in/not in.
        this.__setProperty(property);
        this.__setCP(cp);
        this.value = value;
        this.expressValue = expressValue;
        transferNull(cp, value);
        transferMultiBaseData(value);
    }

    /**
     * <pre>
     * q1.or(q2) :=: (q1 OR q2)
     * OR造就嵌套，嵌套后，AND以后继Filter都将继承前序Filter的嵌套.
     * </pre>
     * 
     * @param p 支持OR嵌套
     * @return left QFilter
     */
    public QFilter or(final QFilter p) {
        // Appends to this filter and returns it, so a.or(b).and(c) stores nests [OR b, AND c] on
        // a, evaluated left to right as (a OR b) AND c.
        return addNest(p, QFilterNest.OR);
    }

    /**
     * Logic OR Operate, Equal q1.or(new QFilter(...))
     * 
     * @param property
     * @param cp
     * @param value
     * @return left QFilter
     */
    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * <pre>
     * q1.and(q2) :=: (q1 AND q2)
     * OR造就嵌套，嵌套后，AND以后继Filter都将继承前序Filter的嵌套.
     * </pre>
     * 
     * @param p 支持OR嵌套
     * @return left QFilter
     */
    public QFilter and(final QFilter p) {
        return addNest(p, QFilterNest.AND);
    }

    /**
     * A null p is ignored. OR is rejected between filters whose join paths differ, since a join
     * condition cannot be ORed with a main-entity one; AND is always accepted. The nest holds p
     * itself, so later changes to p show through.
     */
    private QFilter addNest(QFilter p, String op) {
        if (p != null) {
            if (QFilterNest.OR.equals(op) && !Objects.equals(p.joinEntityPath, joinEntityPath)) {
                throw new IllegalArgumentException(BosRes.get("bos-ormengine", "QFilter_1",
                    "join filter不可与非join filter进行or关联:{0}", new Object[] {this + " " + op + " " + p}));
            }
            nests.add(new QFilterNest(op, p, this));
        }
        return this;
    }

    @SdkInternal
    public QFilter addFirstNest(QFilter p, String op) {
        if (p != null) {
            if (QFilterNest.OR.equals(op) && !Objects.equals(p.joinEntityPath, joinEntityPath)) {
                throw new IllegalArgumentException(BosRes.get("bos-ormengine", "QFilter_1",
                    "join filter不可与非join filter进行or关联:{0}", new Object[] {this + " " + op + " " + p}));
            }
            ((LinkedList<QFilterNest>)nests).addFirst(new QFilterNest(op, p, this));
        }
        return this;
    }

    /**
     * Logic AND Operate, Equal q1.and(new QFilter(...))
     * @param property
     * @param cp
     * @param value
     * @return left QFilter
     */
    public QFilter and(String property, String cp, Object value) {
        // Convenience form: builds the filter through the three-argument constructor and ANDs it
        // on.
        return and(new QFilter(property, cp, value));
    }

    /**
     * 隐藏该条件，使其变成永真式 1=1。
     */
    public void maskCurrent() {
        // Makes this condition 1=1 and drops join path, cached parse state, exists settings and
        // hint; the nests stay, so they still combine with a true operand.
        this.expressValue = false;
        property = "1";
        value = 1;
        cp = "=";
        selfDefinedQParameter = null;
        parsedProperty = null;
        parsedExpressValue = null;
        parsedPropertyFields = null;
        joinEntityPath = null;
        existsFilter = false;
        parseExistsValue = false;
        subQueryNode = null;
        qFilterHint = null;
    }

    /**
     * 复制条件，包括嵌套条件。
     * 
     * @return 原条件的复制体。
     */
    public QFilter copy() {
        // Deep copy: nested filters are copied recursively, but the value object is shared.
        return __copy(true);
    }

    /**
     * 复制条件。
     * 
     * @param withNest 如为false,将不copy子节点。
     * @return 该条件的一份拷贝
     */
    @SdkInternal
    public QFilter __copy(boolean withNest) {
        // The join path is copied before the nests are rebuilt, so addNest's OR check compares
        // equal paths as in the source.
        QFilter filter = new QFilter();
        filter.property = this.property;
        filter.cp = this.cp;
        filter.value = this.value;
        filter.expressValue = this.expressValue;
        filter.joinEntityPath = this.joinEntityPath;
        filter.innerJoin = this.innerJoin;
        filter.parseExpressValue = this.parseExpressValue;
        filter.joinThisEntity = this.joinThisEntity;
        if (withNest) {
            // and/or return the same filter, so reassigning filter keeps the copy; each nested
            // filter is itself deep-copied.
            for (QFilterNest nest : getNests(false)) {
                if (nest.isAnd()) {
                    filter = filter.and(nest.filter.copy());
                } else {
                    filter = filter.or(nest.filter.copy());
                }
            }
        }
        // transient fields
        filter.selfDefinedQParameter = this.selfDefinedQParameter;
        filter.parsedPropertyFields = this.parsedPropertyFields;
        filter.parsedProperty = this.parsedProperty;
        filter.parsedExpressValue = this.parsedExpressValue;
        filter.existsFilter = this.existsFilter;
        filter.parseExistsValue = this.parseExistsValue;
        filter.subQueryNode = this.subQueryNode;
        filter.isPrivacyQFilter = this.isPrivacyQFilter;
        filter.qFilterHint = this.qFilterHint;
        return filter;
    }

    /**
     * Adopts the decoded filter's nests list and repoints each nest to this, so the object created
     * by deserialization owns the tree.
     */
    private void remoldFromSerializedObject(QFilter f) {
        this.property = f.property;
        this.cp = f.cp;
        this.value = f.value;
        this.expressValue = f.expressValue;
        this.joinEntityPath = f.joinEntityPath;
        this.innerJoin = f.innerJoin;
        this.parseExpressValue = f.parseExpressValue;
        this.nests = f.nests;
        for (QFilterNest nest : f.getNests(false)) {
            nest.parent = this;
        }
        this.selfDefinedQParameter = f.selfDefinedQParameter;
        this.parsedPropertyFields = f.parsedPropertyFields;
        this.parsedProperty = f.parsedProperty;
        this.parsedExpressValue = f.parsedExpressValue;
        this.qFilterHint = f.qFilterHint;
    }

    /**
     * 重组嵌套条件：AND 嵌套拆分为独立条件，遇到 OR 时将之前的条件合并后与之 OR。
     * 
     * @return 嵌套条件被拆分后的集合
     */
    public QFilter[] recombine() {
        // Splits a tree into independent filters to be ANDed. Trace A with nests [AND B, OR C, AND
        // D]: list [[A']], then [[A'],[B]], then OR folds everything into A' AND B OR C, then
        // [[...],[D]], giving [A'(AND B OR C), D].
        List<QFilter[]> list = new ArrayList<>(1 + nests.size());
        list.add(new QFilter[] {this.__copy(false)});
        for (int i = 0; i < nests.size(); i++) {
            QFilterNest nest = nests.get(i);
            if (nest.isAnd()) {
                list.add(nest.filter.recombine());
            } else {
                QFilter before = null;
                // Folds all earlier parts into the first one by appending AND nests to it; the
                // first is a copy of this or an element of a recursive result.
                for (QFilter[] befores : list) {
                    for (QFilter each : befores) {
                        if (before == null)
                            before = each;
                        else
                            before.and(each);
                    }
                }
                list.clear();
                if (before != null)
                    list.add(new QFilter[] {before.or(nest.filter)});
            }
        }
        // A single entry means no top-level AND split happened; its array is returned as is.
        if (list.size() == 1)
            return list.get(0);
        List<QFilter> ret = new ArrayList<>(list.size() + 1);
        for (QFilter[] fs : list) {
            for (QFilter f : fs) {
                ret.add(f);
            }
        }
        return ret.toArray(new QFilter[ret.size()]);
    }

    /**
     * 
     * 获取嵌套结构
     * 
     * @param recursive true 进行深层嵌套；
     * @return List<QFilterNest>
     */
    @SdkInternal
    public List<QFilterNest> getNests(boolean recursive) {
        // Always returns a new list, so editing it does not touch this filter's nests; the nest
        // objects are shared. The recursive form lists nests depth-first, each followed by its
        // descendants.
        if (recursive) {
            List<QFilterNest> ret = new LinkedList<>();
            for (QFilterNest nest : nests) {
                ret.add(nest);
                ret.addAll(nest.getFilter().getNests(true));
            }
            return ret;
        }
        return new LinkedList<>(nests);
    }

    /**
     * 设置条件属性
     * 
     * @param property
     */
    @Deprecated
    @SdkInternal
    public void setProperty(String property) {
        __setProperty(property);
    }

    @SdkInternal
    public final void __setProperty(String property) {
        // Null becomes "" and is rejected; spaces are rejected unless expressValue is set, since a
        // plain property is a single path.
        this.property = property == null ? "" : property.trim();
        if (this.property.length() == 0) {
            throw new IllegalArgumentException(
                BosRes.get("bos-ormengine", "QFilter_2", "条件属性不能为空。 ", new Object[] {null}));
        }
        if (!expressValue && this.property.indexOf(' ') != -1) {
            throw new IllegalArgumentException(
                BosRes.get("bos-ormengine", "QFilter_3", "条件属性不正确:{0}", new Object[] {this.property}));
        }
    }

    @SdkInternal
    public void __setValue(Object value) {
        this.value = value;
    }

    /**
     * 获取条件属性
     * 
     * @return String
     */
    @SdkInternal
    public String getProperty() {
        return property;
    }

    /**
     * 获取条件属性,该只用于多属性的全文检索。
     * 
     * @return String[]
     */
    @SdkInternal
    public String[] getProperties() {
        // For a multi-property full-text filter the value starts with a comma-separated property
        // list before '#': "name,number#abc" gives ["name","number"].
        if (("ftlike".equalsIgnoreCase(cp) || "match".equalsIgnoreCase(cp))
            && QMatches._isMatchSolt(property)) {
            String filterValue = String.valueOf(value);
            int splitIndex = filterValue.indexOf("#");
            return filterValue.substring(0, splitIndex).split(",");
        } else {
            return new String[] {property};
        }
    }

    /**
     * Get filter value
     * 
     * @return Object
     */
    public Object getValue() {
        // With a like or not-like hint the stored value gains wildcards here without escaping; a
        // full-text hint is applied only when it asks for a right wildcard alone. Any other case
        // returns the raw value.
        if (qFilterHint != null) {
            if (qFilterHint instanceof LikeHint) {
                LikeHint likeHint = ((LikeHint)qFilterHint);
                return getValue(likeHint.isAppendLeftPercent(), likeHint.isAppendRightPercent(), false);
            } else if (qFilterHint instanceof NotLikeHint) {
                NotLikeHint notLikeHint = ((NotLikeHint)qFilterHint);
                return getValue(notLikeHint.isAppendLeftPercent(), notLikeHint.isAppendRightPercent(), false);
            } else if (qFilterHint instanceof FTLikeHint) {
                // 仅处理只追加右侧通配符的场景
                FTLikeHint ftLikeHint = ((FTLikeHint)qFilterHint);
                if (!ftLikeHint.isAppendLeftPercent() && ftLikeHint.isAppendRightPercent()) {
                    StringBuilder builder = new StringBuilder();
                    // In the encoded form only the part after '#' gets wildcards; the "props#"
                    // prefix is copied unchanged.
                    if (QMatches._isMatchSolt(property)) {
                        String realValue = (String)value;
                        int splitIndex = realValue.indexOf("#");
                        String properties = realValue.substring(0, splitIndex);
                        builder.append(properties).append("#");
                        getFtlikeValue(ftLikeHint, realValue.substring(splitIndex + 1), builder);
                    } else {
                        getFtlikeValue(ftLikeHint, value, builder);
                    }
                    return builder.toString();
                }
            }
        }
        return value;
    }

    /**
     * 处理ftlike拼上通配符
     * @param ftLikeHint
     * @param value
     * @param builder
     */
    private void getFtlikeValue(FTLikeHint ftLikeHint, Object value, StringBuilder builder) {
        // Values are separated by the backspace character (the Java escape \b, not a regex word
        // boundary). With start-with matching "ab\bcd" becomes "ab%\bcd%"; otherwise "%ab%\b%cd%".
        String[] values = String.valueOf(value).split("\b");
        for (int i = 0; i < values.length; i++) {
            if (ORMUtil.isFtlikeStartWith(ftLikeHint)) {
                builder.append(values[i]).append("%");
            } else {
                builder.append("%").append(values[i]).append("%");
            }
            if (i < values.length - 1) {
                builder.append("\b");
            }
        }
    }

    /**
     * Non-string values are returned unchanged. Escaping runs before the wildcards are added, so
     * the added % are never escaped: "ab" with both flags gives "%ab%".
     */
    public Object getValue(boolean addLeftPercnt, boolean addRightPercent, boolean escape) {
        if (!(value instanceof String))
            return value;
        String newValue = (String)value;
        if (escape) {
            newValue = ORMUtil.escapeChars(newValue, null);
        }
        if (addLeftPercnt) {
            newValue = '%' + newValue;
        }
        if (addRightPercent) {
            newValue = newValue + '%';
        }
        return newValue;
    }

    /**
     * The stored value, ignoring any hint.
     */
    public Object getOriginValue() {
        return value;
    }

    /**
     * 是否为表达式值
     * 
     * @return
     */
    public boolean isExpressValue() {
        return expressValue;
    }

    /**
     * 设置比较运算符
     * 
     * @param cp
     */
    @SdkInternal
    public final void __setCP(String cp) {
        // A null operator becomes "" and fails isCP. The hint is cleared because it is only valid
        // for the operator it was checked against.
        this.cp = cp == null ? "" : cp.trim();
        if (!isCP(this.cp)) {
            throw new RuntimeException(
                BosRes.get("bos-ormengine", "QFilter_4", "条件比较符不正确:{0}", new Object[] {cp}));
        }
        qFilterHint = null;
    }

    /**
     * 获取比较运算符
     * 
     * @return
     */
    public String getCP() {
        return cp;
    }

    /**
     * 获取join实体路径（去掉前缀）
     * 
     * @return String
     */
    @SdkInternal
    public String getJoinEntityPath() {
        // Strips the prefix and its dot: "_JOINFILTER_.bd_material" gives "bd_material"; a path
        // set through setJoinEntityPath without a prefix is returned unchanged.
        if (joinEntityPath == null)
            return null;
        else if (isJoinSQLFilter())
            return joinEntityPath.substring(JOINSQL_ENTITYPATH_PREFIX.length() + 1);
        else if (isOnMetaJoinPropertyFilter()) {
            return joinEntityPath.substring(FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX.length() + 1);
        } else if (joinEntityPath.startsWith(JOINFILTER_ENTITYPATH_PREFIX)) {
            return joinEntityPath.substring(JOINFILTER_ENTITYPATH_PREFIX.length() + 1);
        } else {
            return joinEntityPath;
        }
    }

    /**
     * 获取joinhint
     * 
     * @return JoinHint
     */
    @SdkInternal
    public ORMHint.JoinHint getJoinHint() {
        return innerJoin ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.LEFT;
    }

    /**
     * 判断是否是join filter。
     * 
     * @return true， 是 join filter。
     */
    @SdkInternal
    public boolean isJoinFilter() {
        // True for every kind of join filter, including joinSQL and meta-property filters.
        return joinEntityPath != null && joinEntityPath.length() > 0;
    }

    /**
     * 判断是否是join sql filter。
     * 
     * @return true，是Join sql filter
     */
    @SdkInternal
    public boolean isJoinSQLFilter() {
        return joinEntityPath != null && joinEntityPath.startsWith(JOINSQL_ENTITYPATH_PREFIX);
    }

    /**
     * 判断是否是元表的join字段的filter
     * 
     * @return true,是元表的join字段的filter。
     */
    @SdkInternal
    public boolean isOnMetaJoinPropertyFilter() {
        return joinEntityPath != null
            && joinEntityPath.startsWith(FILTER_ON_METAPROPERTY_ENTITYPATH_PREFIX);
    }

    /**
     * Trims and pushes the path down to the current nested filters recursively; nests added later
     * keep their own path.
     */
    private void __setJoinEntityPath(String joinEntityPath) {
        this.joinEntityPath = joinEntityPath == null ? null : joinEntityPath.trim();
        for (QFilterNest nest : nests) {
            nest.filter.__setJoinEntityPath(this.joinEntityPath);
        }
    }

    @Deprecated
    @SdkInternal
    public void setJoinEntityPath(String joinEntityPath) {
        __setJoinEntityPath(joinEntityPath);
    }

    @SdkInternal
    public QParameter toQParameter(QContext ctx) {
        // Properties are resolved relative to the root object of the context's main entity.
        String fullObjectName = ctx.getMainEntityItem().getFullObjectName();
        String rootObjName = ORMUtil.getRootObjName(fullObjectName);
        return _toQParameter(ctx, rootObjName);
    }

    private QParameter _toQParameter(QContext ctx, String rootObjName) {
        // Reset per conversion so the collected fields belong to this call only.
        parsedPropertyFields = new ArrayList<>(1);
        PropertyExpressInfo pei = null;
        // A joinSQL property is raw SQL, so it is not resolved and pei stays null.
        if (!isJoinSQLFilter())
            pei = _getPropertyString(ctx, rootObjName, property);
        // ENGLISH locale keeps lower-casing independent of the default locale, e.g. dotted/dotless
        // i rules.
        String lcp = cp.toLowerCase(Locale.ENGLISH);

        List<Object> params = new LinkedList<>();
        StringBuilder s = new StringBuilder(128);
        // Privacy handling may rewrite the property, so it is resolved again when the filter turns
        // out to be a privacy filter.
        if (!isPrivacyQFilter) {
            isPrivacyQFilter = PrivacyDataQuery.handlPrivacyFilterPropery(pei == null ? null : pei.field, this, ctx, rootObjName);
            if (isPrivacyQFilter && !isJoinSQLFilter()) {
                // 重新解析
                parsedPropertyFields = new ArrayList<>(1);
                pei = _getPropertyString(ctx, rootObjName, property);
            }
        }
        // A preset parameter replaces this filter's own comparison; its context is set before
        // getSql is read.
        if (selfDefinedQParameter != null) {
            selfDefinedQParameter.setQContext(ctx);
            s.append(selfDefinedQParameter.getSql());
            if (selfDefinedQParameter.getParameters() != null)
                params.addAll(Arrays.asList(selfDefinedQParameter.getParameters()));
        } else if (lcp.equals("ftlike") || lcp.equals("match")) {
            // A plain-property full-text filter is rewritten permanently: property and value are
            // encoded into the value and the property becomes "1", which then resolves through the
            // full-text path.
            if (!"2".equals(property) && !"1".equals(property)) {
                value = QMatches._encodeMatch(new QMatches.Match(new String[] {(String)value}, new String[] {property}));
                property = "1";
                parsedPropertyFields = new ArrayList<>(1);
                if (!isJoinSQLFilter())
                    pei = _getPropertyString(ctx, rootObjName, property);
            }
            // The generated parameter is cached in selfDefinedQParameter, so later conversions
            // take the self-defined branch above.
            QParameter matchQP = selfDefinedQParameter == null
                ? (selfDefinedQParameter = QMatches.toQParameter(ctx, rootObjName, pei, this)) : selfDefinedQParameter;

            // A multi-property match is wrapped in parentheses so its inner connectors do not mix
            // with the surrounding nests.
            if (QMatches.isMultiPropertiesMatch(this)) {
                s.append('(').append(matchQP.getSql()).append(')');
            } else {
                s.append(matchQP.getSql());
            }
            if (matchQP.getParameters() != null)
                params.addAll(Arrays.asList(matchQP.getParameters()));
        } else {
            // The right side is an expression: verbatim SQL when parseExpressValue is false, else
            // a resolved column; an unresolvable expression is written as "#" plus the value.
            if (expressValue) {
                s.append(pei);
                s.append(' ').append(cp).append(' ');
                if (!parseExpressValue) {
                    s.append('(').append(value).append(')');
                } else {
                    PropertyField pf = parsePropertyField(ctx, rootObjName, String.valueOf(value), false);
                    if (pf == null) {
                        s.append('#').append(value);
                    } else
                        s.append(pf.toSelectField(false, ctx, true));
                }
            } else if (lcp.equals("in") || lcp.equals("not in")) {
                // A QParameter value is a subquery: its SQL goes in parentheses and its parameters
                // are added in order.
                if (value instanceof QParameter) {
                    s.append(pei);
                    s.append(' ').append(cp).append(' ');
                    s.append('(').append(((QParameter)value).getSql()).append(')');

                    Object[] parameters = ((QParameter)value).getParameters();
                    if (parameters != null) {
                        Collections.addAll(params, parameters);
                    }
                } else {
                    // Duplicates are removed first. Small lists of non-BigDecimal numbers may have
                    // sqlWithParam set when the HugeInConfig settings allow it; getInQParameter
                    // receives that flag.
                    Object[] inParams = QFilterUtil.getWithoutDuplicateInValues(value);
                    if (inParams != null && inParams.length > 0) {
                        int len = inParams.length;
                        String fp = String.valueOf(pei);
                        boolean sqlWithParam = false;
                        if (HugeInConfig.isParamWithSql() && Arrays.stream(inParams).allMatch(p -> p instanceof Number && !(p instanceof BigDecimal))
                            && len <= HugeInConfig.inThreshold()) {
                            sqlWithParam = true;
                        }
                        QParameter inQP = QFilterUtil.getInQParameter(inParams, sqlWithParam);
                        // A single value becomes a plain comparison: in gives "=" and not in gives
                        // "!=".
                        if (len == 1) {
                            String ecp = lcp.equals("in") ? "=" : "!=";
                            s.append(fp).append(ecp).append(inQP.getSql());
                        } else {
                            // Large lists are split into chunks of the threshold size. With 2500
                            // values and threshold 1000: MOD_VALUE 500, round 3, chunks of 1000,
                            // 1000 and 500, joined by OR for in and AND for not in, all in one
                            // pair of parentheses.
                            if (HugeInConfig.isEnableOpt() && HugeInConfig.getOptType() == HugeInConfig.OptType.split_in
                                && len > HugeInConfig.inThreshold()) {
                                int N = len;
                                int SIZE = HugeInConfig.inThreshold();
                                int MOD_VALUE = N % SIZE;
                                int round = N / SIZE + (MOD_VALUE == 0 ? 0 : 1);
                                s.append('(');
                                String and_or = lcp.equals("in") ? " OR " : " AND ";
                                int from = 0;
                                for (int r = 0; r < round; r++) {
                                    if (r > 0)
                                        s.append(and_or);
                                    s.append(fp).append(' ').append(cp).append(' ');
                                    int count = SIZE;
                                    if (r == round - 1 && MOD_VALUE != 0) {
                                        count = MOD_VALUE;
                                    }
                                    if (sqlWithParam) {
                                        Object[] splitParams = Arrays.copyOfRange(inParams, from, from + count);
                                        s.append('(').append(QFilterUtil.multiParamsSQL(splitParams)).append(')');
                                        from += count;
                                    } else {
                                        s.append('(').append(QFilterUtil.multiParamsSQL(count)).append(')');
                                    }
                                }
                                s.append(')');
                            } else {
                                s.append(fp).append(' ').append(cp).append(' ');
                                s.append('(').append(inQP.getSql()).append(')');
                            }
                        }
                        // The parameters come from inQP in their original order, matching the
                        // placeholders of the plain or split form.
                        for (Object value : inQP.getParameters()) {
                            params.add(value);
                        }
                    } else {
                        // An empty or null list: in matches nothing (1!=1) and not in matches
                        // everything (1=1).
                        if (lcp.equals("in"))
                            s.append("1!=1");
                        else
                            s.append("1=1");
                    }
                }
            } else if (lcp.equals("is null")) {
                s.append(pei).append(' ').append("is null");
            } else if (lcp.equals("is not null")) {
                s.append(pei).append(' ').append("is not null");
            } else if (pei == null) {
                // 属性无法解析时，标记并以恒真条件替代
                MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
                s.append("2=2");
            } else if (value instanceof QEmptyValue) {
                IDataEntityProperty type = pei.field.getPropertyItem().getPropertyType();
                boolean isEntryPK =
                    ORMConfiguration.isEntryEntityType(pei.field.getEntityType()) && (pei.field
                        .getEntityType().getPrimaryKey().getName().equalsIgnoreCase(pei.field.getName()));
                if (isEntryPK) {
                    s.append(pei);
                    if ("!=".equals(cp))
                        s.append(" is not null"); // is not empty
                    else
                        s.append(" is null");
                } else {
                    getQEmptyValueSql(type, s, params, pei);
                }
            } else if (value instanceof QFilterValue) {
                handleExists(s, params, ctx);
            } else if (value instanceof QParameter) {
                s.append(pei).append(' ').append(cp).append(' ');
                s.append('(').append(((QParameter)value).getSql()).append(')');
                for (Object v : ((QParameter)value).getParameters()) {
                    params.add(v);
                }
            } else {
                // One placeholder; a MultiBaseDataFilterValue is unwrapped, and a collection
                // inside it adds every element as a parameter.
                s.append(pei).append(' ').append(cp).append(" ?");
                List<Object> paramsValue = new ArrayList<>();
                if (value instanceof MultiBaseDataFilterValue) {
                    Object originValue = ((MultiBaseDataFilterValue)value).getValue();
                    if (originValue instanceof Collection) {
                        paramsValue.addAll((Collection<?>)originValue);
                    } else {
                        paramsValue.add(originValue);
                    }
                } else {
                    paramsValue.add(value);
                }
                IDataEntityType entityType = ctx.getMainEntityItem().entityType;
                // With a fuzzy hint only the first value is used: wildcards and escaping are
                // applied, and the escape clause follows the placeholder.
                if (ORMUtil.isFuzzyQuery(qFilterHint)) {
                    params.add(ORMUtil.transferAndAppendPercent(qFilterHint, String.valueOf(paramsValue.get(0)), entityType));
                    s.append(ORMUtil.addEscapeClause(entityType));
                } else if ("like".equals(lcp) || "ilike".equals(lcp) || "not like".equals(lcp)) {
                    params.add(ORMUtil.escapeSpecialChar(entityType, String.valueOf(paramsValue.get(0))));
                    s.append(ORMUtil.addEscapeClause(entityType));
                } else {
                    params.addAll(paramsValue);
                }
            }
        }
        // Checks that the first non-null parameter fits the property's type: a collection property
        // uses its item type's key type, a complex property its referenced key type. Primitive
        // long, int, boolean, double and float are boxed for comparison.
        if (ORMConfiguration.isQFilterCheckParameterType() && pei != null && pei.field != null && pei.field.getPeropertyType() != null
            && !params.isEmpty()) {
            IDataEntityProperty jp = pei.field.getPeropertyType();
            Class<?> cls;
            if (jp instanceof ICollectionProperty) {
                cls = ((ICollectionProperty)jp).getItemType().getPrimaryKey().getPropertyType();
            } else if (jp instanceof IComplexProperty) {
                cls = ((IComplexProperty)jp).getComplexType().getPrimaryKey().getPropertyType();
            } else {
                cls = jp.getPropertyType();
            }
            if (cls.isPrimitive()) {
                if (cls == long.class)
                    cls = Long.class;
                else if (cls == int.class)
                    cls = Integer.class;
                else if (cls == boolean.class)
                    cls = Boolean.class;
                else if (cls == double.class)
                    cls = Double.class;
                else if (cls == float.class)
                    cls = Float.class;
            }
            Class<?> pcls = null;
            for (Object p : params) {
                if (p != null) {
                    pcls = p.getClass();
                    break;
                }
            }
            boolean isBosParam = pcls == null ? false : pcls.getName().startsWith(KD_BOS);
            isBosParam |= cls.getName().startsWith(KD_BOS);
            // A mismatch is tolerated when either class is a framework class. Otherwise
            // auto-convert turns booleans into "1"/"0" for string columns and converts the rest
            // with ObjectConverter. Without it only number/number and boolean/character/string
            // pairs pass; e.g. an Integer for a Long property passes unconverted.
            if (!(pcls == null || cls.isAssignableFrom(pcls) || isBosParam)) {
                if (ORMConfiguration.isQFilterAutoConvertParameterType()) {
                    List<Object> cparams = new ArrayList<>(params.size());
                    for (Object p : params) {
                        // 布尔值转为 "1"/"0"
                        if (p instanceof Boolean && cls == String.class) {
                            cparams.add((Boolean)p ? "1" : "0");
                            continue;
                        }
                        cparams.add(ObjectConverter.convert(p, cls));
                    }
                    params = cparams;
                } else if (!(isBosParam || (Number.class.isAssignableFrom(pcls) && Number.class.isAssignableFrom(cls))
                    || (pcls == Boolean.class && cls == Character.class) || (pcls == Character.class && cls == Boolean.class)
                    || (pcls == Boolean.class && cls == String.class) || (pcls == String.class && cls == Boolean.class)
                    || (pcls == String.class && cls == Character.class) || (pcls == Character.class && cls == String.class))) {
                    throw new IllegalArgumentException("QFilter value type error: except=" + cls + ", actual=" + pcls);
                }
            }
        }
        // Each nested filter is converted with the same context and root, and its parameters are
        // appended after this one's, so placeholder order follows the SQL text. refParams is
        // needed because params may have been reassigned.
        if (!this.nests.isEmpty()) {
            List<Object> refParams = params;
            resloveNests(s, nest -> {
                s.append(' ').append(nest.op).append(' ');
                QParameter nestQP = nest.filter._toQParameter(ctx, rootObjName);
                s.append(nestQP.getSql().trim());
                for (Object value : nestQP.getParameters()) {
                    refParams.add(value);
                }
                return null;
            });
        }
        // When the property joins to a non-key property, the collected parameters are taken as
        // keys and replaced by the joined property's values looked up through QMatches.
        if (pei != null) {
            IDataEntityProperty jp = pei.field.getPeropertyType();
            if (jp instanceof IJoinProperty) {
                IDataEntityProperty joinProperty = ((IJoinProperty)jp).getJoinProperty();
                // 关联的不是主键时，按主键查出关联属性的值替换参数
                if (joinProperty != joinProperty.getParent().getPrimaryKey()) {
                    Object[] propertyValues =
                        QMatches.queryPropertyValueByPKs(joinProperty.getParent().getName(), joinProperty.getName(), params.toArray(), ctx);
                    params.clear();
                    params.addAll(Arrays.asList(propertyValues));
                }
            }
        }
        // The context is attached so later consumers of the parameter can use it.
        QParameter qp = new QParameter(s.toString(), params.toArray());
        qp.setQContext(ctx);
        return qp;
    }

    /**
     * Adds parentheses so the SQL keeps left-to-right grouping. Own text "a" with [OR b, AND c]
     * becomes "((a OR b) AND c)"; with [AND b, OR c] it becomes "(a AND b OR c)", where SQL
     * precedence gives (a AND b) OR c.
     */
    private void resloveNests(StringBuilder s, Function<QFilterNest, Void> nestFun) {
        boolean withOr = false;
        boolean allOr = true;
        for (QFilterNest nest : nests) {
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            }
        }
        // Any OR means the whole group is wrapped, so an outer AND cannot split it.
        if (withOr) {
            s.insert(0, '(');
        }
        if (allOr) {
            for (QFilterNest nest : nests) {
                nestFun.apply(nest);
            }
        } else {
            boolean preIsAnd = true;
            for (QFilterNest nest : nests) {
                boolean and = nest.isAnd();
                // An AND after an OR closes everything so far in parentheses, making the earlier
                // OR bind first.
                if (!preIsAnd && and) {
                    s.insert(0, '(');
                    s.append(')');
                }
                nestFun.apply(nest);
                preIsAnd = and;
            }
        }
        if (withOr) {
            s.append(')');
        }
    }

    /**
     * Returns null when the property cannot be resolved; callers treat null as unresolvable.
     */
    private PropertyExpressInfo _getPropertyString(QContext ctx, String rootObjName, String property) {
        PropertyField pf = parsePropertyField(ctx, rootObjName, property, true);
        if (pf == null) {
            // 属性无法解析
            MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
            return null;
        }
        return new PropertyExpressInfo(pf.toSelectField(false, ctx, true), pf);
    }

    /**
     * Only the first parsed field is used. It is stored as the parsed property or value,
     * registered with the context along with this filter's join data, and every field it refers to
     * is collected into parsedPropertyFields.
     */
    private PropertyField parsePropertyField(QContext ctx, String rootObjName, String express, boolean property) {
        PropertyField pf = SelectFields.parseFrom(express).createPropertyFields(rootObjName).get(0);
        if (property) {
            parsedProperty = pf;
        } else {
            parsedExpressValue = pf;
        }
        // The join-aware registration is what is returned; the plain registrations below only feed
        // parsedPropertyFields.
        PropertyField ret = ctx.putPerformJoinField(pf, isJoinFilter() ? this : null, _getJoinFilterProperty(rootObjName, property));
        if (pf.getPropertySegExpress() == null) {
            pf = ctx.putPerformJoinField(pf);
            if (pf != null)
                parsedPropertyFields.add(pf);
        } else {
            // 表达式中的各属性逐一加入关联字段
            for (String p : pf.getPropertySegExpress().getFullPropertyNames()) {
                PropertyField epf = new PropertyField(rootObjName + '.' + p);
                epf = ctx.putPerformJoinField(epf);
                if (epf != null)
                    parsedPropertyFields.add(epf);
            }
        }
        return ret;
    }

    /**
     * When resolving the property side, a join filter passes its value (the joined entity
     * property) and others pass "". When resolving the value side it passes this filter's
     * property, qualified with the root name for joinThisEntity join filters.
     */
    private String _getJoinFilterProperty(String rootObjName, boolean property) {
        if (property) {
            return isJoinFilter() ? String.valueOf(value) : "";
        } else {
            return isJoinFilter() && joinThisEntity ? rootObjName + '.' + this.property : this.property;
        }
    }

    @SdkInternal
    public PropertyField __getParsedProperty(QContext ctx) {
        // Triggers a full conversion, with its side effects on this filter, when the property has
        // not been parsed yet.
        if (parsedProperty == null) {
            toQParameter(ctx);
        }
        return parsedProperty;
    }

    @SdkInternal
    public PropertyField __getParsedExpressValue(QContext ctx) {
        // Keyed on parsedProperty, so once the property is parsed this returns parsedExpressValue
        // as is, null when no value was parsed as an expression.
        if (parsedProperty == null) {
            toQParameter(ctx);
        }
        return parsedExpressValue;
    }

    /**
     * 获取解析之后的ParsedPropertyFields
     * 
     * @return 如在toQParameter()之前调用，返回空或者结果可能不对
     */
    @SdkInternal
    public List<PropertyField> __getParsedPropertyFields() {
        // Empty until the first conversion.
        return parsedPropertyFields == null ? Collections.emptyList() : parsedPropertyFields;
    }

    /**
     * 测试评估器.
     * 根据单个QFilter元素的评估结果合并自身以及Nested的结论
     *
     * @param eva 测试评估器
     * @return boolean 经过自身及Nested的AND/OR合并后的测试结果
     */
    public boolean eval(QFilterEvaluator eva) {
        // Folds results left to right without precedence and without short-circuiting: nests [OR
        // b, AND c] on a give (a OR b) AND c, matching the SQL grouping.
        boolean b = eva.eval(this);
        for (QFilterNest nest : getNests(false)) {
            boolean bb = nest.filter.eval(eva);
            if (nest.isAnd())
                b &= bb;
            else
                b |= bb;
        }
        return b;
    }

    /**
     * 原始条件的数组。
     * 
     * @return 仅含当前条件的数组。
     */
    public QFilter[] toArray() {
        // Holds only this filter; its nests stay attached to it.
        return new QFilter[] {this};
    }

    /**
     * 仅输出当前条件（不含嵌套条件）的字符串。
     * 
     * @return 当前条件的String描述。
     */
    @SdkInternal
    public String toCurrentString() {
        return toString(false, QFilterUtil::parametertoString);
    }

    /**
     * 输出条件字符串（含嵌套条件）。
     * 
     * @return 条件的String描述。
     */
    @Override
    public String toString() {
        return toString(true, QFilterUtil::parametertoString);
    }

    /**
     * 使用指定的参数转换函数输出条件字符串。
     */
    @SdkInternal
    public String __toStringWithParamEncode(Function<Object, String> param2StringFnc) {
        return toString(true, param2StringFnc);
    }

    /**
     * A joinSQL filter prints only its SQL. Otherwise contains/not-contains hints print the value
     * as '%v%', start-with 'v%', end-with '%v', and other values go through param2StringFnc;
     * expression values print raw, and in/not in values are parenthesised.
     */
    private String toString(boolean recursive, Function<Object, String> param2StringFnc) {
        StringBuilder s = new StringBuilder(128);
        if (isJoinSQLFilter()) {
            s.append(property);
        } else {
            s.append(property).append(' ').append(cp);

            Object value = this.value;
            if (!expressValue) {
                if (!ORMUtil.isContains(qFilterHint) && !ORMUtil.isNotContains(qFilterHint)) {
                    if (ORMUtil.isStartWith(qFilterHint)) {
                        value = "'" + value + "%'";
                    } else if (ORMUtil.isEndWith(qFilterHint)) {
                        value = "'%" + value + "'";
                    } else {
                        value = param2StringFnc.apply(value);
                    }
                } else {
                    value = "'%" + value + "%'";
                }
            }
            if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
                s.append(" (").append(value).append(')');
            } else {
                s.append(' ').append(value);
            }
        }
        if (recursive && !nests.isEmpty()) {
            // Nested filters are printed with the same parameter formatter and grouped by
            // resloveNests like the SQL.
            resloveNests(s, nest -> {
                s.append(' ').append(nest.op).append(' ').append(nest.getFilter().__toStringWithParamEncode(param2StringFnc));
                return null;
            });
        }
        return s.toString();
    }

    /**
     * 将过滤器链生成经序列化的String。
     * 
     * @return The QFilter serialized string.
     */
    public String toSerializedString() {
        // The string can be read back with fromSerializedString.
        return QFilterSerializer.encodeQFilter(this);
    }

    /**
     * 从serialize 的String上读入QFilter。
     * 
     * @param s 对QFilter序列化的String。
     * @return The QFilter which generated from the serialized string.
     */
    public static QFilter fromSerializedString(String s) {
        return QFilterSerializer.decodeQFilter(s);
    }

    /**
     * QFilter的序列化/反序列化对象。
     */
    private static class QFilterSerializer implements Serializable {

        private static final long serialVersionUID = -7696874631062903504L;

        /**
         * The JSON text is itself encoded as OtherObject: Java-serialized as a String object, then
         * Base64.
         */
        static String encodeQFilter(QFilter filter) {
            String json = JSON.toJSONString(toSerializedList(filter));
            return (String)encodeValue(json, ValueType.OtherObject);
        }

        static QFilter decodeQFilter(String s) {
            s = (String)decodeValue(s, ValueType.OtherObject);
            List<Object> list = JSON.parseObject(s, List.class);
            return parseQFilter(list);
        }

        /**
         * Layout: property, operator index, value type ordinal, encoded value, expressValue,
         * joinEntityPath, innerJoin, parseExpressValue, then an optional hint type and encoded
         * hint, then one list per nest.
         */
        private static List<Object> toSerializedList(QFilter filter) {
            List<Object> s = new ArrayList<>(10);
            s.add(filter.property);
            s.add(getCPValue(filter.cp));
            ValueType type = QFilterSerializer.getValueType(filter.value);
            s.add(type.ordinal());
            s.add(QFilterSerializer.encodeValue(filter.value, type));
            s.add(filter.expressValue ? 1 : 0);

            s.add(filter.joinEntityPath);
            s.add(filter.innerJoin ? 1 : 0);
            s.add(filter.parseExpressValue ? 1 : 0);

            if (filter.qFilterHint != null) {
                ValueType serialType = getValueType(filter.qFilterHint);
                s.add(serialType.ordinal());
                s.add(QFilterSerializer.encodeValue(filter.qFilterHint, serialType));
            }

            for (QFilterNest nest : filter.nests) {
                s.add(toSerializedList(nest));
            }
            return s;
        }

        private static List<Object> toSerializedList(QFilterNest nest) {
            List<Object> s = new ArrayList<>(2);
            // A nest is [1 for AND or 0 for OR, filter list].
            s.add(nest.isAnd() ? 1 : 0);
            s.add(toSerializedList(nest.filter));
            return s;
        }

        /**
         * Several layouts are accepted: a list at index 5 means nests start there. Otherwise an
         * Integer at 8 and a String at 9 mean a hint is present and nests start at 10; an Integer
         * at 7 means nests start at 8, else at 7. A Base64 hint is a String, which tells it apart
         * from a nest list.
         */
        private static QFilter parseQFilter(List<Object> list) {
            QFilter q = new QFilter();
            q.property = (String)list.get(0);
            // The integer casts rely on the JSON parser returning small numbers as Integer.
            q.cp = getCP((Integer)list.get(1));
            ValueType type = ValueType.values()[(Integer)list.get(2)];
            q.value = decodeValue(list.get(3), type);
            q.expressValue = (Integer)list.get(4) == 1;
            int n = list.size();
            if (n > 5) {
                boolean oldVersion = list.get(5) instanceof List;
                // serialization version compatiable...
                if (oldVersion) {
                    for (int i = 5; i < n; i++) {
                        List<Object> nestList = (List<Object>)list.get(i);
                        q.nests.add(parseQFilterNest(q, nestList));
                    }
                } else {
                    q.joinEntityPath = (String)list.get(5);
                    q.innerJoin = ((Integer)list.get(6)).intValue() == 1;
                    // add hint
                    if (n > 9 && list.get(9) instanceof String && list.get(8) instanceof Integer) {
                        q.parseExpressValue = ((Integer)list.get(7)).intValue() == 1;
                        ValueType serialType = ValueType.values()[(Integer)list.get(8)];
                        q.qFilterHint = (QFilterHint)decodeValue(list.get(9), serialType);
                        for (int i = 10; i < n; i++) {
                            List<Object> nestList = (List<Object>)list.get(i);
                            q.nests.add(parseQFilterNest(q, nestList));
                        }
                    } else if (n > 7 && list.get(7) instanceof Integer) {
                        q.parseExpressValue = ((Integer)list.get(7)).intValue() == 1;
                        for (int i = 8; i < n; i++) {
                            List<Object> nestList = (List<Object>)list.get(i);
                            q.nests.add(parseQFilterNest(q, nestList));
                        }
                    } else {
                        for (int i = 7; i < n; i++) {
                            List<Object> nestList = (List<Object>)list.get(i);
                            q.nests.add(parseQFilterNest(q, nestList));
                        }
                    }
                }
            }
            return q;
        }

        private static QFilterNest parseQFilterNest(QFilter parnet, List<Object> list) {
            QFilterNest nest = new QFilterNest();
            nest.parent = parnet;
            nest.op = (Integer)list.get(0) == 1 ? QFilterNest.AND : QFilterNest.OR;
            nest.filter = parseQFilter((List<Object>)list.get(1));
            return nest;
        }

        /**
         * Ordinals are written into the serialized form, so reordering or inserting constants
         * changes how existing strings decode.
         */
        private enum ValueType {
            Null, Character, Boolean, String, Number, DateTime, OtherObject, QEmptyValue
        }

        /**
         * Caches the type per runtime class; Number is tested first, so BigDecimal, Long and the
         * like all map to Number.
         */
        private static Map<Class<?>, ValueType> valeTypeMap = new ConcurrentHashMap<>();

        private static ValueType getValueType(Object value) {
            if (value == null) {
                return ValueType.Null;
            }
            return valeTypeMap.computeIfAbsent(value.getClass(), cls -> {
                if (Number.class.isAssignableFrom(cls)) {
                    return ValueType.Number;
                } else if (String.class.isAssignableFrom(cls)) {
                    return ValueType.String;
                } else if (Boolean.class.isAssignableFrom(cls)) {
                    return ValueType.Boolean;
                } else if (Date.class.isAssignableFrom(cls)) {
                    return ValueType.DateTime;
                } else if (Character.class.isAssignableFrom(cls)) {
                    return ValueType.Character;
                } else if (QEmptyValue.class.isAssignableFrom(cls)) {
                    return ValueType.QEmptyValue;
                } else {
                    return ValueType.OtherObject;
                }
            });
        }

        /**
         * Booleans become 1/0, dates epoch milliseconds (decoded as plain Date), QEmptyValue a 0
         * marker. Other objects are Java-serialized and Base64-encoded; a non-serializable
         * Iterable is first copied into an ArrayList, and any failure is rethrown unchecked. Null,
         * Character, String and Number values pass through to JSON.
         */
        private static Object encodeValue(Object value, ValueType type) {
            switch (type) {
                case Boolean:
                    return ((Boolean)value) ? 1 : 0;
                case DateTime:
                    return ((Date)value).getTime();
                case QEmptyValue:
                    return 0;
                case OtherObject:
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                        ObjectOutputStream os = new ObjectOutputStream(out);
                        if (value instanceof Iterable && !(value instanceof Serializable)) {
                            List<Object> serializableList = new ArrayList<>(4);
                            if (value instanceof Collection) {
                                serializableList.addAll((Collection<?>)value);
                            } else {
                                for (Object item : (Iterable<?>)value) {
                                    serializableList.add(item);
                                }
                            }
                            value = serializableList;
                        }
                        os.writeObject(value);
                        return Base64.getEncoder().encodeToString(out.toByteArray());
                    } catch (Exception e) {
                        throw KDExceptionKit.wrapRuntimeException(e);
                    }
                default:
                    return value;
            }
        }

        /**
         * Mirrors encodeValue; the date goes through toString so either an Integer or a Long from
         * JSON parses.
         */
        private static Object decodeValue(Object value, ValueType type) {
            switch (type) {
                case Boolean:
                    return ((Integer)value) == 1;
                case DateTime:
                    return new Date(Long.parseLong(value.toString()));
                case QEmptyValue:
                    return QEmptyValue.value;
                case OtherObject:
                    try {
                        ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode((String)value));
                        ObjectInputStream is = new ObjectInputStream(in);
                        return is.readObject();
                    } catch (Exception e) {
                        throw KDExceptionKit.wrapRuntimeException(e);
                    }
                default:
                    return value;
            }
        }

        /**
         * Operator index to text; the indices follow the order in which getDeclaredFields returns
         * QCP's String fields.
         */
        private static Map<String, Integer> cpMap = new HashMap<>();

        private static Map<Integer, String> cpAntiMap = new HashMap<>();

        static {
            // Every String field of QCP gets the next index, in the same order for both maps.
            Field[] fs = QCP.class.getDeclaredFields();
            int i = 0;
            try {
                for (Field f : fs) {
                    f.setAccessible(true);
                    if (f.getType() == String.class) {
                        String cp = (String)f.get(null);
                        cpMap.put(cp, i);
                        cpAntiMap.put(i, cp);
                        i++;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The operator is lower-cased before lookup; an unknown operator gives a null entry and
         * intValue throws NullPointerException.
         */
        private static int getCPValue(String cp) {
            return cpMap.get(cp.toLowerCase()).intValue();
        }

        private static String getCP(int cpValue) {
            return cpAntiMap.get(cpValue);
        }
    }

    /**
     * 根据传入的转换函数变换各条件（含嵌套条件），并按原有的AND/OR关系重新组合。
     * 
     * @param singleTransFunc 单个条件的转换函数。
     * @return 转换后的QFilter。
     */
    @SdkInternal
    public QFilter trans(Function<QFilter, QFilter> singleTransFunc) {
        // Children are transformed first and written back into the existing nests. If the function
        // returns this, its nests are cleared and re-added with the transformed children. A
        // different result keeps its own nests and gets the old ones appended, where addNest's OR
        // check may throw on differing join paths.
        for (QFilterNest nest : nests) {
            nest.filter = nest.filter.trans(singleTransFunc);
        }
        QFilter root = singleTransFunc.apply(this);
        List<QFilterNest> oldNests = new ArrayList<>(nests);
        if (root == this) {
            root.nests.clear();
        }
        for (QFilterNest nest : oldNests) {
            if (nest.isAnd())
                root.and(nest.filter);
            else
                root.or(nest.filter);
        }
        return root;
    }

    /**
     * Default fields go first, then a version header, then the serialized string as
     * length-prefixed UTF-8 bytes; writeUTF is only used for the short header because it limits
     * data to 65535 encoded bytes.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        os.defaultWriteObject();
        // add version flag
        boolean withVersion = true;
        os.writeUTF(encodeWriteObjectHeader());
        String s = toSerializedString();
        byte[] bs = s.getBytes("UTF-8");
        os.writeInt(bs.length);
        os.write(bs);
    }

    private static final String WRITE_OBJECT_VERSION = "v1";
    private static final String WRITE_OBJECT_HEADERCONTENT_PREFIX = "=";

    /**
     * "=" plus Base64 of the version text.
     */
    private String encodeWriteObjectHeader() throws UnsupportedEncodingException {
        return WRITE_OBJECT_HEADERCONTENT_PREFIX
            + Base64.getEncoder().encodeToString(WRITE_OBJECT_VERSION.getBytes("UTF-8"));
    }

    /**
     * A Base64 payload uses '=' only as trailing padding, so a leading '=' marks a header; any
     * other string is taken to be the serialized filter itself.
     */
    private boolean isWriteObjectHeader(String headerContent) {
        return headerContent.startsWith(WRITE_OBJECT_HEADERCONTENT_PREFIX);
    }

    private String decodeWriteObjectHeader(String headerContent) throws UnsupportedEncodingException {
        return new String(
            Base64.getDecoder().decode(headerContent.substring(WRITE_OBJECT_HEADERCONTENT_PREFIX.length())), "UTF-8");
    }

    /**
     * The defaultReadObject values are then overwritten by the filter decoded from the string,
     * whose state remoldFromSerializedObject copies into this object.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        String s = is.readUTF();
        String contentSerializedString;
        // compatible with older-version of QFilter
        boolean withVersion = isWriteObjectHeader(s);
        if (withVersion) {
            String curVersion = decodeWriteObjectHeader(s);
            // do nothing
            if (WRITE_OBJECT_VERSION.equals(curVersion)) {
            }
            int len = is.readInt();
            byte[] bs = new byte[len];
            is.readFully(bs);
            contentSerializedString = new String(bs, "UTF-8");
        } else {
            contentSerializedString = s;
        }
        QFilter f = QFilter.fromSerializedString(contentSerializedString);
        remoldFromSerializedObject(f);
    }

    @SdkInternal
    public void __setSelfDefinedQParameter(QParameter selfDefinedQParameter) {
        // Set before conversion for the parameter to replace this filter's own SQL.
        this.selfDefinedQParameter = selfDefinedQParameter;
    }

    @SdkInternal
    public QParameter __getSelfDefinedQParameter() {
        return selfDefinedQParameter;
    }

    /**
     * "=" is mapped to not exists and "!=" to exists, changing cp permanently. With
     * parseExistsValue the subquery node's SQL and parameters are used; otherwise a single
     * placeholder is bound to the wrapped value.
     */
    private void handleExists(StringBuilder s, List<Object> params, QContext ctx) {
        if ("=".equalsIgnoreCase(cp)) {
            cp = "not exists";
        } else if ("!=".equalsIgnoreCase(cp)) {
            cp = "exists";
        }
        // 有子查询节点时使用子查询SQL，否则以参数传值
        if (parseExistsValue) {
            if (subQueryNode != null) {
                s.setLength(0);
                s.append(" ").append(cp).append(" ( ");
                SingleQuery query = subQueryNode.getQuery();
                SingleQuery.QueryParameter queryParameter = query.getQueryParameter();
                s.append(queryParameter.getSql());
                params.addAll(Arrays.asList(queryParameter.getParams()));
            }
        } else {
            s.append(" ").append(cp).append(" ( ");
            s.append("  ? ");
            params.add(((QFilterValue)value).getValue());
        }
        s.append(" )");
    }

    /**
     * Strips a leading "fk." from the sub-filter and from every nested filter at any depth: fk
     * "org" turns "org.number" into "number". Other properties are left unchanged.
     */
    private static void setProperty(String fkProperty, QFilter refObjectFilter) {
        if (refObjectFilter == null)
            return;
        if (refObjectFilter.getProperty().startsWith(fkProperty + '.')) {
            // 只截取开头的fkProperty前缀
            int index = fkProperty.length() + 1;
            refObjectFilter.__setProperty(refObjectFilter.getProperty().substring(index));
        }
        List<QFilterNest> nests = refObjectFilter.getNests(true);
        if (!nests.isEmpty()) {
            for (QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                if (filter.getProperty().startsWith(fkProperty + '.')) {
                    // 只截取开头的fkProperty前缀
                    int index = fkProperty.length() + 1;
                    filter.__setProperty(filter.getProperty().substring(index));
                }
            }
        }
    }

    /**
     * Replaces the list instead of clearing it, so lists earlier obtained from getNests are
     * unaffected.
     */
    public void clearNests() {
        this.nests = new LinkedList<>();
    }

    /**
     * Only "=" and "!=" with a null value are rewritten; other operators keep the null value as
     * given.
     */
    private void transferNull(String cp, Object value) {
        if (value == null) {
            if (cp.equals("=")) {
                this.__setCP("is null");
                this.__setValue(null);
            } else if (cp.equals("!=")) {
                this.__setCP("is not null");
                this.__setValue(null);
            }
        }
    }

    /**
     * 处理多基础资料条件的特殊逻辑
     * @param value
     */
    private void transferMultiBaseData(Object value) {
        // Accepts "multibasedata[a,b,v...]". Three parts give a single value, the first two
        // trimmed; more parts give a list of the values from the third on, with "=" becoming in
        // and "!="/"<>" not in. "multibasedata[t,p,1,2]" with "=" gives in with values "1" and
        // "2". Fewer than three parts throws.
        if (!(value instanceof String))
            return;
        String multiValue = (String)value;
        if (multiValue.startsWith("multibasedata[") && multiValue.endsWith("]")) {
            int startIndex = multiValue.indexOf("[");
            int endIndex = multiValue.lastIndexOf("]");
            String originValue = multiValue.substring(startIndex + 1, endIndex);
            String[] valueSplits = originValue.split(",");
            if (valueSplits.length < 3) {
                throw new IllegalArgumentException("multi type basedata params length must greater equals 3");
            }
            MultiBaseDataFilterValue multi;
            // 3个为单值条件
            if (valueSplits.length == 3) {
                multi = new MultiBaseDataFilterValue(valueSplits[0].trim(), valueSplits[1].trim(), valueSplits[2]);
            } else {
                List<Object> realValues = new ArrayList<>(2);
                for (int i = 2; i < valueSplits.length; i++) {
                    realValues.add(valueSplits[i]);
                }
                if (cp.equalsIgnoreCase("=")) {
                    this.__setCP("in");
                } else if (cp.equalsIgnoreCase("!=") || cp.equalsIgnoreCase("<>")) {
                    this.__setCP("not in");
                }
                // 多值
                multi = new MultiBaseDataFilterValue(valueSplits[0], valueSplits[1], realValues);
            }
            this.__setValue(multi);
        }
    }

    /**
     * Picks the sentinel for "empty" from the property's value type: for a join property the
     * joined property's type, for a reference the referenced key type, for a multi-basedata
     * property the parent key type, otherwise the property's own type.
     */
    private void getQEmptyValueSql(IDataEntityProperty type, StringBuilder s, List<Object> params,
        PropertyExpressInfo pei) {
        Class<?> cls;
        if (type instanceof IJoinProperty) {
            cls = ((IJoinProperty)type).getJoinProperty().getPropertyType();
        } else if (type instanceof IComplexProperty) {
            cls = ((IComplexProperty)type).getComplexType().getPrimaryKey().getPropertyType();
        } else if (type.getParent().getPrimaryKey() == type) {
            cls = type.getPropertyType();
        } else if (("kd.bos.entity.property.MulBasedataProp")
            .equalsIgnoreCase(type.getClass().getName())) {// 例如 A has MulBasedataProp AA,
                                                           // compare AA empty
            cls = type.getParent().getPrimaryKey().getPropertyType();
        } else {
            cls = type.getPropertyType();
        }

        // Integer-like types use 0, long 0L, decimals and doubles 0d, dates no sentinel, anything
        // else a single space.
        boolean twoParam = true;
        if (cls == int.class || cls == Integer.class || cls == byte.class || cls == Byte.class || cls == short.class
            || cls == Short.class) {
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(0);
        } else if (cls == long.class || cls == Long.class) {
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(0L);
        } else if (cls == Date.class || cls == Timestamp.class || cls == java.sql.Date.class) {
            twoParam = false;
        } else if (cls == BigDecimal.class || cls == Number.class
            || cls == double.class || cls == Double.class) {
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(0d);
        } else {
            s.append('(').append(pei).append(cp).append(" ?");
            params.add(" ");
        }

        // For a Long property "=" gives "(f= ? OR f is null)" with 0L; "!=" or "<>" gives "(f!= ?
        // AND f is not null)". A date gives only "f is null" or "f is not null".
        if (!"!=".equals(cp) && !"<>".equals(cp)) { // is empty
            if (twoParam)
                s.append(" OR ");
            s.append(pei);
            s.append(" is null");
        } else { // is not empty
            if (twoParam)
                s.append(" AND ");
            s.append(pei);
            s.append(" is not null");
        }
        if (twoParam)
            s.append(')');
    }

    /**
     * 校验Qfilter的入参是否合法
     * 
     * @param qFilterHint
     */
    private void checkQFilter(QFilterHint qFilterHint) {
        // A hint must match its operator: like hints need like or ilike, not-like hints need not
        // like, full-text hints need ftlike or match; a null hint passes.
        if (qFilterHint != null) {
            // like的校验
            if (qFilterHint instanceof LikeHint && !"like".equalsIgnoreCase(cp)
                && !"ilike".equalsIgnoreCase(cp)) {
                throw new IllegalArgumentException("when QfilterHint is LikeHint,the cp must be 'like' !!!");
            }
            // not like 的校验
            if (qFilterHint instanceof NotLikeHint && !"not like".equalsIgnoreCase(cp)) {
                throw new IllegalArgumentException("when QfilterHint is NotLikeHint,the cp must be 'not like' !!!");
            }
            // ftlike的校验
            if (qFilterHint instanceof FTLikeHint && !"ftlike".equalsIgnoreCase(cp)
                && !"match".equalsIgnoreCase(cp)) {
                throw new IllegalArgumentException(
                    "when QfilterHint is FTLikeHint,the cp must be 'ftlike' or 'match' !!!");
            }
        }
    }

    /**
     * 对不包含操作生成对应的子句
     * 
     * @param property
     * @param value
     * @param hint
     */
    private void handleNotContains(String property, Object value, QFilterHint hint) {
        // A not-like hint with an empty value replaces the condition with "property and all
        // ancestors not empty" and sets no hint. A non-empty value ORs the ancestor-empty checks
        // on and keeps the hint; other hints are simply stored.
        if (hint instanceof NotLikeHint) {
            if (StringUtils.isEmpty(value)) {
                QFilter filter = QFilter.emptyCondition(property);
                this.cp = filter.getCP();
                this.value = filter.getOriginValue();
                this.property = filter.getProperty();
                this.nests = filter.getNests(false);
            } else {
                QFilter.orEmptyCondition(property, this);
                // 这里设置qFilterHint
                this.qFilterHint = hint;
            }
        } else {
            this.qFilterHint = hint;
        }
    }

    @SdkInternal
    public boolean isExistsFilter() {
        return existsFilter;
    }

    @SdkInternal
    public void setExistsFilter(boolean existsFilter) {
        this.existsFilter = existsFilter;
    }

    @SdkInternal
    public boolean isParseExistsValue() {
        return parseExistsValue;
    }

    @SdkInternal
    public void setParseExistsValue(boolean parseExistsValue) {
        // Read by handleExists to choose between subquery SQL and a bound value.
        this.parseExistsValue = parseExistsValue;
    }

    @SdkInternal
    public QueryTreeNode getSubQueryNode() {
        return subQueryNode;
    }

    @SdkInternal
    public void setSubQueryNode(QueryTreeNode subQueryNode) {
        // Only consulted by handleExists when parseExistsValue is true.
        this.subQueryNode = subQueryNode;
    }

    @SdkInternal
    public QFilterHint getQFilterHint() {
        return qFilterHint;
    }

    @SdkInternal
    public void setQFilterHint(QFilterHint qFilterHint) {
        // Unlike the hint constructor, this does not run checkQFilter, so the hint is not checked
        // against the operator.
        this.qFilterHint = qFilterHint;
    }
}
