/*
 * Helpers for a query split into a tree of SingleQuery nodes. rebuildQuery runs each sub-query
 * node of a query and collects the first column of its rows into a set. It then folds that set
 * into the parent's where filter as an in or not in condition: getUpFullName picks the field name,
 * generateRoleUpCP builds the condition and generateRoleUpQFilter merges it. rebuildRecursion
 * calls rebuildQuery for every node of the tree, parents before children. joinInSameDatabase
 * instead merges child queries into their parent when both can run in one database. Other helpers
 * resolve property types, build empty-value filters and rewrite sub-query aliases and parameters.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.datasource.DBConfig;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.optimize.JoinDBTodo;
import kd.bos.orm.query.optimize.PrepareJoinDB;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 此类作为多组合Query辅助类
 */
public class QueryUtils {

    /**
     * 执行子查询节点，把结果转换成in条件，并合并进where条件
     *
     * @param algoKey
     * @param query
     * @return 重置过滤条件后的查询
     */
    public static SingleQuery rebuildQuery(String algoKey, SingleQuery query) {
        if (query != null && !CollectionUtils.isEmpty(query.getSubQueryNodes())) {
            List<QueryTreeNode> subQueryNodes = query.getSubQueryNodes();
            for (QueryTreeNode node : subQueryNodes) {
                SingleQuery childQuery = node.getQuery();
                // Each child query is executed and only column 0 of each row is kept as the key
                // value; duplicate keys collapse in the set. The data set is closed even when
                // reading fails.
                DataSet result = childQuery.query(algoKey, true);
                Set<Object> pkValueSet = new HashSet<>(16);
                try {
                    while (result.hasNext()) {
                        pkValueSet.add(result.next().get(0));
                    }
                } finally {
                    result.close();
                }

                // The first segment is dropped, so "bill.entry.material" becomes "entry.material";
                // a name without a dot is used as is.
                String downFullName = getUpFullName(childQuery, query);
                int dot = downFullName.indexOf('.');
                if (dot != -1) {
                    downFullName = downFullName.substring(dot + 1);
                }

                QFilter addFilter = generateRoleUpCP(query, childQuery, downFullName, pkValueSet);
                QFilter filter = query.getWhereFilter();
                // With no existing where filter, the new condition becomes the whole filter.
                // Otherwise it is merged, and for exists filters the merge rewrites the matching
                // exists condition in place.
                if (filter == null) {
                    filter = addFilter;
                }
                else {
                    filter = generateRoleUpQFilter(filter, addFilter);
                }

                // optResetFilter may hand back a different query object; later iterations and the
                // return value use that result.
                query = query.optResetFilter(filter);
            }
            // The list taken from the original query is cleared after every node has been folded
            // in, so that list no longer yields the same nodes.
            subQueryNodes.clear();
        }

        return query;
    }

    /**
     * 整棵树递归
     *
     * @param algoKey
     * @param node
     */
    public static void rebuildRecursion(String algoKey, QueryTreeNode node) {
        // The tree is walked depth first, and each node's own sub-queries are resolved before its
        // children are visited.
        rebuildQuery(algoKey, node.getQuery());
        List<QueryTreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (QueryTreeNode childNode : children) {
            rebuildRecursion(algoKey, childNode);
        }
    }

    /**
     * 获取上层实体在In A QFilter中的in左边的字段全名字 <br>
     * * 如果是子查询，则使用子查询name即可<br>
     * * 如果是多类型基础资料查询，需要使用从属实体的从属字段<br>
     * * 其它情况，使用全名即可
     *
     * @param childrenQuery
     *            子查询
     * @param parentQuery
     *            父查询
     * @return
     */
    public static String getUpFullName(SingleQuery childrenQuery, SingleQuery parentQuery) {
        // 非多类型基础资料的情况,也包括主实体查询
        String childFullObjName = childrenQuery.getFullObjName();
        // For an exists-type child, the left side is the main entity's full name plus a property.
        // The property comes from the top exists filter if its operator is exists or not exists.
        // Failing that, it comes from the first nested filter with such an operator. Failing both,
        // the top filter's property is used anyway.
        QFilter existsQFilter = childrenQuery.getExistsQFilter();
        // 判断当前实体是否存在子查询
        if (childrenQuery.isExistsSubquery() && existsQFilter != null) {
            // The operator is lower-cased with the English locale, so "EXISTS" also matches.
            String cp = existsQFilter.getCP().toLowerCase(Locale.ENGLISH);
            if ("exists".equals(cp) || "not exists".equals(cp)) {
                return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + '.'
                        + existsQFilter.getProperty();
            }
            List<QFilterNest> nests = existsQFilter.getNests(true);
            for (QFilterNest nest : nests) {
                String nestCp = nest.getFilter().getCP();
                if (nestCp.equalsIgnoreCase("not exists") || nestCp.equalsIgnoreCase("exists")) {
                    return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + '.'
                            + nest.getFilter().getProperty();
                }
            }
            return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + '.'
                    + childrenQuery.getExistsQFilter().getProperty();
        }

        // 用原始的qfilter来判断是否是多类型基础资料查询
        QFilter childFilter = childrenQuery.getGenQueryParameterWhereQFilter();
        // For a multi-type base-data filter, the left side is the main entity's full name, a dot,
        // and the join property held by the MultiBaseDataFilterValue.
        if (childFilter != null) {
            Object value = childFilter.getValue();
            if (value instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
                String joinProperty = multi.getJoinProperty();
                return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + '.' + joinProperty;
            }
        }
        // In all other cases the child's own full object name is used.
        return childFullObjName;
    }

    /**
     * 获取下层实体在In A QFilter中的in右边的字段全名字<br>
     * * 如果是子查询，则使用子查询获取到的QFilterValue中定义的查询基础资料属性<br>
     * * 如果是普通实体，则直接使用主键<br>
     * * 如果是多类型基础资料查询，在全名称后加上主键<br>
     * * 如果是从属实体，则取原全名称作为前缀
     *
     * @param childQFilter
     * @param childQueryFullObjectName
     * @param pkName
     *            下层查询主键名称
     * @return
     */
    public static String getDownFullName(QFilter childQFilter, String childQueryFullObjectName, String pkName,
                                         boolean isMulTypBaseData) {
        // A multi-type base-data filter value takes priority, and the result is its base-data
        // name, a dot and pkName.
        if (childQFilter != null) {
            Object value = childQFilter.getValue();
            if (value instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
                return multi.getBaseDataName() + '.' + pkName;
            }
        }
        // 默认使用主键
        String downFullName = childQueryFullObjectName;
        int dot = downFullName.indexOf('.');
        // Examples with pkName "id": "material" gives "id", or "material.id" when isMulTypBaseData
        // is true; "bill.entry" gives "entry.id".
        if (dot == -1) {
            if (isMulTypBaseData) {
                downFullName += '.' + pkName;
            }
            else {
                downFullName = pkName;
            }
        }
        else {
            // 从属实体去掉第一段前缀后加主键
            downFullName = downFullName.substring(dot + 1) + '.' + pkName;
        }
        return downFullName;
    }

    /**
     * 构造 A In QFilter或A exists等 的过滤filter
     *
     * @param parentQuery
     *            父节点查询
     * @param childrenQuery
     *            子查询
     * @param downFullName
     *            下层字段全名称
     */
    public static QFilter generateRoleUpCP(SingleQuery parentQuery, SingleQuery childrenQuery, String downFullName,
                                            Set<Object> pkValueSet) {
        // The operator defaults to "in"; only an exists-type child whose operator resolves to not
        // exists turns it into "not in".
        String cp = "in";
        String newCp = null;
        // The exists operator is searched in this order. First, the parent's original where filter
        // if its own operator is exactly exists or not exists. Next, its first nested filter with
        // either operator, ignoring case. Last, the child's own exists filter.
        QFilter filter = parentQuery.getGenQueryParameterWhereQFilter();
        if (childrenQuery.isExistsSubquery() && filter != null) {
            if ("exists".equals(filter.getCP()) || "not exists".equals(filter.getCP())) {
                newCp = filter.getCP().toLowerCase();
            }
            else {
                List<QFilterNest> nests = filter.getNests(true);
                for (QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    if (nestFilter != null
                            && (nestFilter.getCP().equalsIgnoreCase("not exists") || nestFilter.getCP().equalsIgnoreCase("exists"))) {
                        newCp = nest.getFilter().getCP();
                        break;
                    }
                }
            }

            if (newCp == null && childrenQuery.getExistsQFilter() != null) {
                newCp = childrenQuery.getExistsQFilter().getCP();
            }
        }

        if (childrenQuery.isExistsSubquery()) {
            if ( newCp != null && newCp.equalsIgnoreCase("not exists")) {
                cp = "not in";
            }
            // The flag makes generateRoleUpQFilter replace the original exists condition instead
            // of and-ing the new one onto it.
            QFilter returnFilter = new QFilter(downFullName, cp, pkValueSet);
            returnFilter.setExistsFilter(true);
            // When not exists matched no rows, "not in" over an empty set is or-ed with the
            // empty-value filter for the field's type.
            if (newCp != null && newCp.equalsIgnoreCase("not exists") && pkValueSet != null && pkValueSet.isEmpty()) {
                //not exists (select 1,null from a.b.c global join t1)-> add is null, "" , null
                QFilter zeroQFilter = getQEmptyValueSql(downFullName,parentQuery.getAllCtx());
                returnFilter.or(zeroQFilter);
            }
            return returnFilter;
        }
        // Children that are not exists queries always give a plain "in" over the collected keys.
        return new QFilter(downFullName, cp, pkValueSet);
    }

    /**
     * 扁平化：查询会有 一级的子查询，二级的子查询，嵌套的子查询，根据where的过滤类型，处理不同的过滤 <br>
     * * 如果老的是exists等，则需要找到原始表达式，并且设置为原始表达式<br>
     * * 其它普通情况则与老的where使用and压扁<br>
     *
     * @param oldFilter
     *            旧的过滤filter
     * @param inFilter
     *            子查询获取的in左右的filter
     * @return
     */
    public static QFilter generateRoleUpQFilter(QFilter oldFilter, QFilter inFilter) {
        // Exists filters are replaced in place. If the old filter's own operator is exists or not
        // exists on the same property, its current condition is masked and overwritten with the
        // in-filter's property, operator and value. Otherwise each nested exists filter on that
        // property is rewritten the same way. The in-filter's first nest, such as the empty-value
        // OR, is attached as an OR nest, and oldFilter itself is mutated and returned.
        if (inFilter.isExistsFilter()) {
            String cp = oldFilter.getCP();
            String filterProperty = oldFilter.getProperty();
            if (("exists".equals(cp) || "not exists".equals(cp)) && filterProperty.equals(inFilter.getProperty())) {
                oldFilter.maskCurrent();
                oldFilter.__setProperty(inFilter.getProperty());
                oldFilter.__setCP(inFilter.getCP());
                oldFilter.__setValue(inFilter.getValue());
                List<QFilterNest> nests = inFilter.getNests(false);
                if (!CollectionUtils.isEmpty(nests)) {
                    oldFilter.addFirstNest(nests.get(0).getFilter(), "OR");
                }
            }
            else {
                // Every matching nested filter is rewritten, not only the first one.
                List<QFilterNest> nests = oldFilter.getNests(true);
                for (QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    cp = nestFilter.getCP();
                    filterProperty = nestFilter.getProperty();
                    if (("exists".equals(cp) || "not exists".equals(cp)) && filterProperty.equals(inFilter.getProperty())) {
                        nestFilter.maskCurrent();
                        nestFilter.__setProperty(inFilter.getProperty());
                        nestFilter.__setCP(inFilter.getCP());
                        nestFilter.__setValue(inFilter.getValue());
                        List<QFilterNest> nests1 = inFilter.getNests(false);
                        if (!CollectionUtils.isEmpty(nests1)) {
                            nestFilter.addFirstNest(nests1.get(0).getFilter(), "OR");
                        }
                    }
                }
            }
            return oldFilter;
        }
        // Conditions that are not exists filters are simply and-ed onto the old filter.
        return oldFilter.and(inFilter);
    }

    /**
     * Judges by Java type. A complex (base data) property uses its referenced entity's primary key
     * type, a simple property uses its own type, and any other property counts as String.
     */
    public static boolean isNumber(IDataEntityProperty propertyType) {
        Class<?> typeClass = null;
        if (propertyType instanceof DynamicComplexProperty) {
            DynamicComplexProperty basedataProp = (DynamicComplexProperty) propertyType;
            IDataEntityType complexType = basedataProp.getComplexType();
            ISimpleProperty primaryKey = complexType.getPrimaryKey();
            typeClass = primaryKey.getPropertyType();
        }
        else if (propertyType instanceof DynamicSimpleProperty) {
            typeClass = propertyType.getPropertyType();
        }
        else {
            typeClass = String.class;
        }
        return QFilterUtil.isNumber(typeClass);
    }


    /**
     * Builds "field is null" or-ed with the value an unset field of its type holds: 0 for integral
     * types, 0d for BigDecimal, Number and double types, "" or " " for the rest, and nothing extra
     * for dates.
     */
    public static QFilter getQEmptyValueSql(String downFullName, QContext ctx) {
        Class<?> cls;

        // A dotted name resolves relative to the main entity: "entry.material" looks up property
        // "material" on the main entity's full name plus ".entry". A plain name is looked up
        // directly on the main entity.
        int index = downFullName.lastIndexOf(".");
        IDataEntityProperty type;
        if (index > -1){
            type = ctx.getEntityItem(ctx.getMainEntityItem().getFullObjectName() + "." + downFullName.substring(0,index)).getPropertyItem(downFullName.substring(index+1)).getPropertyType();
        }else{
            type = ctx.getMainEntityItem().getPropertyItem(downFullName).getPropertyType();
        }
        //is null
        QFilter filter = new QFilter(downFullName,"is null",null);

        // The compared type is the joined property's type for a join property, the referenced
        // entity's primary key type for a complex property, and the property's own type otherwise.
        if (type instanceof IJoinProperty) {
            cls = ((IJoinProperty) type).getJoinProperty().getPropertyType();
        }
        else if(type instanceof IComplexProperty){
            cls = ((IComplexProperty) type).getComplexType().getPrimaryKey().getPropertyType();
        }else{
            if (type.getParent().getPrimaryKey()==type){
                cls = type.getPropertyType();
            }else{
                cls = type.getPropertyType();
            }
        }

        if (cls == int.class || cls == Integer.class || cls == byte.class || cls == Byte.class
                || cls == short.class || cls == Short.class || cls == long.class || cls == Long.class) {
            filter.or(new QFilter(downFullName,"=",0) );
        } else if (cls == Date.class || cls == Timestamp.class || cls == java.sql.Date.class) {
            //日期类型只保留is null
        } else if (cls == BigDecimal.class || cls == Number.class || cls == double.class || cls == Double.class) {
            filter.or(new QFilter(downFullName,"=", 0d));
        }else{
            //空字符串和空格
            filter.or(new QFilter(downFullName,"=", "")).or(new QFilter(downFullName,"=", " "));
        }
        return filter;
    }

    /**
     * 代表关系 join tab to sub select... on (key op sub) ,
     *
     * 问题：where 字段与sub select字段相同， select sql只需要最外层的别名
     *
     * @param parentAliasMap
     * @param subQuery
     * @return
     */

    public static String replayceTalbAilas(Map<String, String> parentAliasMap, SingleQuery subQuery) {
        SingleQuery.QueryParameter subQueryParameter = subQuery.getQueryParameter();
        String sql = subQueryParameter.getSql();
        Set<String> subTables = subQuery.getTables(true, true, true, true);
        // newSql is an upper-cased copy used only for case-insensitive searching. Indexes found in
        // it are applied to sql, so it is refreshed after each change to sql.
        String newSql = sql.toUpperCase();
        for (String table : subTables) {
            String entityName = subQuery.getTableToEntity().get(table.toLowerCase());
            if (StringUtils.isEmpty(entityName)) {
                continue;
            }
            String alias = subQuery.getCtx().getSimpleEntityAliasMap().get(entityName).toUpperCase();
            // T_2 => T_2T_2
            String entityAlias = alias + alias;
            // On an alias clash, for example T_2 already used by the parent, the sub-query's
            // "T_2." prefixes become "T_2T_2.". The first " TABLE " occurrence then gets the
            // doubled alias written after it.
            if (parentAliasMap.containsValue(alias)) {
                sql = sql.replace(alias + ".", entityAlias + ".");
                newSql = sql.toUpperCase();
                table = table.toUpperCase();
                int talbeIndex = newSql.indexOf(" " + table + " ");
                // The match includes a leading space, so a table found at the very start of the
                // text is not treated as a hit.
                if (talbeIndex > 0) {
                    sql = sql.substring(0, talbeIndex) + " " + table + " " + entityAlias + " "
                            + sql.substring((talbeIndex + table.length() + 3));
                    newSql = sql.toUpperCase();
                }
            }
        }

        SingleQuery.QueryParameter queryParameter = subQuery.getQueryParameter();
        Object[] params = queryParameter.getParams();
        // 用第一个参数替换第一个占位符，并从参数中移除
        sql = sql.replaceFirst("\\?", (String) params[0]);
        queryParameter.sql = sql;
        Object[] newparams = new Object[params.length - 1];
        System.arraycopy(params, 1, newparams, 0, params.length - 1);
        queryParameter.params = newparams;
        return sql;
    }

    public static IDataEntityProperty getPropertyType(PropertyField field, QFilter filter, QContext allContext,
                                                      String rootName, String fullObjectName) {
        IDataEntityProperty propertyType = null;
        // A type already on the field is returned directly. Otherwise the filter's property text
        // is parsed into fields for rootName, and the first field's type is used when it has one.
        if (field != null && field.getPeropertyType() != null) {
            propertyType = field.getPeropertyType();
        }
        else {
            field = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName).get(0);
            propertyType = field.getPeropertyType();
            if (propertyType != null) {
                return propertyType;
            }
            // As a fallback, the property is looked up on the entity item of fullObjectName, and
            // an unknown entity raises IllegalArgumentException. For expressions, the first full
            // property name referenced is used; if there is none, the still-null type is returned.
            EntityItem entityItem = allContext.getEntityItem(fullObjectName);
            if (entityItem == null) {
                throw new IllegalArgumentException("the property '" + filter.getProperty()
                        + "' corresponding entity '" + fullObjectName + "' not exists");
            }
            String propertyName = "";
            if (field.isExpress() || filter.isExpressValue()) {
                List<String> fullPropertyNames = field.getPropertySegExpress().getFullPropertyNames();
                if (CollectionUtils.isEmpty(fullPropertyNames)) {
                    return propertyType;
                }
                propertyName = fullPropertyNames.get(0);
            }
            else {
                propertyName = filter.getProperty();
            }
            // Only the last path segment is looked up, so "entry.qty" resolves "qty" on the entity
            // item.
            int index = propertyName.lastIndexOf(".");
            if (index == -1) {
                propertyType = entityItem.getPropertyItem(propertyName).getPropertyType();
            }
            else {
                propertyType = entityItem.getPropertyItem(propertyName.substring(index + 1)).getPropertyType();
            }
        }

        return propertyType;
    }


    /**
     * 检验filter是否包含子查询
     * @param filter
     * @return
     */
    public static boolean containsExists(QFilter filter) {
        // A null filter gives false. The top operator, then each non-null nested filter's
        // operator, is trimmed and lower-cased before comparing, so "EXISTS " also counts.
        if(filter == null) return  false;
        String cp = filter.getCP().trim().toLowerCase(Locale.ENGLISH);
        if ("not exists".equals(cp) || "exists".equals(cp)) {
            return true;
        }
        else {
            List<QFilterNest> nests = filter.getNests(true);
            if (CollectionUtils.isEmpty(nests)){
                return  false;
            }
            for (QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                if (nestFilter == null){
                    continue;
                }
                cp = nestFilter.getCP().trim().toLowerCase(Locale.ENGLISH);
                if ("not exists".equals(cp) || "exists".equals(cp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ONE   -> 表1               
     *         \-TWO -> 表2
     * 如果ONE和TWO在同一库，则可以提前合并两张表 
     * root是叶子节点，不做任何尝试，直接返回
     * @param root
     */
    @SdkInternal
    public static void joinInSameDatabase(QueryTreeNode root) {
        if(root.isLeaf()) {
            return;
        }
        List<QueryTreeNode> children = root.getChildren();
        int n = children.size();
        // Children are handled post-order, so each child's subtree is merged into the child before
        // the child is tested against root.
        for (int i = 0; i < n; i++) {
            QueryTreeNode child = children.get(i);
            joinInSameDatabase(child);
            // The parent query is re-read on each pass because a merge replaces root's query.
            SingleQuery parentQuery = root.getQuery();
            SingleQuery query = child.getQuery();

            JoinDBTodo.test();

            // 父子表共享的库
            List<DBConfig> parentSharing = PrepareJoinDB.getParentSharings(parentQuery, query);
            // If no database is shared, the child's table is mapped through the parent's route
            // key. When the mapped name differs from the table alias, the parent's databases are
            // treated as shared.
            if (parentSharing.isEmpty()) {
                // 使用路由key判断是否跨库
                String crossToRouteKey = parentQuery.getDBRoute().getRouteKey();
                String table = query.getDataEntityType().getAlias().toLowerCase();
                String crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(table, crossToRouteKey,
                        query.withCrossDBObjectOrFilter() || parentQuery.withCrossDBObjectOrFilter()
                );
                if (!table.equals(crossDBTable)) {
                    parentSharing.addAll(parentQuery.getDBConfigSet());
                }
            }
            // On a merge, the child is detached and root's query becomes the merged one. i and n
            // step back so the next child, now at the same index, is not skipped. The child's
            // children are attached to root and n grows by their count, so the loop also covers
            // them.
            if(!parentSharing.isEmpty()) {
                //join这棵树，融合到父节点
                child.removeFromParent();
                root.setQuery(parentQuery.optMerge(query));
                parentQuery.setDBConfigSet(new HashSet<>(parentSharing));
                // 当前子节点已移除，下标和长度回退
                i--;
                n--;

                List<QueryTreeNode> addChildren = child.getChildren();
                if (addChildren.size() > 0) {
                    // 子节点的孩子挂到父节点上，继续遍历
                    for (QueryTreeNode subNode : addChildren) {
                        subNode.addToParent(root);
                    }
                    n += addChildren.size();
                }
            }

        }
    }

}
