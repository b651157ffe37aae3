/*
 * Rewrites a query filter in place when its OR branches reach entities whose databases cannot
 * share a connection, so that the remaining condition can be evaluated by the main query.
 * Detection first collects every entity path used by the filter and its nested filters. It then
 * resolves each path's DBConfig set, letting basedata-sync entities borrow their parent's set, and
 * compares the sets pairwise. If an OR spans incompatible databases, the filters on foreign
 * entities are grouped by entity path, and each group is run as a separate primary-key SELECT on
 * that entity's route. Each such filter becomes "parentPath in (ids)", recursing up one path level
 * at a time, or becomes the constant-false "1 != 1" when nothing matches. The configs map built
 * during detection is shared by grouping, the same-database checks and the recursion, so detection
 * must run first.
 */
package kd.bos.orm.query.crossdb;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bdsync.BDSyncFactory;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * Holds no per-query state: every method is static and receives the context, filter and configs
 * map as arguments.
 */
public class CrossDBORQuery {

    /**
     * Loaded by name in the static initializer so that getField can recognise entry properties; if
     * the class is absent, initialization of this class fails with a RuntimeException wrapping the
     * ClassNotFoundException.
     */
    private static final Class<?> entryProp;
    /**
     * Shared zero-length array returned by parseIds when no row matches, so callers test the
     * length rather than null.
     */
    private static final Object[] emptyIds = new Object[0];

    private static final Log logger = LogFactory.getLog(CrossDBORQuery.class);

    static {
        try {
            entryProp = Class.forName("kd.bos.entity.property.EntryProp");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 转换跨库OR查询的QFilter两个步骤：（1）判断是否存在跨库or;（2）分组子实体QFilter
     */
    public static void tranferFilterForCrossDBOR(QContext ctx, String rootObjName, QFilter filter) {
        // Filled by isExistsCrossDBOR with the DBConfig set of each referenced entity path, then
        // read by grouping and by isSameDB during the rewrite.
        Map<String, Set<DBConfig>> configs = new HashMap<>();
        boolean existsCrossDBOR;
        // A failure while detecting cross-database ORs is logged and the filter is left unchanged,
        // so the query runs as it would without this rewrite.
        try {
            existsCrossDBOR = isExistsCrossDBOR(ctx, rootObjName, filter, configs);
        } catch (Exception e) {
            logger.error("judge cross db or error", e);
            return;
        }
        if (existsCrossDBOR) {
            logger.info("跨库or的QFilter为:" + filter.toSerializedString());
            // Only filters on entities outside the root's database end up in the groups; filters
            // on the root or on same-database entities stay as they are.
            Map<String, List<QFilter>> groupFilter = groupQFilterByFullObjectName(ctx, rootObjName, filter, configs);
            // The rewrite reaches the caller only by mutating the grouped filter objects, which
            // are the filter and its nests themselves.
            queryInDB(ctx, groupFilter, rootObjName, configs);
        }
    }

    /**
     * Each group key is a root-prefixed entity path. Full-text filters go to handFtlike and
     * multi-type basedata values go to handMultiTypeBasedata. Filters already comparing the
     * parent's join key become an "in" on the parent path, and all others are resolved by an id
     * query followed by handleContinue. These branches recurse back here one path level higher.
     */
    private static void queryInDB(QContext ctx, Map<String, List<QFilter>> groupFilter, String rootName, Map<String, Set<DBConfig>> configs) {
        if (groupFilter == null || groupFilter.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, List<QFilter>>> iterator = groupFilter.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<QFilter>> next = iterator.next();
            String fullObjectName = next.getKey();
            List<QFilter> filters = next.getValue();
            EntityItem entityItem = ctx.getEntityItem(fullObjectName);
            if (entityItem == null) {
                // Unlike detection, this exception is not caught by tranferFilterForCrossDBOR and
                // propagates to the caller.
                throw new IllegalArgumentException(" the entity  " + fullObjectName + " not exists");
            }
            IDataEntityType dt = entityItem.entityType;
            // Entry entities query through the route of their owning bill (see getDBroute);
            // getResult uses this route, while getResultLang uses the entity's own route key.
            DBRoute dbRoute = getDBroute(dt);
            for (QFilter filter : filters) {
                if (filter == null) {
                    continue;
                }
                filter.toQParameter(ctx);

                dt = entityItem.entityType;
                // Full-text operators are converted to an ordinary comparison by handFtlike before
                // any id query.
                if ("ftlike".equals(filter.getCP()) || "match".equals(filter.getCP())) {
                    handFtlike(ctx, filter, configs);
                } else {
                    Object filterValue = filter.getValue();
                    if (filterValue instanceof MultiBaseDataFilterValue) {
                        handMultiTypeBasedata(ctx, filter);
                    } else {
                        // For example, "org.name" gives index 4 and property "name"; with no dot,
                        // lastIndexOf returns -1, so index is 0 and the whole string is the
                        // property.
                        String filterProperty = getFilterProperty(ctx, filter, rootName);
                        int index = filterProperty.lastIndexOf(".") + 1;
                        String property = filterProperty.substring(index);
                        IDataEntityProperty dp = (IDataEntityProperty) dt.getProperties().get(property);
                        String field = getField(dp);
                        String pk = getPrimaryKey(dt);
                        // When the compared column is already the key the parent matches on, no
                        // query is needed: the filter values are used directly against the parent
                        // path.
                        if (field.equals(pk)) {
                            // index - 1 is the dot position, so "org.id" becomes "org" with CP
                            // "in" while keeping the original value.
                            filter.__setProperty(filterProperty.substring(0, index - 1));
                            filter.__setCP("in");
                            int lastDotIndex = filter.getProperty().lastIndexOf(".");
                            // A property without a dot now belongs to the root, so the main query
                            // applies it and this branch stops.
                            if (lastDotIndex < 0) {
                                continue;
                            }
                            Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
                            List<QFilter> list = new ArrayList<>();
                            list.add(filter);
                            // Recursion works on the parent group, for example "bill.org.group"
                            // becomes "bill.org".
                            int fullDox = fullObjectName.lastIndexOf(".");
                            newgroupFilter.put(fullObjectName.substring(0, fullDox), list);
                            queryInDB(ctx, newgroupFilter, rootName, configs);
                        } else {
                            // result holds the distinct primary keys of sub-entity rows matching
                            // the filter on the sub-entity's database; handleContinue turns them
                            // into an "in" condition and may recurse.
                            Object[] result = query(property, pk, field, dp, filter, ctx, dbRoute, dt);
                            handleContinue(fullObjectName, filter, result, rootName, ctx, configs);
                        }
                    }
                }
            }
        }
    }


    /**
     * Selects the distinct primary keys of dp's table whose field satisfies the filter, on
     * dbRoute. There are three SQL shapes: an empty-value test copied from the filter's own
     * parameter SQL with its table alias stripped, a compact IN list built by SqlBuilder, or
     * "field CP (?, ...)" with optional LIKE escaping.
     */
    private static Object[] getResult(String pk, String field, IDataEntityProperty dp, QFilter filter, QContext ctx,
        DBRoute dbRoute, IDataEntityType dt) {
        StringBuilder sql = new StringBuilder(128);
        sql.append("/*ORM*/ ").append("SELECT ").append(pk).append(" FROM ").append(getTable(dp))
            .append(" WHERE ");
        List<Object> plist = new LinkedList<>();
        // Empty and not-empty tests are rendered by QFilter itself, because they are not a single
        // operator plus a value.
        if (filter.getValue() instanceof QEmptyValue) {
            QFilter copyFilter = filter.__copy(false);
            QParameter qParameter = copyFilter.toQParameter(ctx);
            String parameterSql = qParameter.getSql();
            Object[] parameters = qParameter.getParameters();
            int index = parameterSql.indexOf(".");
            // The alias is the text before the first dot, minus its first character. For a
            // parameter SQL such as "(A.fname = ? OR A.fname IS NULL)" the alias is "A", and every
            // "A." is removed so the columns fit the unaliased table in the FROM clause.
            String alias = parameterSql.substring(0, index).substring(1).trim();
            parameterSql = parameterSql.replace(alias + ".", "");
            sql.append(parameterSql);
            for (int i = 0; i < parameters.length; i++) {
                plist.add(parameters[i]);
            }

        } else {
            /**
             * 为了简化生成的sql如果CP为in的话，就直接使用SqlBuilder中封装的appendIn函数
             */
            if ("in".equals(filter.getCP())) {
                // The IN branch builds its own statement and returns early, so the sql and plist
                // prepared above are not used for it.
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("/*ORM*/ ").append("SELECT ").append(pk).append(" FROM ").append(getTable(dp))
                    .append(" WHERE ");
                Object[] params = getParams(filter.getValue());
                sqlBuilder.appendIn(field, params);
                // Ids are read with getLong unless the entity's primary key property type is
                // String.
                return DB.query(dbRoute, sqlBuilder, rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
            }

            // Field "fname", CP "like" and value "abc" produce "fname like (?)" with plist
            // ["abc"]; "is null" and "is not null" add nothing after the operator.
            sql.append(field).append(" ").append(filter.getCP());
            joinQuestionMark(sql, filter.getOriginValue(), plist, filter, dt);
            // With a fuzzy-query hint, joinQuestionMark has already transformed and
            // percent-appended the value, so only the ESCAPE clause is added here.
            if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                sql.append(ORMUtil.addEscapeClause(dt));
            } else if ("like".equalsIgnoreCase(filter.getCP()) && ORMUtil.isEffective(dt)) {
                for (int i = 0; i < plist.size(); i++) {
                    plist.set(i, ORMUtil.escapeSpecialChar((String) plist.get(i)));
                }
                sql.append(ORMUtil.addEscapeClause(dt));
            }
        }
        return DB.query(dbRoute, sql.toString(), plist.toArray(),
            rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));

    }

    /**
     * Flattens a filter value into the array that appendIn expects. Collections and arrays are
     * expanded, a MultiBaseDataFilterValue is unwrapped first, and a single object becomes a
     * one-element array, so a List of 3 ids yields 3 params.
     */
    private static Object[] getParams(Object value) {
        // 如果是集合或者数组使用appendIn函数
        Object[] params;
        if (value instanceof Collection) {
            params = (Object[]) ((Collection) value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[]) value;
        } else if (value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue) value).getValue();
            if (originValue instanceof Collection) {
                params = (Object[]) ((Collection) originValue).toArray();
            } else {
                // 为防止被当作可变参数，将参数包起来
                params = new Object[] {originValue};
            }
        } else {
            // 为防止编译器认为是可变参数，传入的参数是object类型，直接用object[]包裹起来
            params = new Object[] {value};
        }
        return params;
    }

    /**
     * 查询多语言属性满足条件的主键
     */
    private static Object[] getResultLang(IDataEntityType dt, QFilter filter, String propertyName, String pk,
            String field, QContext ctx) {
        // The main table holds the base text, and the "multilanguagetext" item table holds one row
        // per locale. The two are linked on the primary key column and filtered on the item type's
        // "localeid" column.
        String mainTable = dt.getAlias();
        ICollectionProperty localeProperty =
            (ICollectionProperty) dt.getProperties().get("multilanguagetext");
        String localeField = ((IDataEntityProperty) localeProperty.getItemType().getProperties()
            .get("localeid")).getAlias();
        String langTable = localeProperty.getItemType().getAlias();
        String tableGroup = localeProperty.getTableGroup();
        // Both tables take the same "_" + tableGroup suffix, for example "t_a" with group "x"
        // becomes "t_a_x".
        if (tableGroup != null && tableGroup.length() > 0) {
            mainTable = mainTable + '_' + tableGroup;
            langTable = langTable + '_' + tableGroup;
        }
        StringBuilder sql = new StringBuilder(256);
        List<Object> plist = new LinkedList<>();
        String mainTableAlias = "A";
        String langTableAlias = "B";
        String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
        String langTableWithAlias = langTable + " " + langTableAlias + " ";
        String joinField = dt.getPrimaryKey().getAlias();
        String glField = mainTableAlias + "." + field;
        String langField = langTableAlias + "." + field;
        StringBuilder tempSb = new StringBuilder();
        // For a GL property the main table is left-joined to the current locale's row; the CASE
        // expression built below replaces field in the WHERE clause.
        if (ORMConfiguration.isGLPropertyType(dt, propertyName)) {
            sql.append("/*ORM*/ ").append("SELECT ").append(mainTableAlias).append('.').append(pk)
                .append(" FROM ").append(mainTableWithAlias).append(" LEFT JOIN ")
                .append(langTableWithAlias).append(" ON ").append(mainTableAlias).append(".")
                .append(joinField).append('=').append(langTableAlias).append('.').append(joinField)
                .append(" AND ").append(langTableAlias).append('.').append(localeField).append(" =? ")
                .append(" WHERE ").append(" (");
            // The translation is used when there is one; else the main table's text.
            tempSb.append("CASE WHEN ").append(langField).append(" IS NULL THEN ").append(glField).append(" WHEN ")
                .append(langField).append(" = '' THEN ").append(glField).append(" WHEN ").append(langField)
                .append(" = ' ' THEN ").append(glField).append(" ELSE ").append(langField).append(" END");
            field = tempSb.toString();
        } else {
            // Otherwise only the language table is searched, restricted to the current locale, so
            // an entity without a row for that locale cannot match.
            sql.append("/*ORM*/ ").append("SELECT ").append(langTableAlias).append('.')
                .append(pk).append(" FROM ").append(langTableWithAlias).append(" WHERE (")
                .append(langTableAlias).append('.').append(localeField).append(" =? ")
                .append(" AND ");
            field = langField;
        }
        // Both SQL shapes begin with the locale "=?", so this is parameter 0; that is why the
        // LIKE-escaping loop below starts at index 1.
        plist.add(ctx.getORMHint().getLang().toString());
        if (filter.getValue() instanceof QEmptyValue) {
            // "=" against an empty value matches a NULL, empty or single-space translation; the
            // space is the parameter added after this branch.
            if ("=".equals(filter.getCP())) {
                sql.append('(').append(langField).append(" IS NULL OR ").append(langField).append("=''")
                    .append(" OR ").append(langField).append("=?)");
            } else {
                // is not null
                sql.append(field).append(" ");
                // The not-empty form excludes NULL and the single-space value bound below.
                sql.append("is not null and ").append(field).append("!=").append("?");
            }
            sql.append(")");
            // Binds the single space for the "=?" or "!=?" just written.
            plist.add(" ");
        } else {
            // CP "like" with value "a%" gives "B.fname like (?)"; in the GL shape the CASE
            // expression stands in place of B.fname.
            sql.append(field).append(" ");
            sql.append(filter.getCP());
            joinQuestionMark(sql, filter.getOriginValue(), plist, filter, dt);

            if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                sql.append(ORMUtil.addEscapeClause(dt));
            } else if ("like".equalsIgnoreCase(filter.getCP()) && ORMUtil.isEffective(dt)) {
                for (int i = 1; i < plist.size(); i++) {
                    plist.set(i, ORMUtil.escapeSpecialChar((String) plist.get(i)));
                }
                sql.append(ORMUtil.addEscapeClause(dt));
            }
            // Closes the parenthesis opened after WHERE in either SQL shape.
            sql.append(" )");
        }
        // 结果
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(), plist.toArray(),
            rs -> parseIds(rs, dt.getPrimaryKey().getPropertyType() != String.class));
    }

    /**
     * Appends " (?,?,...)" for the value and adds each value to plist in the same order, so
     * placeholders and parameters stay aligned. A value with a fuzzy hint becomes one
     * percent-wrapped string via ORMUtil.transferAndAppendPercent.
     */
    private static void joinQuestionMark(StringBuilder sql, Object value, List<Object> plist, QFilter filter,
        IDataEntityType dt) {
        String cp = filter.getCP();
        // Null tests take no operand, so neither parentheses nor parameters are added.
        if ("is not null".equals(cp) || "is null".equals(cp)) {
            return;
        }
        sql.append(" (");
        Object[] params;
        if (value instanceof Collection) {
            params = (Object[]) ((Collection) value).toArray();
        } else if (value instanceof Object[]) {
            params = (Object[]) value;
        } else if (value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue) value).getValue();
            if (originValue instanceof Collection) {
                // 如果是集合或者数组特殊处理
                params = (Object[]) ((Collection) originValue).toArray();
            } else if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
                params = new Object[] {
                    ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(originValue), dt)};
            } else {
                // 为防止被当作可变参数，将参数包起来
                params = new Object[] {originValue};
            }
        } else if (ORMUtil.isFuzzyQuery(filter.getQFilterHint())) {
            params =
                new Object[] {ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(value), dt)};
        } else {
            // 为防止编译器认为是可变参数，传入的参数是object类型，直接用object[]包裹起来
            params = new Object[] {value};
        }
        // Only the last placeholder omits the comma: three values give "?,?,?" and one gives "?".
        // An empty collection leaves " ( )".
        for (int i = 0; i < params.length; i++) {
            if (params.length == 1 || i >= params.length - 1) {
                sql.append("?");
            } else {
                sql.append("?,");
            }
            plist.add(params[i]);
        }
        sql.append(" )");
    }

    /**
     * 添加相应的实体名
     */
    private static void addFullObjectName(QContext ctx, QFilter filter, Set<String> allFullObjNames,
            Set<String> curFullObjNames, String rootObjectName) {
        // Records in curFullObjNames the entity path that the filter's property belongs to, and in
        // allFullObjNames every ancestor path. For example, "a.b.c" adds "a.b" to cur and both
        // "a.b" and "a" to all; "name" adds only the root to cur.
        String filterProperty = getFilterProperty(ctx, filter, rootObjectName);
        int filterDotIndex = filterProperty.lastIndexOf(".");
        // index > 0 also assigns a property with a leading dot to the root.
        if (filterDotIndex > 0) {
            curFullObjNames.add(filterProperty.substring(0, filterDotIndex));
        } else {
            curFullObjNames.add(rootObjectName);
        }
        // Strips one trailing segment per pass until no dot remains past position 0.
        while (true) {
            int index = filterProperty.lastIndexOf(".");
            if (index <= 0) {
                break;
            }
            String subFullObjectName = filterProperty.substring(0, index);
            allFullObjNames.add(subFullObjectName);
            filterProperty = subFullObjectName;
        }
    }

    /**
     * 判断过滤条件中是否存在跨库的or：需存在or条件，且涉及多个实体，且这些实体不在同一个库
     */
    private static boolean isExistsCrossDBOR(QContext ctx, String rootObjectName, QFilter filter,
            Map<String, Set<DBConfig>> configs) {
        // With the switch off no rewrite happens, and the query runs unchanged.
        if (!ORMConfig.ENALBE_CROSSDB_OR.getBoolean()) {
            logger.info("cross db or not open ,if want to support ,please config the parameter 'orm.enable.crossdbor=true'");
            return false;
        }
        Set<String> allFullObjNames = new HashSet<>();
        Set<String> curFullObjNames = new HashSet<>();
        // The root is included so that its DBConfigs are stored under rootObjectName, which
        // isSameDB looks up.
        allFullObjNames.add(rootObjectName);
        addFullObjectName(ctx, filter, allFullObjNames, curFullObjNames, rootObjectName);
        // Nested filters are visited together with the top-level one; any nest that is not an AND
        // marks the filter as containing an OR.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        boolean existsOR = false;
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFi = nest.getFilter();
            addFullObjectName(ctx, nestFi, allFullObjNames, curFullObjNames, rootObjectName);
            if (!nest.isAnd()) {
                existsOR = true;
            }
        }
        if (!existsOR) {
            return false;
        }
        // An OR whose conditions all fall on one entity path does not go on to the database
        // comparison.
        if (curFullObjNames.size() <= 1) {
            return false;
        }
        return isExistsCrossDB(ctx, rootObjectName, configs, allFullObjNames);
    }

    /**
     * Stores the DBConfigs of each path into configs. Returns true when some pair of paths has
     * configs for which canSharing is false and canNotCrossSchemaJoin confirms the pair. Basedata
     * sync is applied before the comparison.
     */
    private static boolean isExistsCrossDB(QContext ctx, String rootObjectName, Map<String, Set<DBConfig>> configs,
        Set<String> allFullOjbectNames) {
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        Map<String, EntityItem> items = new HashMap<>(4);
        Map<String, DBRoute> routes = new HashMap<>(4);
        for (String fullObjectName : allFullOjbectNames) {
            String oldFullObjectName = fullObjectName;
            // The root-prefixed form is tried first and the raw form second; the configs key is
            // whichever form resolved, for example "org" is stored as "bill.org" when that item
            // exists.
            if (!fullObjectName.equals(rootObjectName)) {
                fullObjectName = rootObjectName + "." + fullObjectName;
            }
            EntityItem entityItem;
            String talbe;
            if ((entityItem = ctx.getEntityItem(fullObjectName)) != null) {
                talbe = entityItem.entityType.getAlias();
            } else {
                entityItem = ctx.getEntityItem(oldFullObjectName);
                if (entityItem == null) {
                    throw new IllegalArgumentException(rootObjectName + "." + oldFullObjectName + " not exists entity");
                }
                talbe = entityItem.entityType.getAlias();
                fullObjectName = oldFullObjectName;
            }
            IDataEntityType dt = entityItem.entityType;
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            // DBConfigs are looked up per tenant, account, route key and the entity's table alias.
            Set<DBConfig> dbConfigs =
                    DataSourceFactory.getDBConfigs(tenantId, dbRoute.getRouteKey(), accountId, new String[] {talbe});
            configs.put(fullObjectName, dbConfigs);
            items.put(fullObjectName, entityItem);
            routes.put(fullObjectName, dbRoute);
        }
        // Must run after all configs are collected, because it may replace a sub-entity's configs
        // with its parent's.
        isDBSync(routes, configs, ctx, tenantId, accountId, items);
        boolean result = false;
        String entityName = null;
        String entityName1 = null;
        // Compares every ordered pair of entries, including an entry with itself, and stops at the
        // first incompatible pair; entityName and entityName1 then hold that pair's keys.
        out: for (Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Set<DBConfig>> next = iterator.next();
            entityName = next.getKey();
            Set<DBConfig> entityConfigs = next.getValue();
            for (Iterator<Map.Entry<String, Set<DBConfig>>> iterator1 = configs.entrySet().iterator(); iterator1
                    .hasNext();) {
                Map.Entry<String, Set<DBConfig>> next1 = iterator1.next();
                entityName1 = next1.getKey();
                Set<DBConfig> entityConfigs1 = next1.getValue();
                for (DBConfig config : entityConfigs) {
                    for (DBConfig config1 : entityConfigs1) {
                        if (!config.canSharing(config1)) {
                            if (ORMConfig.ENALBE_CROSSDB_OR.getBoolean()) {
                                result = true;
                                break out;
                            } else {
                                throw new IllegalArgumentException(
                                    BosRes.get("bos-ormengine", "CrossDBORQuery_0",
                                        "实体{0}与实体{1}存在跨库or，由于开关没有打开,暂不支持跨库or。如要支持，请打开开关(orm.enable.crossdbor=true)。请注意: 打开后，性能可能受到较大影响,请慎用!!!",
                                        new Object[] {entityName, entityName1}));
                            }
                        }
                    }
                }
            }
        }
        // The conflicting pair and the root are checked for cross-schema mappings; a true result
        // confirms the cross-database OR.
        if (result) {
            result = canNotCrossSchemaJoin(rootObjectName, entityName, entityName1, ctx, items);
        }
        return result;
    }

    /**
     * Returns false when, among the two conflicting entities and the root, some table maps through
     * TenantAccountCrossDBRuntime to a different cross-database table under another entity's route
     * key. Returns true otherwise, including when the CROSSSCHEMA switch is off or any step
     * throws, so the rewrite still happens in those cases.
     */
    private static boolean canNotCrossSchemaJoin(String rootName, String entityName, String entityName1, QContext ctx,
            Map<String, EntityItem> items) {
        try {
            if (!ORMConfig.CROSSDBOR_CROSSSCHEMA.getBoolean()) {
                return true;
            }
            Set<String> entityNames = new HashSet<>();
            entityNames.add(entityName);
            entityNames.add(entityName1);
            entityNames.add(rootName);
            for (String name : entityNames) {
                if (name == null) {
                    continue;
                }
                IDataEntityType entityType = items.get(name).entityType;
                TenantAccountCrossDBRuntime.parseEntityTables(entityType, ctx.getEntityTypeCache());
                String crossToRouteKey = entityType.getDBRouteKey();
                for (String name1 : entityNames) {
                    IDataEntityType entityType1 = items.get(name1).entityType;
                    String table = entityType1.getAlias().toLowerCase();
                    TenantAccountCrossDBRuntime.parseEntityTables(entityType1, ctx.getEntityTypeCache());
                    String crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(table, crossToRouteKey, true);
                    if (!table.equals(crossDBTable)) {
                        // 表在该路由下被映射为跨库表，不比较db，按schema判断
                        return false;
                    }
                }

            }
            return true;
        } catch (Exception e) {
            logger.error("judge cross join error", e);
            return true;
        }
    }

    /**
     * 按子实体全名对跨库or的qfilter分组
     */
    private static Map<String, List<QFilter>> groupQFilterByFullObjectName(QContext ctx, String rootObjectName,
            QFilter filter, Map<String, Set<DBConfig>> configs) {
        // The group key is the root-prefixed entity path: root "bill" and property "org.name" give
        // "bill.org". For multi-type basedata, the value's join property replaces the path.
        Map<String, List<QFilter>> map = new HashMap<>();
        String filterProperty = getFilterProperty(ctx, filter, rootObjectName);
        // The top-level filter stays in place when it is on the root or when every entity along
        // its path shares the root's database.
        if (isPropertyOfMainEntity(filterProperty) || isSameDB(filterProperty, rootObjectName, configs)) {
            // 如果subfilter的property为主实体的property，不纳入group的过滤条件。这里也包括实体对应的数据库相同的情况
        } else {
            // filter的property为子实体的property，纳入group的过滤条件
            List<QFilter> mapFilters = new ArrayList<>();
            mapFilters.add(filter);
            int index = filterProperty.lastIndexOf(".");
            String key = rootObjectName + "." + filterProperty.substring(0, index);
            // Multi-type basedata filters are grouped under their join property, which
            // handMultiTypeBasedata later resolves.
            if (filter.getValue() instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue multiBaseDataVale = (MultiBaseDataFilterValue) filter.getValue();
                key = rootObjectName + "." + multiBaseDataVale.getJoinProperty();
            }
            map.put(key, mapFilters);
        }
        // Nested filters pass the same test; filters with the same key share one list, in the
        // order they are met.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String nestFilterProperty = getFilterProperty(ctx, nestFilter, rootObjectName);
            if (isPropertyOfMainEntity(nestFilterProperty)
                || isSameDB(nestFilterProperty, rootObjectName, configs)) {
                continue;
            }
            int index = nestFilterProperty.lastIndexOf(".");
            String nestFilterFullObjectName = rootObjectName + "." + nestFilterProperty.substring(0, index);
            if (nestFilter.getValue() instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue multiBaseDataVale = (MultiBaseDataFilterValue) nestFilter.getValue();
                nestFilterFullObjectName = rootObjectName + "." + multiBaseDataVale.getJoinProperty();
            }
            List<QFilter> filters = map.get(nestFilterFullObjectName);
            if (filters == null) {
                filters = new ArrayList<>();
                map.put(nestFilterFullObjectName, filters);
            }
            filters.add(nestFilter);
        }
        return map;

    }

    /**
     * A property without a dot belongs to the root entity.
     */
    private static boolean isPropertyOfMainEntity(String property) {
        return !property.contains(".");
    }

    /**
     * @param property 子filter对应的property
     * @param rootObjectName 主实体名称
     * @param configs 所有的配置信息
     * @return 属性路径上的各子实体是否都与主实体属于同一个db
     */
    private static boolean isSameDB(String property, String rootObjectName, Map<String, Set<DBConfig>> configs) {
        // Walks every prefix of the path: "a.b.name" checks root.a.b and then root.a against the
        // root's configs. A missing config set or any pair that cannot share gives false, and a
        // path with no dot gives true.
        while (true) {
            int index = property.lastIndexOf(".");
            if (index == -1) {
                break;
            }
            String subEntityKey = rootObjectName + "." + property.substring(0, index);
            Set<DBConfig> dbConfigs = configs.get(rootObjectName);
            Set<DBConfig> propertyConfigs = configs.get(subEntityKey);
            if (dbConfigs == null || propertyConfigs == null) {
                return false;
            }
            for (DBConfig config : dbConfigs) {
                for (DBConfig innerConfig : propertyConfigs) {
                    if (!config.canSharing(innerConfig)) {
                        return false;
                    }
                }
            }
            property = property.substring(0, index);
        }
        return true;
    }

    /**
     * Returns the column the id query selects and the parent path is matched on. This is the
     * parent's pk for an entry entity, the pk of the nearest non-multi ancestor for multi-type
     * basedata, and the entity's own pk otherwise.
     */
    private static String getPrimaryKey(IDataEntityType dt) {
        String pk;
        if (ORMConfiguration.isEntryEntityType(dt)) {
            pk = dt.getParent().getPrimaryKey().getAlias();
        } else if (ORMConfiguration.isMulBasedata(dt)) {
            // 多类型基础资料，pk是主基础资料的字段
            pk = getMultiPrimaryKey(dt);
        } else {
            pk = dt.getPrimaryKey().getAlias();
        }
        return pk;
    }

    /**
     * Climbs while the parent is itself multi-type basedata; if the chain ends in a null parent
     * first, the starting entity's own pk column is returned.
     */
    private static String getMultiPrimaryKey(IDataEntityType dt) {
        String primaryKey = dt.getPrimaryKey().getAlias();
        IDataEntityType parent;
        while (true) {
            parent = dt.getParent();
            if (parent == null) {
                break;
            }
            if (ORMConfiguration.isMulBasedata(parent)) {
                dt = parent;
            } else {
                primaryKey = parent.getPrimaryKey().getAlias();
                break;
            }
        }
        return primaryKey;
    }

    /**
     * 分录属性取父实体的主键字段，其他属性取自身字段。
     */
    private static String getField(IDataEntityProperty dp) {
        // Entry properties compare on the parent's pk column, which queryInDB then checks against
        // getPrimaryKey to decide whether an id query is needed.
        if (entryProp.isAssignableFrom(dp.getClass())) {
            return dp.getParent().getPrimaryKey().getAlias();
        }
        return dp.getAlias();
    }

    /**
     * 属性所在的表名，有表分组时追加分组后缀
     */
    private static String getTable(IDataEntityProperty dp) {
        // For example, parent table "t_a" with group "x" gives "t_a_x".
        String table = dp.getParent().getAlias();
        String tableGroup = dp.getTableGroup();
        if (tableGroup != null && tableGroup.length() > 0) {
            table = table + '_' + tableGroup;
        }
        return table;
    }

    /**
     *
     * @param rs 结果集
     * @param isNumber
     *            表主键是否是数字
     * @return id 集合
     * @throws Exception
     */
    private static Object[] parseIds(ResultSet rs, boolean isNumber) throws Exception {
        // A HashSet drops duplicate ids, so the returned array has no duplicates and no defined
        // order.
        Set<Object> list = new HashSet<Object>();
        if (isNumber) {
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
        } else {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        if (list.size() == 0) {
            return emptyIds;
        }
        Object[] ret = new Object[list.size()];
        int i = 0;
        for (Object id : list) {
            ret[i++] = id;
        }
        return ret;
    }

    /**
     * Converts a full-text (ftlike or match) filter through QMatches into an ordinary comparison.
     * If the converted value is non-empty, the filter takes the converted property, operator and
     * value and is re-queried through queryInDB. Otherwise it becomes the constant-false "1 != 1".
     */
    private static void handFtlike(QContext ctx, QFilter filter, Map<String, Set<DBConfig>> configs) {
        String rootObjName = ctx.getMainEntityItem().getFullObjectName();
        QParameter qParameter = QMatches.toQParameter(ctx, rootObjName, new Object(), filter);
        QFilter matchTransferQFilter = qParameter.getMatchTransferQFilter();
        boolean hasParameter = hasParameter(matchTransferQFilter.getValue());
        filter.maskCurrent();
        if (hasParameter) {
            // For a fuzzy hint, the original value and the hint are kept so that joinQuestionMark
            // applies the percent handling when the SQL is built; otherwise the converted value is
            // used as it is.
            if (ORMUtil.isFuzzyQuery(matchTransferQFilter.getQFilterHint())) {
                filter.__setProperty(matchTransferQFilter.getProperty());
                filter.__setCP(matchTransferQFilter.getCP());
                filter.__setValue(matchTransferQFilter.getOriginValue());
                filter.setQFilterHint(matchTransferQFilter.getQFilterHint());
            } else {
                filter.__setProperty(matchTransferQFilter.getProperty());
                filter.__setCP(matchTransferQFilter.getCP());
                filter.__setValue(matchTransferQFilter.getValue());
            }
            // Without a dot, the converted property belongs to the root and is left for the main
            // query.
            int lastDotIndex = filter.getProperty().lastIndexOf(".");
            if (lastDotIndex == -1) {
                return;
            }
            Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
            List<QFilter> list = new ArrayList<>();
            list.add(filter);
            // The group key is root-prefixed like the keys from groupQFilterByFullObjectName, so
            // the recursion treats it as any other sub-entity group.
            newgroupFilter.put(rootObjName + "." + filter.getProperty().substring(0, lastDotIndex), list);
            queryInDB(ctx, newgroupFilter, rootObjName, configs);
        } else {
            // No row satisfies 1 != 1, so an empty full-text match makes this condition false.
            filter.__setProperty("1");
            filter.__setCP("!=");
            filter.__setValue(1);
        }
    }

    /**
     * If the size cannot be determined, any non-null value counts as having parameters.
     */
    private static boolean hasParameter(Object value) {
        try {
            return QFilterUtil.getValueSize(value) > 0;
        } catch (Exception e) {
            logger.error("hasParameter error", e);

            return value != null;
        }
    }

    private static void handleContinue(String fullObjectName, QFilter filter, Object[] result, String rootName,
            QContext ctx, Map<String, Set<DBConfig>> configs) {
        // Replaces the filter with "<path> in (result)", where path is fullObjectName without its
        // first segment, so "bill.org.group" gives "org.group".
        int propertyIndex = fullObjectName.indexOf(".");
        String newProperty = fullObjectName.substring(propertyIndex + 1);
        filter.__setProperty(newProperty);
        filter.__setCP("in");
        // A null or empty result means no sub-entity row matched.
        if (result != null && result.length > 0) {
            filter.__setValue(result);
            int dotIndex = newProperty.lastIndexOf(".");
            if (dotIndex > -1) {
                // Once the remaining path shares the root's database, the main query can evaluate
                // it, so the recursion stops.
                if (isSameDB(newProperty, rootName, configs)) {
                    return;
                }
                EntityItem entityItem = ctx.getEntityItem(
                    ctx.getMainEntityItem().getFullObjectName() + "." + newProperty.substring(0, dotIndex));
                // The entry type is recognised by its class name.
                if (entityItem != null && "kd.bos.entity.EntryType"
                    .equals(entityItem.entityType.getClass().getName())) {
                    // 分录不做多次递归查询
                    return;
                }
                // The recursion key drops the last segment, so "bill.org.group" becomes
                // "bill.org", where the filter on "org.group" is resolved next.
                int lastDotIndex = fullObjectName.lastIndexOf(".");
                Map<String, List<QFilter>> newgroupFilter = new HashMap<>();
                List<QFilter> list = new ArrayList<>();
                list.add(filter);
                newgroupFilter.put(fullObjectName.substring(0, lastDotIndex), list);
                queryInDB(ctx, newgroupFilter, rootName, configs);
            }
        } else {
            // This is the same constant-false rewrite as in handFtlike.
            filter.__setValue(1);
            filter.__setProperty("1");
            filter.__setCP("!=");
        }
    }

    /**
     * 分录实体使用其所属单据实体的路由
     */
    private static DBRoute getDBroute(IDataEntityType dt) {
        // An entry nested in another entry of a bill resolves to the bill's route key.
        IDataEntityType billRootDT = dt;
        while (ORMConfiguration.isEntryEntityType(billRootDT)) {
            billRootDT = billRootDT.getParent();
        }
        return DBRoute.of(billRootDT.getDBRouteKey());
    }

    /**
     * Picks the id query for dp: the language-table query for multilingual properties, unless
     * single-language mode is on and the property is GL. That case, and every other property, uses
     * the plain column query. Returns the distinct matching primary keys.
     */
    public static Object[] query(String property, String pk, String field, IDataEntityProperty dp, QFilter filter,
            QContext ctx, DBRoute dbRoute, IDataEntityType dt) {
        Object[] result;
        if (ORMConfiguration.isMultiLangPropertyType(dp)) {
            if (ORMConfiguration.useSingleLang() && ORMConfiguration.isGLPropertyType(dt, property)) {
                result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
            } else {
                result = getResultLang(dt, filter, property, pk, field, ctx);
            }
        } else {
            result = getResult(pk, field, dp, filter, ctx, dbRoute, dt);
        }
        return result;
    }

    /**
     * Resolves a multi-type basedata filter one path level per pass until it sits on the value's
     * join property. For "a.b.name", the first pass queries entity "a.b" on name and rewrites the
     * filter to "a.b in (ids)", and the next pass works on "a.b". A pk comparison or a dotless
     * property jumps straight to the join property, and an empty result gives "1 != 1".
     */
    private static void handMultiTypeBasedata(QContext ctx, QFilter filter) {
        MultiBaseDataFilterValue filterValue = (MultiBaseDataFilterValue) filter.getValue();
        while (true) {
            String filterProperty = filter.getProperty();
            int index = filterProperty.lastIndexOf(".");
            if (index == -1) {
                filter.__setProperty(filterValue.getJoinProperty());
                return;
            }
            EntityItem entityItem = ctx.getEntityItem(filterProperty.substring(0, index));
            IDataEntityType dt = entityItem.entityType;
            String property = filterProperty.substring(index + 1);
            IDataEntityProperty dp = (IDataEntityProperty) dt.getProperties().get(property);
            String field = getField(dp);
            String pk = getPrimaryKey(dt);
            if (field.equals(pk)) {
                filter.__setProperty(filterValue.getJoinProperty());
                filter.__setCP("in");
                return;
            } else {
                DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
                // Each pass queries on the entity's own route key, not through getDBroute.
                Object[] result = query(property, pk, field, dp, filter, ctx, dbRoute, dt);
                String newProperty = filterProperty.substring(0, index);
                filter.__setProperty(newProperty);
                filter.__setCP("in");
                if (result != null && result.length > 0) {
                    filter.__setValue(result);
                    // With no dot left, the ids now apply directly to the join property, and the
                    // loop ends.
                    int dotIndex = newProperty.lastIndexOf(".");
                    if (dotIndex == -1) {
                        filter.__setProperty(filterValue.getJoinProperty());
                        return;
                    }
                } else {
                    filter.__setValue(1);
                    filter.__setProperty("1");
                    filter.__setCP("!=");
                    return;
                }
            }
        }
    }

    /**
     * Parses the filter property with SelectFields against rootName and converts the first field
     * into the path form used by grouping; if parsing throws, it logs and falls back to the
     * filter's own parsed property.
     */
    private static String getFilterProperty(QContext ctx, QFilter filter, String rootName) {
        try {
            PropertyField propertyField = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName).get(0);
            return getFullObjectName(propertyField, rootName, filter);
        } catch (Exception e) {
            logger.error("getFilterProperty error", e);
            PropertyField propertyField = filter.__getParsedProperty(ctx);
            return getFullObjectName(propertyField, rootName, filter);
        }
    }

    private static String getFullObjectName(PropertyField propertyField, String rootName, QFilter filter) {
        String fullObjectName = ORMUtil.getFullObjectName(rootName, propertyField);
        // When the field resolves to the root itself, the raw filter property string is returned
        // instead of the root name.
        if (rootName.equals(fullObjectName)) {
            fullObjectName = filter.getProperty();
        }
        return fullObjectName;
    }

    /**
     * For each sub-entity path in configs, if BDSync reports the entity available on its parent's
     * route, the path takes the parent's DBConfigs, so synced basedata is compared as if it lived
     * with its parent. An error on one path is logged, and that path keeps its own configs.
     */
    private static void isDBSync(Map<String, DBRoute> routes, Map<String, Set<DBConfig>> configs, QContext ctx,
            String tenantId, String accountId, Map<String, EntityItem> items) {
        for (String fullObjectName : configs.keySet()) {
            try {
                int index = fullObjectName.lastIndexOf(".");
                // Root-level keys have no parent to inherit from.
                if (index <= 0) {
                    continue;
                }
                EntityItem entityItem = getEntityItem(ctx, items, fullObjectName);
                if (entityItem == null) {
                    continue;
                }
                String entityName = entityItem.entityType.getName();
                String parentFullObjectName = fullObjectName.substring(0, index);
                DBRoute parentBbRoute = routes.get(parentFullObjectName);
                EntityItem parentEntityItem = getEntityItem(ctx, items, parentFullObjectName);
                // The parent route comes from routes when collected, otherwise from the parent
                // entity's route key; with neither, the path is skipped.
                if (parentBbRoute == null) {
                    if (parentEntityItem == null) {
                        continue;
                    } else {
                        parentBbRoute = new DBRoute(parentEntityItem.entityType.getDBRouteKey());
                    }
                }
                boolean isBDSync = BDSyncFactory.getBDSync().isAvailable(entityName, parentBbRoute);
                if (!isBDSync) {
                    continue;
                }
                // The parent's configs are reused when already resolved, otherwise fetched the
                // same way as in isExistsCrossDB.
                Set<DBConfig> dbConfigs = configs.get(parentFullObjectName);
                if (dbConfigs == null) {
                    dbConfigs =
                            DataSourceFactory.getDBConfigs(tenantId, parentBbRoute.getRouteKey(), accountId,
                                    new String[] {
                                        parentEntityItem.entityType.getAlias()});
                }

                // Only an existing key's value is replaced, so iterating the key set is not
                // disturbed.
                configs.put(fullObjectName , dbConfigs);
            } catch (Exception e) {
                logger.error("judge db sync error:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Entity items resolved during detection are preferred over a new context lookup.
     */
    private static EntityItem getEntityItem(QContext ctx, Map<String, EntityItem> items, String fullObjectName) {
        EntityItem entityItem = items.get(fullObjectName);
        if (entityItem != null) {
            return entityItem;
        }
        return ctx.getEntityItem(fullObjectName);
    }


}
