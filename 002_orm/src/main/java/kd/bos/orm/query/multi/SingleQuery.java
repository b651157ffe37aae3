/*
 * Builds and runs one SQL SELECT for one entity object, identified by its dotted full name,
 * together with the tables joined to it on a single database route. The constructor derives a
 * child QContext from the shared allCtx and builds the SQL at once. createQueryParameter collects
 * the WHERE and HAVING filters of the main object and of its joined objects, and may promote a
 * language table to stand in for its main table. doCreateQueryParameter then renders the SQL and a
 * parameter array whose order matches the placeholders. query() may rewrite large IN filters into
 * temporary tables or table variables, audits the filters, and skips provably empty queries. It
 * then adds a TOP or parallel hint, runs the SQL, wraps privacy columns, and ties release of the
 * temporary resources to the returned dataset. The opt* methods create new instances that share
 * the same filter maps, order/group lists and allCtx, copying run-time flags through
 * inheriteQueryRuntimeInfo.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.audit.sql.ForbidExpressPropertyFilter;
import kd.bos.audit.sql.ForbidPKRangeFilter;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.DB;
import kd.bos.db.DBExt;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;
import kd.bos.db.QueryMeta;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.MergeDBBeacon;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.cache.CacheableLazyQueryHashJoinDataSet;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.hugein.HugeInConfig.OptType;
import kd.bos.orm.query.hugein.HugeInUtil;
import kd.bos.orm.query.optimize.JoinDBTodo;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.bos.orm.query.privacy.PrivacyDataSet;
import kd.bos.orm.query.privacy.PrivacyFieldInfo;
import kd.bos.orm.query.privacy.PrivacyPeekingDataSet;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;

public class SingleQuery {

    /**
     * The trailing space matters: the TOP and parallel-hint rewrites in query() cut this exact
     * prefix off the generated SQL, which doCreateQueryParameter always starts with.
     */
    public static final String SQL_KEY_SELECT = "SELECT ";
    private static final String SQL_KEY_DISTINCT = "DISTINCT ";

    /**
     * query() tests this longer prefix first, because a DISTINCT statement also starts with the
     * plain SELECT prefix.
     */
    private static final String SQL_KEY_SELECT_DISTINCT = "SELECT " + SQL_KEY_DISTINCT;

    /**
     * When on, a filter keyed by a language or extend join's alias is copied into that join's ON
     * clause, but only when every filter is AND-connected (see doCreateQueryParameter).
     */
    private static boolean ENABLE_INNERJOIN = true;

    /**
     * Chooses the join-table ordering used by sortJoinTable: alias depth and name when true, the
     * ON-condition chain otherwise.
     */
    private static boolean SORT_JOINTABLE_BYWORDS = false;

    static {
        // Each flag starts from its field initializer, and the registered callback overwrites it
        // whenever the configured value changes.
        ConfigurationUtil.observeBoolean("orm.opt.innerjoin.enable", ENABLE_INNERJOIN, given -> ENABLE_INNERJOIN = given);
        ConfigurationUtil.observeBoolean("orm.opt.sortjointable.bywords", SORT_JOINTABLE_BYWORDS,
                given -> SORT_JOINTABLE_BYWORDS = given);
    }

    // 用多语表替换主表的优化开关
    private static final boolean ENABLE_OPTIMIZE_LANG_MAINTABLE = Boolean
            .parseBoolean(System.getProperty("orm.optimize.langmaintable", "true"));
    private static final Log log = LogFactory.getLog(SingleQuery.class);
    /**
     * Entity type of the main object, whose table goes into FROM unless its language table
     * replaces it.
     */
    private IDataEntityType entityType;
    /**
     * Dotted object path that keys the filter maps; a name with no '.' is a root object, and only
     * root objects are considered for the Distinctable check.
     */
    private String fullObjName;
    /**
     * Columns to select; replaced by removeInnerField and rebuilt by the opt* methods.
     */
    private PropertyField[] selectFields;
    /**
     * Join (ON) filters keyed by object full name. The map is shared with every query made by the
     * opt* methods, and optInFilter puts temp-table join filters into it.
     */
    private Map<String, QFilter> allJoinFilterMap;
    /**
     * WHERE filters keyed by object full name; shared with derived queries, and optResetFilter
     * writes to it.
     */
    private Map<String, QFilter> allFilterMap;
    /**
     * Objects whose HAVING and ON filters belong to this query. It starts with fullObjName and is
     * widened by inheriteQueryRuntimeInfo when queries are merged.
     */
    private Set<String> curFilterObjSet = new HashSet<String>();
    /**
     * Fields pushed into ctx before the SQL is built, so their join tables exist when the join
     * list is read.
     */
    private List<PropertyField> performJoinFieldList;
    /**
     * All order-by items of the whole query; getOrderInfoList keeps only those whose object is in
     * myFullObjNameSet.
     */
    private List<OrderByInfo> allOrderByList;
    private List<GroupByInfo> allGroupByList;
    private Map<String, QFilter> allHavingFilterMap;
    /**
     * top >= 0 turns on the TOP rewrite in query(). When limit > 0, the rewrite uses "TOP
     * limit,start" instead of "TOP top".
     */
    private int top;
    private int start;
    private int limit;
    private DBRoute dbRoute;
    private String parentFK;
    /**
     * Context of the whole multi-object query, shared by every SingleQuery built from it; ctx is
     * this query's own child context holding its joins and aliases.
     */
    private QContext allCtx;
    private QContext ctx;
    /**
     * Objects covered by this SQL: the main object, the joined objects other than extend and
     * multi_lang tables, and every object ctx reports as selected. It only grows, including across
     * rebuilds.
     */
    private Set<String> myFullObjNameSet = new HashSet<String>();
    /**
     * Cached SQL and parameters. getQueryParameter and query() rebuild it when shouldRebuildSQL is
     * set or the WHERE contains an exists filter.
     */
    private QueryParameter queryParameter = null;
    /**
     * Either this or isForceInnerJoin makes isInnerJoin report true.
     */
    private boolean withUserOriginFilter = false;
    private boolean isForceInnerJoin = false;
    /**
     * WHERE and HAVING filters already rendered into SQL; derived queries receive a copy of this
     * set.
     */
    private Set<QFilter> usedFilterAndHavingSet = new HashSet<QFilter>();
    /**
     * When true, query() returns an empty dataset without touching the database or running any
     * optimization.
     */
    private boolean emptyQuery = false;
    private boolean orderByOnSQL = true;
    private Set<DBConfig> dbConfigSet;
    /**
     * Set by removeInnerField and by the IN-filter optimizations; createQueryParameter clears it
     * in its finally block, so it is cleared even when building fails.
     */
    private boolean shouldRebuildSQL = false;
    /**
     * Recomputed on every SQL build, before table names are resolved, because cross-database table
     * naming depends on it.
     */
    private boolean isWithCrossDBObjectOrFilter = false;
    /**
     * When true, optMerge keeps the sub query's key columns that duplicate the parent FK column
     * (needRemoveMultilBaseDatePkId returns false).
     */
    private boolean shouldSelectPk;

    // 是否存在子查询
    private boolean existsSubquery = false;
    // 子查询
    private SingleQuery subQuey;
    /**
     * Lower-cased table name mapped to lower-cased object name, filled while FROM and JOIN are
     * rendered; a language table used as FROM maps to the object name plus "_l".
     */
    private Map<String, String> tableToEntity = new HashMap<>();
    /**
     * Carried over unchanged by every opt* method into the query it returns.
     */
    private List<QueryTreeNode> subQueryNodes = new ArrayList<>();
    private QFilter existsQFilter;

    /**
     * Convenience form that always builds the SQL in non-silent mode; the opt* methods use it and
     * set shouldSelectPk on the new instance themselves.
     */
    private SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
        PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
        Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
        List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
        Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx,
        boolean withUserOriginFilter, boolean orderByOnSQL) {
        this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
            allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx,
            withUserOriginFilter, true, orderByOnSQL);
    }

    /**
     * shouldSelectPk is set only after the delegate has already built the SQL, which does not read
     * it; it matters later in optMerge.
     */
    SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
        PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
        Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
        List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
        Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx,
        boolean withUserOriginFilter, boolean initQueryParameter, boolean orderByOnSQL, boolean shouldSelectPk) {
        this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
            allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx,
            withUserOriginFilter, initQueryParameter, orderByOnSQL);
        this.shouldSelectPk = shouldSelectPk;
    }

    /**
     * The SQL is generated inside this constructor, so all filter maps and order/group lists must
     * be complete before construction.
     */
    SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
           PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
           Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
           List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
           Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx,
           boolean withUserOriginFilter, boolean initQueryParameter, boolean orderByOnSQL) {
        this.parentFK = parentFK;
        this.entityType = entityType;
        this.fullObjName = fullObjName;
        this.selectFields = selectFields;
        this.performJoinFieldList = performJoinFieldList;
        this.allJoinFilterMap = allJoinFilterMap;
        this.allFilterMap = allFilterMap;
        this.allOrderByList = allOrderByList;
        this.allGroupByList = allGroupByList;
        this.allHavingFilterMap = allHavingFilterMap;
        this.withUserOriginFilter = withUserOriginFilter;
        this.orderByOnSQL = orderByOnSQL;
        this.top = top;
        this.start = start;
        this.limit = limit;
        this.curFilterObjSet.add(fullObjName);

        boolean silenceHandleAllFilterAndOrderAndGroupBy;
        // The route actually used comes from ReuseDBRoute, based on the entity type and the route
        // given, and may differ from the argument.
        this.dbRoute = ReuseDBRoute.useDBRoute(entityType, dbRoute);
        
        this.allCtx = allCtx;
        // initQueryParameter == false creates the child context in silent mode for filter,
        // order-by and group-by handling.
        silenceHandleAllFilterAndOrderAndGroupBy = !initQueryParameter;
        MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
        
        // The child context shares the entity type cache, hint, distinct rule and alias map with
        // allCtx, so aliases stay consistent across the queries of one request.
        this.ctx = new QContext(entityType, fullObjName, selectFields,
                allCtx.getEntityTypeCache(), allCtx.getORMHint(), allCtx.getDistinctable(),
                silenceHandleAllFilterAndOrderAndGroupBy, allCtx.getSimpleEntityAliasMap(), allCtx);

        // 解析租户账户表
        TenantAccountCrossDBRuntime.parseEntityTables(entityType, allCtx.getEntityTypeCache());

        // Building here fills ctx's join-table list and myFullObjNameSet, which later calls such
        // as getOrderInfoList, getTables and optInFilter rely on.
        this.queryParameter = createQueryParameter();
    }

    /**
     * Non-peeking run. When finallySingleQuery is true, the TOP rewrite applies and inner fields
     * are dropped before the SQL is used.
     */
    public DataSet query(String algoKey, boolean finallySingleQuery) {
        return (DataSet) query(algoKey, finallySingleQuery, -1, true);
    }

    /**
     * Always treated as the final query, so TOP applies, but inner fields are kept.
     */
    public DataSet queryWithTop(String algoKey) {
        return (DataSet) query(algoKey, true, -1, false);
    }

    public DataSet queryWithTop(String algoKey, boolean removeInnerField) {
        return (DataSet) query(algoKey, true, -1, removeInnerField);
    }

    /**
     * Not treated as final, so no TOP clause is added even when top >= 0.
     */
    public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
        return (PeekingDataSet) query(algoKey, false, peekingSize, false);
    }

    /**
     * Delegates to the cacheable lazy hash-join dataset, which receives this query and the cost
     * threshold.
     */
    public PeekingDataSet queryPeekingForLazyHashJoin(String algoKey, int roleOnCostThreshold) {
        return CacheableLazyQueryHashJoinDataSet.queryPeekingForHashJoin(this,
            new QueryHashJoinDataSetContext(roleOnCostThreshold));
    }

    public PeekingDataSet queryPeekingWithTop(String algoKey, int peekingSize) {
        return (PeekingDataSet) query(algoKey, true, peekingSize, false);
    }

    /**
     * Overwrites top, start and limit on this instance for good. For example, queryTop 50 gives
     * start 0 and limit 50, so the SQL becomes "SELECT TOP 50,0 ...".
     */
    public PeekingDataSet queryPeekingWithTopForLazyQuery(String algoKey, int peekingSize,
            int queryTop) {
        top = queryTop;
        start = 0;
        limit = queryTop;
        return queryPeekingWithTop(algoKey, peekingSize);
    }

    /**
     * Order matters. The empty flag is checked before any optimization. optInFilter may rewrite
     * filters and rebuild the SQL before auditing and the 1!=1 check read it. Inner-field removal
     * and the exists check run last, so the final rebuild sees all changes.
     */
    private Object query(String algoKey, boolean finallySingleQuery, int peekingSize, boolean removeInnerField) {

        JoinDBTodo.test();
        
        boolean peeking = peekingSize > 0;
        // No temp resources exist yet, so an early return here needs no release.
        if (emptyQuery) {
            if (peeking) {
                return EmptyDataSet.createEmptyPeekingDataSet(algoKey, this.selectFields);
            } else {
                return EmptyDataSet.createEmptyDataSet(algoKey, this.selectFields);
            }
        }

        // A non-null result holds temp tables created for large IN lists; they stay alive until
        // the returned dataset is closed.
        AutoRelease autoRelease = optInFilter();
        auditFilter();
        
        // 条件中含1!=1且全部为and连接时不执行查询
        if (QueryConfig.isOneNotEqualsOneEnable()) {
            QFilter whereQFilter = queryParameter.genQueryParameterWhereQFilter;
            if (whereQFilter != null) {
                // Renders the stored WHERE filter again against ctx just to inspect its SQL text.
                boolean flag = whereQFilter.toQParameter(ctx).getSql().contains("1!=1");
                List<QFilterNest> nests = whereQFilter.getNests(true);

                for (QFilterNest nest : nests) {
                    if (!nest.isAnd()) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    log.info("查询语句不执行:\n" + queryParameter.getSql());
                    return peeking ? EmptyDataSet.createEmptyPeekingDataSet(algoKey, this.selectFields)
                            : EmptyDataSet.createEmptyDataSet(algoKey, this.selectFields);
                }
            }

        }
        
        // May drop inner fields and mark the SQL for rebuilding.
        removeInnerField(finallySingleQuery, removeInnerField);
        // A WHERE holding an exists filter always forces a rebuild here.
        if (containsExists(queryParameter.genQueryParameterWhereQFilter)) {
            shouldRebuildSQL = true;
        }

        if (shouldRebuildSQL) {
            queryParameter = createQueryParameter();
        }

        String sql = queryParameter.sql;
        
        // With top 10 and limit 0, "SELECT a FROM t" becomes "SELECT TOP 10 a FROM t". With limit
        // 20 and start 40, it becomes "SELECT TOP 20,40 a FROM t". DISTINCT stays in front of TOP.
        if (finallySingleQuery && top >= 0) {
            if (sql.startsWith(SQL_KEY_SELECT_DISTINCT)) {
                if (limit > 0) {
                    sql = SQL_KEY_SELECT_DISTINCT + "TOP " + limit + "," + start + ' '
                        + sql.substring(SQL_KEY_SELECT_DISTINCT.length());
                } else {
                    sql = SQL_KEY_SELECT_DISTINCT + "TOP " + top + ' '
                        + sql.substring(SQL_KEY_SELECT_DISTINCT.length());
                }
            } else {
                if (limit > 0) {
                    sql = SQL_KEY_SELECT + "TOP " + limit + "," + start + ' '
                        + sql.substring(SQL_KEY_SELECT.length());
                } else {
                    sql = SQL_KEY_SELECT + "TOP " + top + ' '
                        + sql.substring(SQL_KEY_SELECT.length());
                }
            }
        }

        // The substring starts one character early, keeping the space after SELECT. For example,
        // "SELECT TOP 10 a" becomes "SELECT <hint> TOP 10 a".
        boolean withParallel = QueryConfig.isParallelAlwaysEnable();
        if (withParallel) {
            sql = SQL_KEY_SELECT + QueryConfig.getParallelHint()
                + sql.substring(SQL_KEY_SELECT.length() - 1);
        }

        final String fullSQL = "/*ORM*/ " + sql;
        Object ret = null;
        try {
            if (peeking) {
                PeekingDataSet pds;
                // With the queryAlone hint, the same call runs inside DB.queryAlone.
                if (ctx.getORMHint().isQueryAlone()) {
                    pds = (PeekingDataSet) DB.queryAlone(() -> {
                        return DBExt.queryPeekingDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, peekingSize, createQueryMeta());
                    });
                } else {
                    pds = DBExt.queryPeekingDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, peekingSize, createQueryMeta());
                }
                // Closing of the optimisation's temporary resources is tied to the closing of the
                // returned dataset (the privacy wrapper, if one is created).
                ret = handPrivacyData(pds, autoRelease, dbRoute);
            } else {
                DataSet ds;
                if (ctx.getORMHint().isQueryAlone()) {
                    ds = (DataSet) DB.queryAlone(() -> {
                        return DBExt.queryDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, createQueryMeta());
                    });
                } else {
                    ds = DBExt.queryDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, createQueryMeta());
                }
                ret = handPrivacyData(ds, autoRelease, dbRoute);
            }
        } catch (Exception e) {
            // Exceptions pass through unchanged; the catch exists only alongside the finally.
            throw e;
        } finally {
            // Runs on success and on failure, so the temp resources learn that the statement has
            // been executed either way.
            if (autoRelease != null) {
                autoRelease.onQueried();

            }
        }
        // The returned dataset, wrapped or not, calls close on the release object when it is
        // closed.
        if (autoRelease != null) {
            ((DataSet) ret).addListener(autoRelease::close);
        }
        return ret;
    }

    /**
     * Returns the dataset unwrapped when privacy handling is off or no selected column is a
     * privacy field. Any exception while building the wrapper is logged, and the plain dataset is
     * returned instead of failing the query.
     */
    private PeekingDataSet handPrivacyData(PeekingDataSet pds, final AutoRelease autoRelease,
        DBRoute dbRoute) {
        try {
            if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
                return pds;
            }
            // The key column alias lets the wrapper tie each row to its record.
            String pkAlias = PrivacyDataQuery.getPkAlias(selectFields, this.entityType);
            Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery
                .getPrivacyFields(pds.getRowMeta(),
                    this.selectFields, allCtx.getMainEntityItem().getFullObjectName(), pkAlias,
                    allCtx);
            if (privacyFields == null || privacyFields.isEmpty()) {
                return pds;
            }
            PrivacyPeekingDataSet ppds = new PrivacyPeekingDataSet(pds, pkAlias, dbRoute,
                this.entityType.getAlias(), privacyFields);

            if (autoRelease != null) {
                ppds.addListener(new DataSet.Listener() {
                    @Override public void beforeClosed() {
                        autoRelease.close();
                    }
                });
            }

            return ppds;
        } catch (Exception e) {
            log.error("handle privacy field error", e);
            return pds;
        }
    }

    /**
     * Same as the peeking variant, for a plain DataSet.
     */
    private DataSet handPrivacyData(DataSet ds, final AutoRelease autoRelease,
        DBRoute dbRoute) {
        try {
            if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
                return ds;
            }
            String pkAlias = PrivacyDataQuery.getPkAlias(selectFields, this.entityType);
            Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery
                .getPrivacyFields(ds.getRowMeta(),
                    this.selectFields, allCtx.getMainEntityItem().getFullObjectName(), pkAlias,
                    allCtx);
            if (privacyFields == null || privacyFields.isEmpty()) {
                return ds;
            }
            PrivacyDataSet ppds = new PrivacyDataSet(ds, pkAlias, dbRoute,
                    this.entityType.getAlias(), privacyFields);

            if (autoRelease != null) {
                ppds.addListener(new DataSet.Listener() {
                    @Override
                    public void beforeClosed() {
                        autoRelease.close();
                    }
                });
            }

            return ppds;
        } catch (Exception e) {
            log.error("handle privacy field error", e);
            return ds;
        }
    }
    
    /**
     * Returns null when the optimization is off, in split_in mode, or when no filter produced a
     * release object. Table-variable rewrites create no release object but still set
     * shouldRebuildSQL, so query() rebuilds the SQL later.
     */
    public AutoRelease optInFilter() {
        if (!HugeInConfig.isEnableOpt() || HugeInConfig.getOptType() == OptType.split_in)
            return null;
        
        try {

            List<AutoRelease> all = new ArrayList<>();
            Set<String> objNameSet = new HashSet<>();
            // Starts from the objects whose filters belong to this query, then adds joined entry
            // objects nested under them.
            objNameSet.addAll(getCurFilterObjSet());
            
            // Sorting first places each join after the table it joins on. An object like
            // "bill.entry.sub" can then match "bill.entry", which was added earlier in this loop.
            sortJoinTable();
            List<JoinTableInfo> joinTableList = ctx.getJoinTableList();
            for (JoinTableInfo jti : joinTableList) {
                String joinObjectFullName = jti.getTableAlias();
                boolean shouldAdd = false;
                for (String name : objNameSet) {
                    // Matches only when the join alias starts with a collected name plus "." and
                    // the joined entity is an entry. For example, "bill" admits "bill.entry" when
                    // that is an entry type.
                    if (joinObjectFullName.startsWith(name + ".")
                            && ORMConfiguration.isEntryEntityType(jti.getEntityItem().entityType)) {
                        shouldAdd = true;
                        break;
                    }
                }
                if (shouldAdd) {
                    objNameSet.add(joinObjectFullName);
                }
            }

            for (String objName : objNameSet) {
                
                QFilter whereFilter = allFilterMap.get(objName);
                if (whereFilter != null) {
                    optInFilter(whereFilter, all);
                }
                // 优化having条件
                QFilter havingFilter = allHavingFilterMap.get(objName);
                if (havingFilter != null) {
                    optInFilter(havingFilter, all);
                }
            }
            
            if (all.isEmpty()) {
                return null;
            }
            
            // Rebuilds at once so queryParameter reflects the rewritten filters, whether one
            // release object is returned or several.
            if (all.size() == 1) {
                queryParameter = createQueryParameter();
                return all.get(0);
            }

            // 多个优化结果合并为一个释放对象
            queryParameter = createQueryParameter();
            // Combines several release objects so query() can treat them as one; close and
            // onQueried are forwarded to each in turn.
            return new AutoRelease() {
                @Override
                public void close() {
                    for (AutoRelease ar : all) {
                        ar.close();
                    }
                }

                @Override
                public void onQueried() {
                    for (AutoRelease ar : all) {
                        ar.onQueried();
                    }
                }
            };

        } catch (Exception e) {
            // Checked exceptions are rethrown as runtime exceptions.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    /**
     * Rewrites each large IN filter found in the filter chain. It uses a table variable when the
     * database allows one; otherwise it tries a temp table joined in, then a temp table used as a
     * subquery. Each temp table adds a release object to all.
     */
    private void optInFilter(QFilter filterLinks, List<AutoRelease> all) {
        List<QFilter> inFilters = HugeInUtil.findOptInFilter(filterLinks, dbRoute);
        DBType dbType = DB.getDBType(dbRoute);
        for (QFilter filter : inFilters) {
            if (TableVariableUtil.allowUseTableVariable(dbType)) {
                // Rewrites the filter in place, with no release object to track.
                HugeInUtil.optWithVariableTable(filter, dbType);
                shouldRebuildSQL = true;
            } else {
                try {
                    // 未解析时先解析条件
                    if (filter.__getParsedPropertyFields().isEmpty()) {
                        filter.toQParameter(ctx);
                    }
                    Pair<AutoRelease, QFilter> pair =
                            HugeInUtil.optWithTemplateTableAsJoin(filter, filterLinks, dbRoute,
                                    ctx.getEntityTypeCache(), dbType, fullObjName, ctx);
                    // Join form succeeded. The new filter is rendered against ctx and stored as
                    // the join filter of its join path, or and() is called on the join filter
                    // already there; the subquery form is then skipped.
                    if (pair != null) {
                        QFilter newFilter = pair.getValue();
                        newFilter.toQParameter(ctx);
                        QFilter oldJoinFilter = allJoinFilterMap.get(newFilter.getJoinEntityPath());
                        if (oldJoinFilter == null) {
                            allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter);
                        } else {
                            oldJoinFilter = oldJoinFilter.and(newFilter);
                        }
                        all.add(pair.getKey());
                        shouldRebuildSQL = true;
                        continue;
                    }
                    AutoRelease releaseTable;
                    // Subquery form; tried only when the join form returned null.
                    if((releaseTable = HugeInUtil.optWithTemplateTableAsSubQuery(filter, dbRoute,ctx)) != null){
                        all.add(releaseTable);
                        shouldRebuildSQL = true;
                    }
                } catch (RuntimeException e) {
                	// A read-only exception from the temp-table utility is logged and the filter
                	// is left as it was; any other runtime exception propagates.
                	if(PKTempTableUtil.isReadOnlyException(e)) {
                		log.error(e);
                	}else {
                		throw e;
                	}
                }
            }
        }
    }
    /**
     * Goes through getQueryParameter, so any pending rebuild is applied first.
     */
    public SqlRequest getQuerySql() {
        QueryParameter qp = getQueryParameter();
        return new SqlRequest(qp.sql, qp.params, dbRoute, parentFK);
    }
    
    /**
     * Builds the column metadata for the result. With the convertField hint, each column gets a
     * type and nullability from its property, and privacy or encrypted columns get a conversion
     * function. Without the hint, every column is typed UnknownType and nullable.
     */
    private QueryMeta createQueryMeta() {
        boolean isConvertField = ctx.getORMHint().isConvertField();
        QueryMeta qm = new QueryMeta();
        Field[] fs = new Field[selectFields.length];
        int i = 0;
        for (PropertyField f : selectFields) {
            IDataEntityProperty dp = f.getPeropertyType();

            String name = f.getAlias();
            if (isConvertField) {
                // A complex (reference) property is described by the primary key property of its
                // complex type.
                if (dp instanceof IComplexProperty) {
                    dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
                }
                DataType dt = getDataType(f, dp);
                boolean nullable = dp != null && dp.isEnableNull();
                Field fieldItem = new Field(name, dt, nullable);

                fs[i++] = fieldItem;

                // A simple property with a non-zero privacy type looks for a sibling property
                // named with a "_pr" suffix, such as "phone_pr" for "phone". When that sibling is
                // an IPrivacyProperty, its converter is used; otherwise an encrypted property gets
                // a decrypt function.
                if (dp instanceof ISimpleProperty) {
                    // 屏蔽字段
                    if (((ISimpleProperty) dp).getPrivacyType() != 0) {
                        if (dp.getParent() != null) {
                            String privacyName = dp.getName() + "_pr";
                            IDataEntityProperty privacyProp = dp.getParent().getProperties()
                                .get(privacyName);
                            if (privacyProp instanceof IPrivacyProperty) {
                                qm.setTransFunction(fieldItem,
                                    FieldDecrypt.getPrivacyConverter((IPrivacyProperty) privacyProp));
                            }
                        }
                    } else if (((ISimpleProperty) dp).isEncrypt()) {
                        qm.setTransFunction(fieldItem,
                            FieldDecrypt.get((ISimpleProperty) dp));
                    }
                }
            } else {
                Field fieldItem = new Field(name, DateType.UnknownType, true);

                fs[i++] = fieldItem;
            }
        }

        qm.setRowMeta(new RowMeta(fs));
        return qm;
    }

    /**
     * Resolution order: a column named NULL (any case) gives NullType; a known property gives its
     * mapped type; otherwise the literal's type is used, and UnknownType when there is neither.
     */
    private DataType getDataType(PropertyField field, IDataEntityProperty dp) {
        Object o = null;
        String fiedldName = field.getName();
        // 列名为NULL，返回NULLTYPE
        if ("NULL".equalsIgnoreCase(fiedldName)) {
            o = DateType.NullType;
		} else if (dp != null) {
            o = DataSetDataType.getDataType(dp.getPropertyType());
        } else {
            Literal literal = field.getPropertySegExpress().getLiteral();
            if (literal != null) {
                o = literal.getDataType();
            }
            if (o == null) {
                o = DateType.UnknownType;
            }
        }
        return (DataType) o;
    }

    /**
     * Checks the WHERE and HAVING filters and their nests against two audit rules, using the
     * current SQL text as evidence. It stops at the first expression audit that returns true, and
     * always stops at the first primary-key range comparison.
     */
    private void auditFilter() {
        List<QFilter> allFilter = new LinkedList<>();
        QFilter whereFilter = getWhereFilter();
        if (whereFilter != null) {
            allFilter.add(whereFilter);
            for (QFilterNest nest : whereFilter.getNests(true)) {
                allFilter.add(nest.getFilter());
            }
        }
        QFilter havingFilter = getHavingFilter();
        if (havingFilter != null) {
            allFilter.add(havingFilter);
            for (QFilterNest nest : havingFilter.getNests(true)) {
                allFilter.add(nest.getFilter());
            }
        }
        if (allFilter.isEmpty())
            return;

        // Compared case-insensitively with the filter's property, or with its value when the value
        // side is an expression.
        String pk = entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
        for (QFilter filter : allFilter) {
            if (ForbidExpressPropertyFilter.isEnable()) {
                // Expression on the property side. A value expression that is an expression or
                // cannot be parsed is audited the same way.
                PropertyField pf = filter.__getParsedProperty(ctx);
                if (pf.isExpress()) {
                    if (ForbidExpressPropertyFilter.audit(queryParameter.sql))
                        return;
                }
                if (filter.isExpressValue()) {
                    pf = filter.__getParsedExpressValue(ctx);
                    if (pf == null || pf.isExpress()) {
                        if (ForbidExpressPropertyFilter.audit(queryParameter.sql))
                            return;
                    }
                }
            }

            if (ForbidPKRangeFilter.isEnable()) {
                if ((!filter.isExpressValue() && pk.equalsIgnoreCase(filter.getProperty()))
                    || filter.isExpressValue() &&
                        pk.equalsIgnoreCase(String.valueOf(filter.getValue()))) {
                    String cp = filter.getCP();
                    // Only range operators count: a filter like "id > ?" is audited, while "id =
                    // ?" is not.
                    if (">".equals(cp) || ">=".equals(cp) || "<".equals(cp) || "<=".equals(cp)) {
                        ForbidPKRangeFilter.audit(queryParameter.sql);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Valid only after the SQL has been built, since doCreateQueryParameter computes it.
     */
    public boolean withCrossDBObjectOrFilter() {
        return isWithCrossDBObjectOrFilter;
    }

    private boolean hasCrossDBObjectOrFilter(QFilter whereFilter, QFilter havingFilter) {
        return hasCrossDBObjectOrFilter(whereFilter) || hasCrossDBObjectOrFilter(havingFilter);
    }

    /**
     * Checks only filters that have nests, meaning combined conditions. It collects every object
     * they reference, then walks each object's dotted path upward, collecting the route key of
     * each level. For example, "bill.entry.sub" adds the keys of "bill.entry.sub", "bill.entry"
     * and "bill". Keys that do not all resolve to one database return true.
     */
    private boolean hasCrossDBObjectOrFilter(QFilter filterChain) {
        if (filterChain != null) {
            Set<String> objectNames = new HashSet<>(4);
            Set<String> routeKeys = new HashSet<>(4);
            for (QFilter filter : filterChain.recombine()) {
                List<QFilterNest> nests = filter.getNests(true);
                if (!nests.isEmpty()) {
                    objectNames.clear();
                    for (PropertyField pf : filter.__getParsedPropertyFields()) {
                        objectNames.add(pf.getFullObjectName());
                    }
                    for (QFilterNest nest : nests) {
                        for (PropertyField pf : nest.getFilter().__getParsedPropertyFields()) {
                            objectNames.add(pf.getFullObjectName());
                        }
                    }

                    // 简单实现，判断组合条件中使用的对象是否分布在多个数据库
                    routeKeys.clear();
                    for (String fullName : objectNames) {
                        while (true) {
                            String routeKey =
                                    ctx.getEntityItem(fullName).entityType.getDBRouteKey()
                                        .toLowerCase();
                            routeKeys.add(routeKey);
                            int i = fullName.lastIndexOf('.');
                            if (i == -1) {
                                break;
                            }
                            fullName = fullName.substring(0, i);
                        }
                    }
                    if (!TenantAccountCrossDBRuntime.useSameDB(routeKeys)) {
                        // When cross-database support is off and the system property
                        // orm.crossdb.check is true, a mixed-database combined condition throws
                        // instead.
                        if (!TenantAccountCrossDBRuntime.isCrossDBEnable()
                            && Boolean.parseBoolean(System.getProperty("orm.crossdb.check", "false"))) {
                            throw new RuntimeException("Found cross object or filter (crossdb disabled): " + filter);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setEmptyQuery(boolean emptyQuery) {
        this.emptyQuery = emptyQuery;
    }

    public QContext getAllCtx() {
        return allCtx;
    }

    public QContext getCtx() {
        return ctx;
    }

    /**
     * The result depends on myFullObjNameSet, which grows during SQL building, so calls made after
     * a build can return more items.
     */
    public List<OrderByInfo> getOrderInfoList() {
        List<OrderByInfo> ret = new ArrayList<OrderByInfo>();
        for (OrderByInfo orderBy : allOrderByList) {
            if (myFullObjNameSet.contains(orderBy.getFullObjectName())) {
                ret.add(orderBy);
            }
        }
        return ret;
    }

    public List<GroupByInfo> getGroupByInfoList() {
        List<GroupByInfo> ret = new ArrayList<GroupByInfo>();
        for (GroupByInfo groupBy : allGroupByList) {
            if (myFullObjNameSet.contains(groupBy.getFullObjectName())) {
                ret.add(groupBy);
            }
        }
        return ret;
    }

    public boolean isInnerJoin() {
        return isForceInnerJoin || withUserOriginFilter;
    }

    public void forceInnerJoin() {
        isForceInnerJoin = true;

    }

    /**
     * Turning the flag on also forces an inner join; turning it off leaves an earlier forced inner
     * join in place.
     */
    void setWithUserOriginFilter(boolean withUserOriginFilter) {
        this.withUserOriginFilter = withUserOriginFilter;
        if (withUserOriginFilter) {
            forceInnerJoin();
        }
    }

    public boolean withWhereFilter() {
        for (String objName : myFullObjNameSet) {
            QFilter objFilter = allFilterMap.get(objName);
            if (objFilter != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each filter before combining, so and() never changes the entries of the shared map.
     * This covers myFullObjNameSet, whereas the HAVING and ON getters below use curFilterObjSet.
     */
    public QFilter getWhereFilter() {
        QFilter ret = null;
        for (String objName : myFullObjNameSet) {
            QFilter objFilter = allFilterMap.get(objName);
            if (objFilter == null) {
                continue;
            }
            objFilter = objFilter.copy();
            if (ret == null) {
                ret = objFilter;
            } else {
                ret = ret.and(objFilter);
            }
        }
        return ret;
    }

    public QFilter getHavingFilter() {
        QFilter ret = null;
        for (String objName : curFilterObjSet) {
            QFilter objFilter = allHavingFilterMap.get(objName);
            if (objFilter == null) {
                continue;
            }
            objFilter = objFilter.copy();
            if (ret == null) {
                ret = objFilter;
            } else {
                ret = ret.and(objFilter);
            }
        }
        return ret;
    }

    /**
     * Used to check the ON filters for join-SQL filters before the language-table replacement is
     * attempted.
     */
    public QFilter getJoinOnFilter() {
        QFilter ret = null;
        for (String objName : curFilterObjSet) {
            QFilter objFilter = allJoinFilterMap.get(objName);
            if (objFilter == null) {
                continue;
            }
            objFilter = objFilter.copy();
            if (ret == null) {
                ret = objFilter;
            } else {
                ret = ret.and(objFilter);
            }
        }
        return ret;
    }

    int getQueryObjectCount() {
        return myFullObjNameSet.size();
    }

    /**
     * Returns the live set; callers that add to it change which filters this query handles.
     */
    public Set<String> getCurFilterObjSet() {
        return curFilterObjSet;
    }

    public List<OrderByInfo> getAllOrderByList() {
        return allOrderByList;
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public Map<String, QFilter> getAllWhereFilterMap() {
        return allFilterMap;
    }

    public void setOrderByOnSQL(boolean orderByOnSQL) {
        this.orderByOnSQL = orderByOnSQL;
    }

    public boolean isOrderByOnSQL() {
        return orderByOnSQL;
    }

    /**
     * While the cached WHERE contains an exists filter, every call rebuilds the SQL.
     */
    public QueryParameter getQueryParameter() {
        if (containsExists(queryParameter.genQueryParameterWhereQFilter)) {
            shouldRebuildSQL = true;
        }
        if (shouldRebuildSQL) {
            queryParameter = createQueryParameter();
        }

        return queryParameter;
    }

    /**
     * Registers the perform-join fields first, so their join tables are in ctx's list before that
     * list is read. It then ANDs copies of the main object's WHERE and HAVING filters with those
     * of each joined object, except extend and multi_lang joins, whose filters are not collected
     * here.
     */
    private QueryParameter createQueryParameter() {
        if (performJoinFieldList != null) {
            for (PropertyField field : performJoinFieldList) {
                ctx.putPerformJoinField(field);
            }
        }

        QFilter whereFilter = allFilterMap.get(fullObjName);
        if (whereFilter != null) {
            whereFilter = whereFilter.copy();
        }

        QFilter havingFilter = allHavingFilterMap.get(fullObjName);
        if (havingFilter != null) {
            havingFilter = havingFilter.copy();
        }

        // Records every object whose filters are taken, so getWhereFilter, getOrderInfoList and
        // the join-SQL pass cover the same objects.
        myFullObjNameSet.add(fullObjName);
        for (JoinTableInfo join : ctx.getJoinTableList()) {
            JoinTableTypeEnum type = join.getJoinTableType();
            if (type != JoinTableTypeEnum.extend && type != JoinTableTypeEnum.multi_lang) {
                String joinFullObjName = join.getEntityItem().getFullObjectName();

                QFilter and = allFilterMap.get(joinFullObjName);
                if (and != null) {
                    and = and.copy();
                }
                if (whereFilter == null) {
                    whereFilter = and;
                } else if (and != null) {
                    whereFilter = whereFilter.and(and);
                }

                QFilter and1 = allHavingFilterMap.get(joinFullObjName);
                if (and1 != null) {
                    and1 = and1.copy();
                }
                if (havingFilter == null) {
                    havingFilter = and1;
                } else if (and1 != null) {
                    havingFilter = havingFilter.and(and1);
                }             


                myFullObjNameSet.add(joinFullObjName);
            }
        }
        // Closing the replacement result and the finally block both clear the alias replacement in
        // ctx, so it never outlives one build.
        try (LangReplaceMain replace = tryReplaceMainByLang(whereFilter, havingFilter)) {
            return doCreateQueryParameter(whereFilter, havingFilter, replace.replaceMainJoinTableInfoMap(), replace.replaceFromJoinTableInfo());
        } finally {
            this.shouldRebuildSQL = false;
            this.ctx.setReplaceEntityAliasMap(null);
        }
    }

    /**
     * True when the filter or any of its nests is a join-SQL filter; any such filter disables the
     * language-table replacement.
     */
    private boolean hasJoinSQLFilter(QFilter f) {
        if (f != null) {
            if(f.isJoinSQLFilter()) {
                return true;
            }
            for (QFilterNest nest : f.getNests(true)) {
                if(nest.getFilter().isJoinSQLFilter()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries to drop a main table from the SQL and read from its language table instead. This is
     * allowed only when nothing but the main table's key and multi-lang columns is used from it,
     * neither table is inner-joined, and other joins attach to it only by key. Pairs that qualify
     * are recorded in ctx's alias map and returned for doCreateQueryParameter.
     */
    private LangReplaceMain tryReplaceMainByLang(QFilter whereFilter, QFilter havingFilter) {
        if (!ENABLE_OPTIMIZE_LANG_MAINTABLE || hasJoinSQLFilter(whereFilter) || hasJoinSQLFilter(getJoinOnFilter()) || hasJoinSQLFilter(havingFilter)) {
            return empty_LangReplaceMain;
        }
        // Rendering WHERE, order, group and HAVING here makes ctx create the join tables and
        // parsed properties that the checks below inspect.
        this.tryReplaceMainByLang_prePerformJoin(whereFilter, havingFilter);
        Map<SingleQueryTableInfo, SingleQueryTableInfo> mainLangTableInfoMap = new HashMap<>();
        Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap<>(4);
        // Table infos are keyed by alias, with the main table under its own full name. The main
        // table of a language join is the join whose alias equals the language join's join alias,
        // and the FROM table when no join matches.
        allTableInfoMap.put(fullObjName, SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(entityType, fullObjName));
        for (JoinTableInfo join : ctx.getJoinTableList()) {
            allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.createSingleQueryTableInfoByJoinTable(join));
        }
        for (JoinTableInfo langJoin : ctx.getJoinTableList()) {
            if (langJoin.getJoinTableType() == JoinTableTypeEnum.multi_lang) {
                boolean findMain = false;
                String mainAlias = langJoin.getJoinTableAlias();
                for (JoinTableInfo mainJoin : ctx.getJoinTableList()) {
                    if (mainJoin.getTableAlias().equals(mainAlias)) {
                        SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
                        SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
                        mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
                        findMain = true;
                        break;
                    }
                }
                if (!findMain) {
                    SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(fullObjName);
                    SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
                    mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
                }
            }
        }
        // 要替换主表
        Map<SingleQueryTableInfo, SingleQueryTableInfo> replaceMap = new HashMap<>();
        if (!mainLangTableInfoMap.isEmpty()) {
            Map<String, String> replaceAliasMap = new HashMap<>();
            for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> entry : mainLangTableInfoMap.entrySet()) {
                SingleQueryTableInfo mainJoin = entry.getKey();
                SingleQueryTableInfo langJoin = entry.getValue();
                boolean canIgnoreJoin = true;
                // 主表是主键相关
                if (!mainJoin.isFromTable() && !mainJoin.joinTable.getField().equalsIgnoreCase(mainJoin.entityType.getPrimaryKey().getAlias())) {
                    canIgnoreJoin = false;
                }
                // 不能是内连接
                if (!mainJoin.isFromTable()) {
                    canIgnoreJoin &= mainJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
                }
                if (!langJoin.isFromTable()) {
                    canIgnoreJoin &= langJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
                }
                // selectFields不能包含非locale  basedataid/name/number等
                canIgnoreJoin &= this.canReplaceByLang_selectFields(mainJoin);
                // 在join前获取字段，且不能包含非locale基础字段, where/having/on等
                if (canIgnoreJoin) {
                    String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
                    canIgnoreJoin &= this.canReplaceByLang_QFilter(mainJoin, langJoin, pk, whereFilter);
                    if (canIgnoreJoin) {
                        canIgnoreJoin &= this.canReplaceByLang_QFilter(mainJoin, langJoin, pk, havingFilter);
                    }
                    if (canIgnoreJoin && langJoin.joinTable.getJoinFilters() != null) {
                        canIgnoreJoin &= this.canReplaceByLang_QFilter(mainJoin, langJoin, pk, langJoin.joinTable.getJoinFilters());
                    }
                    if (canIgnoreJoin) {
                        canIgnoreJoin &= this.canReplaceByLang_orderBy(mainJoin, langJoin, pk);
                    }
                    if (canIgnoreJoin) {
                        canIgnoreJoin &= this.canReplaceByLang_groupBy(mainJoin, langJoin, pk);
                    }
                }
                // Any other join hanging off the main table must join on the main table's key,
                // which the language table also carries; otherwise the pair is dropped.
                if (canIgnoreJoin) {
                    // 仅能依赖主键去join其他表
                    for (SingleQueryTableInfo join : allTableInfoMap.values()) {
                        if (!join.isFromTable() && join != mainJoin && join != langJoin && join.joinTable.getJoinTableAlias().equalsIgnoreCase(mainJoin.getTableAlias())) {
                            String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
                            if (!join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
                                canIgnoreJoin = false;
                                break;
                            }
                        }
                    }
                }
                if (canIgnoreJoin) {
                    replaceAliasMap.put(mainJoin.getTableAlias(), langJoin.getTableAlias());
                    replaceMap.put(langJoin, mainJoin);
                }
            }
            // 替换主表，找到主表使用的JoinTableInof
            Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = new HashMap<>();
            JoinTableInfo replaceFromJoinTableInfo = null;
            // A language join that replaces the FROM table becomes the new FROM; one that replaces
            // a joined main table takes that join's place.
            for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> engry : replaceMap.entrySet()) {
                SingleQueryTableInfo main = engry.getValue();
                if(main.isFromTable()) {
                    replaceFromJoinTableInfo = engry.getKey().joinTable;
                } else {
                    replaceMainJoinTableInfoMap.put(engry.getKey().joinTable, main.joinTable);
                }
            }

            ctx.setReplaceEntityAliasMap(replaceAliasMap);

            // Effectively final copy so the anonymous class can capture it.
            JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;
            return new LangReplaceMain() {

                @Override
                public void close() {
                    ctx.setReplaceEntityAliasMap(null);
                }

                @Override
                public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
                    return replaceMainJoinTableInfoMap;
                }

                @Override
                public JoinTableInfo replaceFromJoinTableInfo() {
                    return aReplaceFromJoinTableInfo;
                }

            };
        }
        return empty_LangReplaceMain;
    }

    /**
     * False as soon as any selected column needs the main table itself. Expressions without an
     * entity alias have each of their fields checked as well as the expression.
     */
    private boolean canReplaceByLang_selectFields(SingleQueryTableInfo mainJoin) {
        String joinFullObjectAliasName = mainJoin.getTableAlias();
        for (PropertyField pf : selectFields) {
            String fullObjectAliasName = pf.getEntityAlias();
            if (StringUtils.isEmpty(fullObjectAliasName)) {
                Collection<PropertyField> propertyFields = pf.getPropertySegExpress().getPropertyFields();
                if (propertyFields != null && propertyFields.size() > 0) {
                    for (PropertyField mulField : propertyFields) {
                        String entityAlias = mulField.getEntityAlias();
                        if (!this.ignore(joinFullObjectAliasName, entityAlias, mulField)) {
                            return false;
                        }
                    }
                }
            }
            if (!this.ignore(joinFullObjectAliasName, fullObjectAliasName, pf)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A field on the main alias passes only if it is the primary key and not an expression. A
     * multi-lang field anywhere passes only if it can ignore the main table join. For example, the
     * main table's "number" column blocks the replacement.
     */
    private boolean ignore(String joinFullObjectAliasName, String entityAlias, PropertyField field) {
        if (joinFullObjectAliasName.equals(entityAlias)) { // 别名相同
            boolean isPKField = field.getEntityType().getPrimaryKey().getName().equalsIgnoreCase(field.getName());
            if (field.isExpress() || !isPKField) {
                return false;
            }
        }
        // 多语字段
        if (field.isMultiLangProperty() && !field.canIgnoreJoinMainTable()) {
            return false;
        }
        return true;
    }

    /**
     * Checked only when ORDER BY goes into the SQL. An expression item, or one without a parsed
     * expression, blocks it. Items on other objects, the primary key, and properties of multi-lang
     * type on the main entity are allowed; any other main-object column blocks it.
     */
    private boolean canReplaceByLang_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
        if (orderByOnSQL) {
            for (OrderByInfo ob : this.getOrderInfoList()) {
                String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
                PropertySegExpress pe = ob.getPropertySegExpress();
                if (pe != null && !pe.isExpress()) {
                    if (!ob.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
                        continue;
                    }
                    PropertyField pf = pe.getPropertyField();
                    if (pf.getName().equals(pk)) {
                        continue;
                    }
                    if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
                        return false;
                    }
                    IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
                    if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {// 多语字段
                        continue;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same rules as the order-by check, but applied whatever orderByOnSQL is.
     */
    private boolean canReplaceByLang_groupBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
        for (GroupByInfo gb : this.getGroupByInfoList()) {
            String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
            PropertySegExpress pe = gb.getPropertySegExpress();
            if (pe != null && !pe.isExpress()) {
                if (!gb.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
                    continue;
                }
                PropertyField pf = pe.getPropertyField();
                if (pf.getName().equals(pk)) {
                    continue;
                }
                if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
                    return false;
                }
                IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
                if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {// 多语字段
                    continue;
                }
                return false;
            } else {
                return false;
            }
        }
        return true;
    }

    private void tryReplaceMainByLang_prePerformJoin(QFilter whereFilter, QFilter havingFilter) {
        // 先计算where/gb的字段，以提前计算出属性所属的JoinTableInfo对象
        if (whereFilter != null) {
            whereFilter.toQParameter(ctx);
        }
        if (orderByOnSQL) {
            for (OrderByInfo orderBy : this.getOrderInfoList()) {
                ctx.getOrderBy(orderBy);
            }
        }
        for (GroupByInfo groupBy : this.getGroupByInfoList()) {
            ctx.getGroupBy(groupBy);
        }
        if (havingFilter != null) {
            havingFilter.toQParameter(ctx);
        }
    }

    /**
     * Each segment of the filter and its nests is checked on both sides. A full-text match, a
     * multi-lang field that cannot skip the main join, a main-table column other than the key or a
     * multi-lang property, or a value expression that cannot be parsed rejects the replacement.
     */
    private boolean canReplaceByLang_QFilter(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk, QFilter whereFilter) {
        if (whereFilter != null) {
            List<QFilter> segs = new ArrayList<>(16);
            segs.add(whereFilter);
            for (QFilterNest nest : whereFilter.getNests(true)) {
                segs.add(nest.getFilter());
            }
            String mainFullObjectName = mainJoin.getTableAlias();
            for (QFilter f : segs) {
                if(QMatches.isFtlike(f)) {
                    return false;
                }
                PropertyField pf = f.__getParsedProperty(ctx);
                if (pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) {
                    return false;
                }
                if (!this.langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
                    return false;
                }
                if (f.isExpressValue()) {
                    pf = f.__getParsedExpressValue(ctx);
                    if (pf != null) {
                        if (!this.langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }

            }
        }
        return true;
    }

    /**
     * Every caller passes isMatchPF false, so fields of other objects are accepted. Fields of the
     * main alias must be the key or of multi-lang type, and a field ctx does not return counts as
     * accepted.
     */
    private boolean langHasProperty(PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin, String pk, boolean isMatchPF) {
        rootPF = ctx.putPerformJoinField(rootPF);
        if (rootPF != null) {
            // 多语主表有该字段
            List<PropertyField> pfs = new ArrayList<>();
            if (rootPF.isExpress()) {
                pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
            } else {
                pfs.add(rootPF);
            }

            for (PropertyField pf : pfs) {
                if (mainFullObjectName.equals(pf.getFullObjectName())) {// 同一个实体对象
                    if (!pf.getName().equals(pk)) {
                        IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
                        if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {// 多语字段
                            continue;
                        }
                        return false;
                    }
                } else {
                    if (isMatchPF) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rendering order matters. WHERE is rendered first so ctx registers its joins and selected
     * objects. Those objects are added to myFullObjNameSet before ORDER BY and GROUP BY are
     * filtered by it. Joins are sorted only after all rendering, when the join list is complete.
     */
    private QueryParameter doCreateQueryParameter(QFilter whereFilter, QFilter havingFilter, Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap, JoinTableInfo replaceFromJoinTableInfo) {
        
        QueryParameter ret = new QueryParameter();

        String sqlWhere = null;
        QParameter whereQP = null;
        if (whereFilter != null) {
            whereQP = whereFilter.toQParameter(ctx);
            sqlWhere = whereQP.getSql();
        }

        // Adding the selected objects here widens the order-by and group-by lists read just below.
        myFullObjNameSet.addAll(ctx.getCurrentSelectObjectSet());

        String sqlOrderBy = null;
        if (orderByOnSQL) {
            for (OrderByInfo orderBy : this.getOrderInfoList()) {
                String seg = ctx.getOrderBy(orderBy);
                if (sqlOrderBy == null) {
                    sqlOrderBy = "\r\nORDER BY " + seg;
                } else {
                    sqlOrderBy = sqlOrderBy + ", " + seg;
                }
            }
        }

        StringBuilder sqlGroupBy = null;
        for (GroupByInfo groupBy : this.getGroupByInfoList()) {
            String seg = ctx.getGroupBy(groupBy);
            if (sqlGroupBy == null) {
                sqlGroupBy = new StringBuilder("\r\nGROUP BY ").append(seg);
            } else {
                sqlGroupBy.append(", ").append(seg);
            }
        }
        
        String sqlHaving = null;
        QParameter havingQP = null;
        if (havingFilter != null) {
            havingQP = havingFilter.toQParameter(ctx);
            sqlHaving = "\r\nHAVING " + havingQP.getSql();
        }

        this.sortJoinTable();

        StringBuilder sql = new StringBuilder(1024);
        sql.append(SQL_KEY_SELECT);
        
        // select去重
        boolean hasDistinct = false;
        // Only for a root object with a Distinctable rule. Each joined object is marked true when
        // any selected column, directly or inside an expression, reads from it, and the rule
        // decides from that map.
        if (ctx.getDistinctable() != null && this.fullObjName.indexOf('.') == -1) {
            Map<String, Boolean> joinEntitySelectFieldMap = new HashMap<>(16);
            for (JoinTableInfo join : ctx.getJoinTableList()) {
                joinEntitySelectFieldMap.put(join.getEntityItem().getFullObjectName(), false);
            }
            for (PropertyField f : selectFields) {
                if (f.isExpress()) {
                    PropertySegExpress e = f.getPropertySegExpress();
                    if (e != null) {
                        for (PropertyField ef : e.getPropertyFields()) {
                            if (joinEntitySelectFieldMap.containsKey(ef.getFullObjectName())) {
                                joinEntitySelectFieldMap.put(ef.getFullObjectName(), true);
                            }
                        }
                    }
                } else if (joinEntitySelectFieldMap.containsKey(f.getFullObjectName())) {
                    joinEntitySelectFieldMap.put(f.getFullObjectName(), true);
                }
            }
            if (ctx.getDistinctable().distinct(entityType, joinEntitySelectFieldMap, ctx)) {
                hasDistinct = true;
            }
        }
        // Without a rule-based DISTINCT, any join to a multi-basedata entity still forces
        // DISTINCT, since such a join can repeat rows.
        if (!hasDistinct) {
            for (JoinTableInfo join : ctx.getJoinTableList()) {
                EntityItem ei = join.getEntityItem();
                if (ORMConfiguration.isMulBasedata(ei.entityType)) {
                    hasDistinct = true;
                    break;
                }
            }
        }
        if (hasDistinct) {
            sql.append(SQL_KEY_DISTINCT);
        }
        
        // Must be computed before any table name is resolved, because getCrossDBTable takes it as
        // an argument.
        isWithCrossDBObjectOrFilter = hasCrossDBObjectOrFilter(whereFilter, havingFilter);
        
        sql.append(ctx.getSelects(fullObjName, selectFields));
        sql.append("\r\nFROM ");
        QParameter langAsMainQP = null;
        // The language table goes into FROM under its join alias. Its locale test, and its own
        // join filter if any, are put before the user's WHERE. For example, WHERE becomes
        // "L.FLocaleId='en' AND (<join filter>) AND (<where>)".
        if(replaceFromJoinTableInfo != null) {// 使用多语表作为主表
            String langAlias = ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
            String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(replaceFromJoinTableInfo.getTable(), dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter);
            if (StringUtils.isEmpty(tableName)) {
                throw new KDException(BosErrorCode.tableNotDefined,
                    new Object[] {"the table of the entity '" + fullObjName + "' is not exists!"});
            }
            sql.append(tableName).append(' ').append(langAlias);
            QFilter joinFilter = replaceFromJoinTableInfo.getJoinFilters();
            
            // The locale value is written into the SQL text as a literal, not bound as a
            // parameter. When the joined language table's own filter is present it follows the
            // locale test in WHERE, so its parameters are appended before those of WHERE (see the
            // addParams calls below).
            String langFilterSQL = langAlias + '.' + "FLocaleId" + "='" + ctx.getORMHint().getLang()
            + '\'';
            if (joinFilter != null) {
                langAsMainQP = joinFilter.toQParameter(ctx);
                langFilterSQL += " AND (" + langAsMainQP.getSql() + ')';
            } 
            if (sqlWhere == null) {
                sqlWhere = langFilterSQL;
            } else{
                sqlWhere = langFilterSQL + " AND (" + sqlWhere + ')';
            }
            this.tableToEntity.put(tableName.toLowerCase(), fullObjName.toLowerCase() + "_l");
        } else {
            String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(this.entityType.getAlias(), dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter);
            if (StringUtils.isEmpty(tableName)) {
                throw new KDException(BosErrorCode.tableNotDefined,
                    new Object[] {"the table of the entity '" + fullObjName + "' is not exists!"});
            }
            this.tableToEntity.put(tableName.toLowerCase(), fullObjName.toLowerCase());
            sql.append(tableName).append(' ').append(ctx.getSimpleEntityAlias(fullObjName))
            .append(" ");
        }
        // join
        List<JoinTableInfo> joinWithFilters = new ArrayList<>();
        // 把临时表放到后面。
        List<JoinTableInfo> joinTableList = this.handlerJoinOrderForTemp(this.ctx.getJoinTableList());
        for (JoinTableInfo join : joinTableList) {
            // The replaced main joins and the language join promoted to FROM are left out of the
            // JOIN list.
            if (replaceTableInfoMap.containsValue(join) || join == replaceFromJoinTableInfo) {
                continue; // 删除join的tableInfo
            }
            // A language join standing in for a main join is copied, so ctx's shared entry stays
            // intact. The copy takes over the main join's field and join alias, so it attaches
            // where the main table did.
            JoinTableInfo mainJoin = replaceTableInfoMap.get(join);
            if (mainJoin != null) {
                join = join.copy();
                join.setJoinField(mainJoin.getJoinField());
                join.setJoinTableAlias(mainJoin.getJoinTableAlias());
            }
            JoinTableTypeEnum type = join.getJoinTableType();
            if (type != JoinTableTypeEnum.extend && type != JoinTableTypeEnum.multi_lang) {
                QFilter joinFilter = allJoinFilterMap.get(join.getEntityItem().getFullObjectName());
                // Join-SQL filters are skipped here; they are appended after all joins below.
                if (joinFilter != null && !joinFilter.isJoinSQLFilter()) {
                    if (joinFilter.isOnMetaJoinPropertyFilter()) {
                        join.setJoinFilter(joinFilter);
                    } else {
                        List<QFilterNest> joinFilterNests = joinFilter.getNests(false);
                        if (!joinFilterNests.isEmpty()) {
                            // A non-meta join filter must start with an AND nest; only its nested
                            // part goes into ON, after maskCurrent on a copy.
                            if (!joinFilterNests.get(0).isAnd()) {
                                throw new IllegalArgumentException(
                                    BosRes.get("bos-ormengine", "SingleQuery_0", "JoinFilter格式不正确,请用QFilter.join创建.",
                                        (String) null));
                            }
                            QFilter nestFilter = joinFilter.copy();
                            nestFilter.maskCurrent();
                            join.setJoinFilter(nestFilter);
                        }
                    }
                    // Every join listed here has its parameters added first when the parameter
                    // array is assembled.
                    joinWithFilters.add(join);
                }
            } else {// 多语扩展表
                // 当使用左连接时，在Join上加上lang的过滤条件，就可以达到内连接的效果
                if (ENABLE_INNERJOIN && this.allJoinFilterMap != null
                        && !this.allJoinFilterMap.isEmpty() && this.allCtx.isAllAndQFilter()) {
                    Iterator<Entry<String, QFilter>> iterator = this.allJoinFilterMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, QFilter> next = iterator.next();
                        String key = next.getKey();
                        String tableAlias = (join.getTableAlias() == null ? join.getTableAlias()
                                : join.getTableAlias().toLowerCase(Locale.ENGLISH));
                        if (key.equalsIgnoreCase(tableAlias)) {
                            QFilter value = next.getValue();

                            QFilter newFilter = value.copy();
                            join.setJoinFilter(newFilter);
                            newFilter.maskCurrent();
                        }
                    }
                    joinWithFilters.add(join);
                }
            }
            String tableName = join.getTable().toLowerCase();
            this.tableToEntity.put(tableName, join.getTableAlias().toLowerCase());
            sql.append(join.toJoinSql(dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter, ctx));
        }

        // The ordered copy was taken before the loop and holds the same number of joins. A size
        // difference therefore means that rendering a join registered new join tables in ctx,
        // which happens when an ON filter refers to an object that was not joined.
        if (joinTableList.size() != this.ctx.getJoinTableList().size()) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "SingleQuery_1", "on条件必须是在join的对象上.", (String) null));
        }

        // join sql filter
        List<Object[]> joinSQLParams = new ArrayList<>();
        // For each covered object with a join-SQL filter, that filter and each of its join-SQL
        // nests are written on their own line. Every such nest must be AND-connected, and their
        // parameters are queued for binding after the ON parameters.
        List<QFilter> joinFilters = new ArrayList<>();
        for (String objectName : myFullObjNameSet) {
            QFilter joinFilter = allJoinFilterMap.get(objectName);
            joinFilters.clear();
            if (joinFilter != null && joinFilter.isJoinSQLFilter()) {
                joinFilters.add(joinFilter);
                List<QFilterNest> nests = joinFilter.getNests(true);
                for (QFilterNest nest : nests) {
                    if (nest.getFilter().isJoinSQLFilter()) {
                        if (!nest.isAnd()) {
                            throw new RuntimeException("Join filter cann't be or: " + joinFilter);
                        }
                        joinFilters.add(nest.getFilter());
                    }
                }
                for (QFilter joinFilterItem : joinFilters) {
                    sql.append("\r\n");
                    QParameter qp = joinFilterItem.__getSelfDefinedQParameter();
                    sql.append(qp.getSql());
                    joinSQLParams.add(qp.getParameters());
                }
            }
        }

        if (sqlWhere != null) {
            sql.append("\r\nWHERE ").append(sqlWhere);
        }

        if (sqlGroupBy != null) {
            sql.append(sqlGroupBy);
        }

        if (sqlHaving != null) {
            sql.append(sqlHaving);
        }

        if (sqlOrderBy != null) {
            sql.append(sqlOrderBy);
        }

        ret.sql = sql.toString();

        // The rendered copies are recorded so later stages can see which filters this SQL already
        // applies.
        if (whereFilter != null) {
            usedFilterAndHavingSet.add(whereFilter);
        }
        if (havingFilter != null) {
            usedFilterAndHavingSet.add(havingFilter);
        }

        // Parameters are appended in the same order their placeholders appear in the SQL: JOIN ON
        // filters, then join-SQL filters, then the language filter placed at the start of WHERE,
        // then WHERE, then HAVING. Changing either the SQL layout or this order would bind values
        // to the wrong placeholders.
        for (JoinTableInfo join : joinWithFilters) {
            ret.addParams(join.getJoinParameters());
        }

        // join sql parameter
        for (Object[] ps : joinSQLParams) {
            ret.addParams(ps);
        }

        if(langAsMainQP != null) {
            ret.addParams(langAsMainQP.getParameters());
        }

        if (whereQP != null) {
            ret.addParams(whereQP.getParameters());
        }
        
        if (havingQP != null) {
            ret.addParams(havingQP.getParameters());
        }
        // Kept so query() and getQueryParameter can test it for 1!=1 and exists filters.
        ret.genQueryParameterWhereQFilter = whereFilter;

        // The optimizations can leave marker entries in parameter arrays. Entries identical to the
        // marker object are dropped, so [5, R, 7] becomes [5, 7].
        if (ret.params != null && ret.params.length > 0) {
            boolean hasRemoveParameter = false;
            for (Object param : ret.params) {
                // 使用地址来判断
                if (param == HugeInUtil.REMOVED_PARAMETER) {
                    hasRemoveParameter = true;
                    break;
                }
            }
            if (hasRemoveParameter) {
                List<Object> newParams = new ArrayList<>(ret.params.length);
                for (Object param : ret.params) {
                    if (param != HugeInUtil.REMOVED_PARAMETER) {
                        newParams.add(param);
                    }
                }
                ret.params = newParams.toArray();
            }

        }          
        
        return ret;
    }

    /**
     * Reorders ctx's join list in place; SQL rendering, optInFilter and getTables all see the new
     * order.
     */
    private void sortJoinTable() {
        if (SORT_JOINTABLE_BYWORDS) {
            this.sortByWords();
        } else {
            this.sortByOnCondition();
        }
    }

    /**
     * Generated SQL with its positional parameters, plus the WHERE filter it was built from.
     */
    public static class QueryParameter {

        String sql;
        Object[] params;
        QFilter genQueryParameterWhereQFilter;

        /**
         * Null or empty arrays are ignored. The first non-empty array is stored as given, and
         * later ones are appended into a new array: [a, b] plus [c] gives [a, b, c].
         */
        private void addParams(Object[] params) {
            if (params != null && params.length > 0) {
                if (this.params == null || this.params.length == 0) {
                    this.params = params;
                } else {
                    Object[] both = new Object[this.params.length + params.length];
                    System.arraycopy(this.params, 0, both, 0, this.params.length);
                    System.arraycopy(params, 0, both, this.params.length, params.length);
                    this.params = both;
                }
            }
        }

        @Override
        public String toString() {
            return sql;
        }

        public String getSql() {
            return sql;
        }

        public Object[] getParams() {
            return params;
        }
    }

    /**
     * Lower-cased table names. Entry, extend and language tables are included by their flags, and
     * every other join type is always included.
     */
    public Set<String> getTables(boolean withMainEntity, boolean withMainEntityEntry,
            boolean withExtends, boolean withLang) {
        Set<String> tableNameSet = new HashSet<String>(this.ctx.getJoinTableList().size() + 1);
        if (withMainEntity) {
            tableNameSet.add(this.entityType.getAlias().toLowerCase());
        }

        for (JoinTableInfo join : this.ctx.getJoinTableList()) {
            String joinTable = join.getTable().toLowerCase();
            switch (join.getJoinTableType()) {
                case entry:
                    if (withMainEntityEntry) {
                        tableNameSet.add(joinTable);
                    }
                    break;
                case extend:
                    if (withExtends) {
                        tableNameSet.add(joinTable);
                    }
                    break;
                case multi_lang:
                    if (withLang) {
                        tableNameSet.add(joinTable);
                    }
                    break;
                default:
                    tableNameSet.add(joinTable);
            }
        }

        return tableNameSet;
    }

    public IDataEntityType getDataEntityType() {
        return this.entityType;
    }

    public String[] getSelectFieldAlias() {
        String[] alias = new String[this.selectFields.length];
        for (int i = 0; i < alias.length; i++) {
            alias[i] = this.selectFields[i].getAlias();
        }
        return alias;
    }

    public PropertyField[] getSelectFields() {
        return this.selectFields;
    }

    public String getFullObjName() {
        return this.fullObjName;
    }

    public String getParentFK() {
        return this.parentFK;
    }

    @Override
    public String toString() {
        return fullObjName;
    }

    public DBRoute getDBRoute() {
        return dbRoute;
    }

    public void setDBRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public Set<DBConfig> getDBConfigSet() {
        return dbConfigSet;
    }

    public void setDBConfigSet(Set<DBConfig> dbConfigSet) {
        this.dbConfigSet = dbConfigSet;
    }

    Set<QFilter> usedFilterAndHaving() {
        return usedFilterAndHavingSet;
    }

    /**
     * Folds a sub-object query into this one. The parent's inner FK column is dropped and the sub
     * query's key column is kept once. The sub query's duplicate of that FK column is dropped when
     * needRemoveMultilBaseDatePkId allows it. A sub query marked as an exists subquery is not
     * merged and this query is returned.
     */
    public SingleQuery optMerge(SingleQuery subBDQuery) {
        if (subBDQuery.isExistsSubquery()) {
            return this; // exists查询已经isExistsSubquery，不合并。
        }
        List<PropertyField> mergedFields =
            new ArrayList<>(this.selectFields.length + subBDQuery.selectFields.length);
        EntityItem ei =
            this.allCtx.getEntityItem(subBDQuery.getFullObjName());

        Set<String> excludePKFieldSet = new HashSet<>(4);
        String fkName = ei.joinProperty.getParentJoinPropertyType().getName().toLowerCase(Locale.ENGLISH);
        for (PropertyField field : this.selectFields) {
            // Inner fields named like the parent join property are left out, but remembered by
            // "alias.column" to spot the sub query's duplicates.
            if (field.isInnerField() && field.getName().toLowerCase(Locale.ENGLISH).equals(fkName)) {
                excludePKFieldSet.add(field.getEntityAlias() + '.' + field.getField());
            } else {
                mergedFields.add(field);
            }
        }

        String pkName = ei.joinProperty.getSubJoinPropertyType().getName().toLowerCase(Locale.ENGLISH);
        for (PropertyField field : subBDQuery.selectFields) {
            if (field.isInnerField()
                && field.getName().toLowerCase(Locale.ENGLISH).equals(pkName)) {
                String nameWithoutRoot = subBDQuery.getFullObjName();
                nameWithoutRoot = nameWithoutRoot.substring(nameWithoutRoot.indexOf('.') + 1);
                // The sub query's key column is skipped when its alias is "INNER_" plus the object
                // name without the root, such as "INNER_bd" for "bill.bd", or when an inner field
                // with the same alias is already merged.
                String linkParentPKAlias = "INNER_" + nameWithoutRoot;
                if (!field.getAlias().equals(linkParentPKAlias)) {
                    boolean ignoreSameAliasCol = false;
                    for (PropertyField mf : mergedFields) {
                        if (mf.isInnerField()) {
                            if (field.getAlias().equals(mf.getAlias())) {
                                ignoreSameAliasCol = true;
                                break;
                            }
                        }
                    }
                    if (!ignoreSameAliasCol) {
                        mergedFields.add(field);
                    }
                }
            } else { // 合并后重复的bd主键列
                if (excludePKFieldSet.contains(field.getEntityAlias() + '.' + field.getField())) {
                    if (needRemoveMultilBaseDatePkId(subBDQuery, field, pkName)) {
                        continue;
                    }
                }
                mergedFields.add(field);
            }
        }

        PropertyField[] selectFields =
            mergedFields.toArray(new PropertyField[mergedFields.size()]);

        List<PropertyField> performJoinFieldList = new ArrayList<>();
        if (this.performJoinFieldList != null) {
            performJoinFieldList.addAll(this.performJoinFieldList);
        }
        if (subBDQuery.performJoinFieldList != null) {
            performJoinFieldList.addAll(subBDQuery.performJoinFieldList);
        }

        List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
        // Both queries' join-field lists are combined, and the inner-join and order-by flags are
        // ORed. Runtime info is inherited from the sub query first and then from this one, so this
        // query's dbConfigSet wins.
        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
            this.fullObjName, selectFields, performJoinFieldList, this.allJoinFilterMap,
            this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap,
            this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter || subBDQuery.withUserOriginFilter,
                this.orderByOnSQL || subBDQuery.orderByOnSQL);
        newQuery.shouldSelectPk = this.shouldSelectPk;
        this.inheriteQueryRuntimeInfo(newQuery, subBDQuery);
        this.inheriteQueryRuntimeInfo(newQuery, this);
        newQuery.subQueryNodes  = subQueryNodesBak;
        return newQuery;
    }

    /**
     * Allows the duplicated key column to be dropped only when shouldSelectPk is false, no deeper
     * object under the same alias selects anything other than its inner key, and the user did not
     * select that exact "alias.column".
     */
    private boolean needRemoveMultilBaseDatePkId(SingleQuery subBDQuery, PropertyField field,
        String pkName) {

        // 一定要查bd FPKID这类内部字段的情况需要排除
        if (shouldSelectPk) {
            return false;
        }
        boolean flag = true;
        PropertyField[] userSelectFields = allCtx.getUserSelectFields();
        for (PropertyField sameObjectField : subBDQuery.selectFields) { // 去除多语父对象的pkid
            if (sameObjectField != field && sameObjectField.getEntityAlias() != null && sameObjectField.getEntityAlias()
                .startsWith(field.getEntityAlias() + '.')) {
                if (sameObjectField.isInnerField() && sameObjectField.getName()
                    .equalsIgnoreCase(pkName)) {// 子对象下的PKID可以移除
                    continue;
                }
                flag = false;
                return flag;
            }
        }

        for (PropertyField userSelectField : userSelectFields) {
            String onlyName = userSelectField.getEntityAlias() + '.' + userSelectField.getField();
            String multilBaseDatePkFieldName = field.getEntityAlias() + '.' + field.getField();
            if (onlyName.equals(multilBaseDatePkFieldName)) {
                flag = false;
                return flag;
            }
        }
        return flag;
    }

    /**
     * An added field that matches an existing inner field renames that field instead of adding a
     * column; the rename changes the shared field object, so this query sees it too. The others
     * are appended, then inner fields named in removedInner are dropped, comparing against the
     * lower-cased field name.
     */
    public SingleQuery optMergeFields(List<PropertyField> added, List<PropertyField> removedInner) {
        List<PropertyField> append = new ArrayList<>();
        for (PropertyField addField : added) {
            boolean exists = false;
            for (PropertyField field : this.selectFields) {
                if (field.isInnerField() && field.isSameWith(addField)) {
                    field.setAlias(addField.getAlias());
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                append.add(addField);
            }
        }

        int len = this.selectFields.length;
        int appendLen = append.size();
        PropertyField[] selectFields = new PropertyField[len + appendLen];
        System.arraycopy(this.selectFields, 0, selectFields, 0, len);
        for (int i = 0; i < appendLen; i++) {
            selectFields[len + i] = append.get(i);
        }
        if (removedInner.size() > 0) {
            Set<String> nameSet = new HashSet<>(removedInner.size());
            for (PropertyField rm : removedInner) {
                nameSet.add(rm.getName());
            }
            List<PropertyField> selectFieldList = new ArrayList<>(selectFields.length);
            for (PropertyField field : selectFields) {
                if (!field.isInnerField() || ! nameSet.contains(field.getName().toLowerCase())) {
                    selectFieldList.add(field);
                }
            }
            if(selectFieldList.size() != selectFields.length) {
                selectFields = selectFieldList.toArray(new PropertyField[selectFieldList.size()]);
            }
        }
        List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
                this.fullObjName, selectFields, this.performJoinFieldList, this.allJoinFilterMap,
                this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap,
                this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter,
                this.orderByOnSQL);
        newQuery.shouldSelectPk = this.shouldSelectPk;
        this.inheriteQueryRuntimeInfo(newQuery, this);
        newQuery.subQueryNodes = subQueryNodesBak;
        return newQuery;
    }

    /**
     * Writes into the shared WHERE map, so every query sharing it sees the new filter. A null
     * filter leaves this object with no WHERE.
     */
    public SingleQuery optResetFilter(QFilter filter) {
        List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
        allFilterMap.put(this.fullObjName, filter);
        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
                                               this.fullObjName, this.selectFields, this.performJoinFieldList, 
                                               this.allJoinFilterMap,
                                               this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap,
                                               this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter,
                                               this.orderByOnSQL);
        newQuery.shouldSelectPk = this.shouldSelectPk;
        this.inheriteQueryRuntimeInfo(newQuery, this);
        newQuery.subQueryNodes = subQueryNodesBak;
        return newQuery;
    }

    public SingleQuery optRebuild() {
        List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
            this.fullObjName, this.selectFields, this.performJoinFieldList, this.allJoinFilterMap,
            this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap,
            this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter,
            this.orderByOnSQL);
        newQuery.shouldSelectPk = this.shouldSelectPk;
        this.inheriteQueryRuntimeInfo(newQuery, this);
        newQuery.subQueryNodes = subQueryNodesBak;
        return newQuery;
    }

    /**
     * The count select text is parsed against the entity name. shouldSelectPk is not copied and
     * stays false.
     */
    public SingleQuery optRebuildForCount(String countSelectField) {
        List<QueryTreeNode> subQueryNodesBak = subQueryNodes;
        List<PropertyField> list = SelectFields.parseFrom(countSelectField)
            .createPropertyFields(this.entityType.getName());
        PropertyField[] selectFieldsForCount =
            list.toArray(new PropertyField[list.size()]);

        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
            this.fullObjName, selectFieldsForCount, this.performJoinFieldList, this.allJoinFilterMap,
            this.allFilterMap, this.allOrderByList, this.allGroupByList, this.allHavingFilterMap,
            this.top, this.start, this.limit, this.allCtx, this.withUserOriginFilter,
            this.orderByOnSQL);
        this.inheriteQueryRuntimeInfo(newQuery, this);
        newQuery.subQueryNodes  = subQueryNodesBak;
        return newQuery;
    }

    /**
     * Sets and flags are merged, but dbConfigSet is replaced by a copy of the source's. When
     * called twice, as in optMerge, the second source wins.
     */
    private void inheriteQueryRuntimeInfo(SingleQuery query, SingleQuery inheriteFrom) {
        query.usedFilterAndHavingSet.addAll(inheriteFrom.usedFilterAndHavingSet);
        query.curFilterObjSet.addAll(inheriteFrom.curFilterObjSet);
        query.withUserOriginFilter = query.withUserOriginFilter || inheriteFrom.withUserOriginFilter;
        query.isForceInnerJoin = query.isForceInnerJoin || inheriteFrom.isForceInnerJoin;
        query.orderByOnSQL = query.orderByOnSQL || inheriteFrom.orderByOnSQL;
        if (query.dbConfigSet == null) {
            query.dbConfigSet = new HashSet<>();
        } else {
            query.dbConfigSet.clear();
        }
        if (inheriteFrom.dbConfigSet != null) {
            query.dbConfigSet.addAll(inheriteFrom.dbConfigSet);
        }
    }

    /**
     * Returns the cached SQL without applying a pending rebuild, unlike getQuerySql.
     */
    public String getSql() {
        return queryParameter.sql;
    }

    public Object[] getParams() {
        return queryParameter.params;
    }
    public QFilter getGenQueryParameterWhereQFilter() {
        return queryParameter.genQueryParameterWhereQFilter;
    }

    /**
     * close() declares no checked exception, so the try-with-resources in createQueryParameter
     * needs no catch.
     */
    private interface LangReplaceMain extends AutoCloseable {

        @Override
        void close();

        Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap();

        JoinTableInfo replaceFromJoinTableInfo();

    }

    /**
     * Returned when no replacement applies: empty map, no FROM replacement, and close does
     * nothing.
     */
    private static final LangReplaceMain empty_LangReplaceMain = new LangReplaceMain() {

        @Override
        public void close() {
        }

        @Override
        public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
            return Collections.emptyMap();
        }

        @Override
        public JoinTableInfo replaceFromJoinTableInfo() {
            return null;
        }
    };

    /**
     * 处理临时表join顺序
     */
    private List<JoinTableInfo> handlerJoinOrderForTemp(List<JoinTableInfo> joinTableList) {
        // Stable split: [TMP_A, X, TMP_B, Y] becomes [X, Y, TMP_A, TMP_B]. A null or empty list
        // gives an empty list.
        List<JoinTableInfo> newList = new ArrayList<>();
        List<JoinTableInfo> tempList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(joinTableList)) {
            for (JoinTableInfo joinTableInfo : joinTableList) {
                // 放到后面
                if (joinTableInfo.getTable().startsWith("TMP_")) {
                    tempList.add(joinTableInfo);
                    continue;
                }
                newList.add(joinTableInfo);
            }
            if (!CollectionUtils.isEmpty(tempList)) {
                newList.addAll(tempList);
            }
        }
        return newList;

    }
    
    public boolean isExistsSubquery() {
        return existsSubquery;
    }

    public void setExistsSubquery(boolean existsSubquery) {
        this.existsSubquery = existsSubquery;
    }

    public SingleQuery getSubQuey() {
        return subQuey;
    }

    public Map<String,String> getTableToEntity() {
        return tableToEntity;
    }
    
    public List<QueryTreeNode> getSubQueryNodes() {
        return subQueryNodes;
    }
    public List<QueryTreeNode> clearSubQueryNodes() {
        return subQueryNodes = new ArrayList<>();
    }
    
    public void addSubQueryNode(QueryTreeNode subQueryNode) {
        this.subQueryNodes.add(subQueryNode);
    }
    public void addSubQueryNodes(List<QueryTreeNode> subQueryNodes) {
        this.subQueryNodes.addAll(subQueryNodes);
    }
    public Map<String, QFilter> getAllJoinFilterMap() {
    	return allJoinFilterMap;
    }

    private boolean containsExists(QFilter filter) {
        return QueryUtils.containsExists(filter);
    }

    public QFilter getExistsQFilter() {
        return existsQFilter;
    }

    public void setExistsQFilter(QFilter existsQFilter) {
        this.existsQFilter = existsQFilter;
    }

    /**
     * Sort key for sortByWords. When the join's object and its parent's object have different root
     * names (compared in upper case), it returns "parent.join", such as "bill.item.bd1.entry".
     * Otherwise, or when any link is missing, the alias is returned unchanged.
     */
    private String getTableAlias(String tableAlias, EntityItem joinEntityItem) {

        if (null == joinEntityItem) {
            return tableAlias;
        }
        String joinAlias = joinEntityItem.getFullObjectName();
        if (null == joinAlias) {
            return tableAlias;
        }
        int index = joinAlias.indexOf(".");
        String rootName = joinAlias.toUpperCase(Locale.ENGLISH);
        if (index != -1) {
            rootName = joinAlias.substring(0, index).toUpperCase(Locale.ENGLISH);
        }

        EntityItemJoinProperty joinProperty = joinEntityItem.joinProperty;
        if (null == joinProperty) {
            return tableAlias;
        }

        EntityItem parentEI = joinProperty.getParentEntityItem();
        if (null == parentEI) {
            return tableAlias;
        }

        String parentAlias = parentEI.getFullObjectName();
        if (null == parentAlias) {
            return tableAlias;
        }
        int index1 = parentAlias.indexOf(".");
        String rootName1 = parentAlias.toUpperCase(Locale.ENGLISH);
        if (index1 != -1) {
            rootName1 = parentAlias.substring(0, index1).toUpperCase(Locale.ENGLISH);
        }

        if (!rootName.equals(rootName1)) {
            return parentAlias + "." + joinAlias;
        }
        return tableAlias;

    }

    /**
     * Comparing two aliases where either starts with "TEMP_" falls back to their join aliases.
     * Otherwise the shallower key comes first: "A.B" (one dot) before "A.B.C" (two), with ties
     * broken alphabetically.
     */
    private void sortByWords() {
        this.ctx.getJoinTableList().sort(new Comparator<JoinTableInfo>() {
            @Override
            public int compare(JoinTableInfo o1, JoinTableInfo o2) {
                String a1 = o1.getTableAlias().toUpperCase(Locale.ENGLISH);
                String a2 = o2.getTableAlias().toUpperCase(Locale.ENGLISH);
                if (a1.startsWith("TEMP_") || a2.startsWith("TEMP_")) {
                    return o1.getJoinTableAlias().compareTo(o2.getJoinTableAlias());
                }
                a1 = getTableAlias(a1, o1.getEntityItem());
                a2 = getTableAlias(a2, o2.getEntityItem());
                int level1 = a1.length() - a1.replaceAll("\\.", "").length();
                int level2 = a2.length() - a2.replaceAll("\\.", "").length();
                int dt = level1 - level2;
                if (dt == 0) {
                    dt = a1.compareTo(a2);
                }
                return dt;
            }
        });
    }

    /**
     * Places each table after the table its join alias names, when that table is in the list.
     * Starting from the first table, it walks up the join chain, inserting each parent ahead of
     * its child, then moves to any remaining table. For [C on B, A on main, B on A] the result is
     * [A, B, C].
     */
    private void sortByOnCondition() {
        List<JoinTableInfo> joinTableList = this.ctx.getJoinTableList();
        if (joinTableList.size() <= 1) {
            return;
        }

        LinkedList<JoinTableInfo> newJoinTableLIst = new LinkedList<JoinTableInfo>();
        Map<String, JoinTableInfo> currentTable = new HashMap<String, JoinTableInfo>(joinTableList.size());
        Map<String, JoinTableInfo> currentTableCopy = new HashMap<String, JoinTableInfo>(joinTableList.size());
        Iterator<JoinTableInfo> iterator = joinTableList.iterator();
        while (iterator.hasNext()) {
            JoinTableInfo next = iterator.next();
            currentTable.put(next.getTableAlias(), next);
            currentTableCopy.put(next.getTableAlias(), next);
        }

        JoinTableInfo initTable = joinTableList.get(0);
        int addPosition = 0;

        while (true) {
            newJoinTableLIst.add(addPosition, initTable);
            if (initTable != null) {
                currentTable.remove(initTable.getTableAlias());
                String joinKey = initTable.getJoinTableAlias();
                initTable = currentTable.get(joinKey);
            }
            if (initTable == null) {
                Iterator<Entry<String, JoinTableInfo>> iterator1 = currentTable.entrySet().iterator();
                if (iterator1.hasNext()) {
                    Entry<String, JoinTableInfo> next = iterator1.next();
                    initTable = next.getValue();
                    addPosition = getPosition(initTable, currentTableCopy, newJoinTableLIst);
                } else {
                    break;
                }
            } else {
                addPosition = getPosition(initTable, currentTableCopy, newJoinTableLIst);
                if (currentTable.isEmpty()) {
                    break;
                }
            }

        }
        joinTableList.clear();
        joinTableList.addAll(newJoinTableLIst);

    }

    /**
     * Returns the index just after the parent's place in the new list. When the parent is not
     * placed yet, it walks further up; when no ancestor is in the table set, it returns 0.
     */
    private int getPosition(JoinTableInfo initTable, Map<String, JoinTableInfo> currentTableCopy,
        LinkedList<JoinTableInfo> newJoinTableLIst) {
        if (initTable == null) {
            return 0;
        }
        String joinTableAlias = initTable.getJoinTableAlias();
        JoinTableInfo joinTableInfo = currentTableCopy.get(joinTableAlias);
        if ((joinTableInfo == null)) {
            return 0;
        }
        int addPosition = newJoinTableLIst.indexOf(joinTableInfo);
        if (addPosition < 0) {
            return getPosition(joinTableInfo, currentTableCopy, newJoinTableLIst);

        } else {
            addPosition++;
            return addPosition;
        }
    }

    public int getTop() {
        return top;
    }
    /**
     * 移除内部字段
     */
    public void removeInnerField(boolean finallySingleQuery, boolean removeInnerField) {
        // Only when the query is final and removal was requested; the narrower column list stays
        // on this instance, and a rebuild is marked only if something was removed.
        if (finallySingleQuery && removeInnerField) {
            List<PropertyField> pfs = new ArrayList<>(selectFields.length);
            for (PropertyField pf : selectFields) {
                if (!pf.isInnerField()) {
                    pfs.add(pf);
                }
            }
            if(pfs.size() < selectFields.length) {
                this.selectFields = pfs.toArray(new PropertyField[pfs.size()]);           
                shouldRebuildSQL = true;
            }
        }
    }
}
