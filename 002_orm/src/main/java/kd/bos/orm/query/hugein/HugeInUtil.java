/*
 * Finds IN filters whose distinct values reach a size threshold and rewrites them so that the
 * values no longer travel as a long literal list. findOptInFilter walks the filter tree, turns
 * eligible ftlike filters into their IN form and deduplicates each IN value list in place. A
 * chosen filter is then rewritten as a table-valued parameter, as a subquery over a primary-key
 * temp table, or as an inner join to that table whose entity type is added to the shared cache.
 * Temp-table rewrites return an AutoRelease: onQueried closes any sharding hint set during the
 * rewrite, and close releases the table.
 */
package kd.bos.orm.query.hugein;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlParameter;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.AbstractPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableServiceFactory;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterEvaluator;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QFilterJoinSQLTransFunction;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.util.Closeable;
import kd.bos.xdb.util.Pair;

public class HugeInUtil {
    /**
     * Sentinel stored as the value of a rewritten subquery filter in place of a SqlParameter,
     * because the values then live in a temp table and are not bound.
     */
    public static final Object REMOVED_PARAMETER = new Object() {
        @Override
        public String toString() {
            return "REMOVED_PARAMETER";
        }
    };
	/**
	 * On a DM database, a deduplicated IN list of this many values or more is always chosen for
	 * rewriting, even when the configured threshold is higher.
	 */
	private static final int dm_max_in_count = 2000;

	/**
	 * Returns the root filter and each qualifying nest, root first. transFTLikeFilter runs first
	 * so that ftlike filters carrying an IN match are already in IN form when tested. Testing also
	 * replaces each IN value list with its deduplicated array and may throw from
	 * HugeInConfig.limitInSize, so filters change even when none are returned.
	 */
	public static List<QFilter> findOptInFilter(QFilter filter, DBRoute dbRoute) {
        transFTLikeFilter(filter);
		List<QFilterNest> nests = filter.getNests(true);
		List<QFilter> allFilters = new ArrayList<>(nests.size() + 1);

		allFilters.add(filter);
		Map<QFilter, QFilterNest> parentMap = new HashMap<>(nests.size());
		for (QFilterNest nest : nests) {
			parentMap.put(nest.getFilter(), nest);
			allFilters.add(nest.getFilter());
		}

		List<QFilter> ret = new ArrayList<QFilter>(allFilters.size());
		for (QFilter f : allFilters) {
			if (__isOptInFilter(f, parentMap, dbRoute)) {
				ret.add(f);
			}
		}
		return ret;
	}

    /**
     * When an ftlike filter's self-defined parameter holds a match-transfer filter containing an
     * IN, the ftlike filter takes over that filter's property, value, operator and nests. Its
     * self-defined parameter is then cleared so that the plain IN form renders. Nests are then
     * visited recursively.
     */
    private static void transFTLikeFilter(QFilter filter) {
        if (filter != null) {
            QParameter qp = filter.__getSelfDefinedQParameter();
            QFilter q = qp != null ? qp.getMatchTransferQFilter() : null;
            if ("ftlike".equalsIgnoreCase(filter.getCP()) && q != null && containsIn(q)) {
                filter.__setProperty(q.getProperty());
                filter.__setValue(q.getValue());
                filter.__setCP(q.getCP());
                tranferSelfParamterToNests(filter, qp.getMatchTransferQFilter());
                filter.__setSelfDefinedQParameter(null);
            }
            List<QFilter.QFilterNest> nests = filter.getNests(false);
            if (CollectionUtils.isEmpty(nests)) {
                return;
            }
            for (QFilter.QFilterNest nest : nests) {
                transFTLikeFilter(nest.getFilter());
            }
        }
    }

    /**
     * True when the operator itself, or that of any nest from getNests(true), is exactly "in"
     * ignoring case; "not in" does not count.
     */
    private static boolean containsIn(QFilter matchQFiler) {
        String cp = matchQFiler.getCP();
        if ("in".equalsIgnoreCase(cp)) {
            return true;
        }
        List<QFilter.QFilterNest> nests = matchQFiler.getNests(true);
        if(CollectionUtils.isEmpty(nests)){
            return false;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            if(filter != null && "in".equalsIgnoreCase(filter.getCP())){
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the match filter's nests first and the filter's own nests after them, re-adding each
     * through and() or or() according to its connector. The own nests are read before clearNests
     * so they can be appended again.
     */
    private static void tranferSelfParamterToNests(QFilter filter, QFilter matchQFilter){
        if(matchQFilter == null){
            return;
        }
        List<QFilterNest> nests = matchQFilter.getNests(false);
        if(CollectionUtils.isEmpty(nests)){
            return;
        }
        List<QFilterNest> filterNests = filter.getNests(false);
        filter.clearNests();
        for (QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (nest.isAnd()) {
                filter.and(nestFilter);
            } else {
                filter.or(nestFilter);
            }
        }
        for (QFilterNest nest : filterNests) {
            QFilter nestFilter = nest.getFilter();
            if (nest.isAnd()) {
                filter.and(nestFilter);
            } else {
                filter.or(nestFilter);
            }
        }
    }

	/**
	 * The operator test is a substring check, so both "in" and "not in" pass. Expression values,
	 * null values and QParameter values do not. For example, 2500 distinct values with a threshold
	 * of 5000 are chosen on DM through the fixed limit but not on other databases.
	 */
	private static boolean __isOptInFilter(QFilter filter, Map<QFilter, QFilterNest> parentMap, DBRoute dbRoute) {
		if (!filter.isExpressValue() && filter.getCP() != null && filter.getCP().toLowerCase().indexOf("in") != -1) {
			Object value = filter.getValue();
			if (value != null && !(value instanceof QParameter)) {
				// 格式化数据，使得in的各个参数去重，不需要有重开销
				Object[] params = QFilterUtil.getWithoutDuplicateInValues(value);
				filter.__setValue(params);

                int size = params.length;
                // 限制in数量最大峰值
                HugeInConfig.limitInSize(size);
                if (size >= dm_max_in_count && DB.getDBType(dbRoute) == DBType.DM) {
                    return true;
                }
				return size >= HugeInConfig.inThreshold();
			}
		}
		return false;
	}

	@Deprecated
	public static void optWithVariableTable(QFilter filter) {
		__alterInQFilter(filter, " IN (SELECT COLUMN_VALUE FROM TABLE(?))", false);
	}

    /**
     * The whole list stays bound as one SqlParameter; only the SQL text changes. DM needs the
     * table column qualified through the alias TV.
     */
    public static void optWithVariableTable(QFilter filter, DBType dbType) {
        String inSql = " IN (SELECT COLUMN_VALUE FROM TABLE(?))";
        if(TableVariableUtil.isDMDbType(dbType)){
            inSql = " IN (SELECT TV.COLUMN_VALUE FROM TABLE(?) as TV)";
        }
        __alterInQFilter(filter, inSql, false);
    }

	/**
	 * Installs a self-defined QParameter valued with the original list wrapped in a SqlParameter,
	 * or with REMOVED_PARAMETER when removeParameter is set. The copy has its own self-defined
	 * parameter cleared, so it still renders the plain IN SQL that the rebuilder cuts up.
	 */
	private static void __alterInQFilter(final QFilter filter, final String inSQL, boolean removeParameter) {
		Object value = filter.getValue();
		final QFilter oldFilter = filter.copy();
        oldFilter.__setSelfDefinedQParameter(null);
		QParameter qp = new QParameter(filter.getProperty() + inSQL, removeParameter ? REMOVED_PARAMETER : new SqlParameter(value));
		// At build time the copy is rendered, the text before the first " in" is kept, anything up
		// to its last '(' is dropped, and inSQL is appended. For example, "(T0.FID IN (?,?))"
		// yields "T0.FID" followed by inSQL, using the current context's aliases.
		qp.setSQLBuilder(new QParameter.SQLReBuilder() {
			@Override
			public String build(String matchSQLStyle, QContext ctx) {
				QParameter oldQP = oldFilter.toQParameter(ctx);
				String oldSQL = oldQP.getSql();
				int pos = oldSQL.toLowerCase().indexOf(" in");
				String property = oldSQL.substring(0, pos);
				
				int from = property.lastIndexOf('(');
				if(from != -1) {
					property = property.substring(from + 1);
				}
				return property.trim() + inSQL;
			}
		});
		filter.__setSelfDefinedQParameter(qp);
	}

	/*
	 * in参数去重后达到阈值时，迁移到临时表并改为关联查询
	 */
	public static Pair<AutoRelease, QFilter> optWithTemplateTableAsJoin(QFilter filter, QFilter rootFilter,
			DBRoute dbRoute, Map<String, IDataEntityType> entityTypeCache, DBType dbType, String fullObjName, QContext ctx) {		
		// For NOT IN, or for a filter that an OR makes optional, null is returned and the filter
		// is left unchanged.
		if(!__canTransToJoin(filter, rootFilter)) {
			return null;
		}
		
		// 将值转存到单独的临时表
		Set<Object> noNullValueSet = __asNoNullValueSet(filter.getValue());
		if (noNullValueSet.size() < HugeInConfig.inThreshold()) {
			filter.__setValue(noNullValueSet);
			return null;
		}
        if(!ThreadReadWriteContext.isAllowUseTempTable()){
            return null;
        }
        ThreadReadWriteContext.forceSetWriteMode();
        String joinProperty = filter.getProperty();
        // A hint set here is closed if table creation fails below, and otherwise through onQueried
        // of the returned AutoRelease.
        ShardingHintContext shc = tryHint(filter, noNullValueSet);
        // The join is written as SQL by getInnerSql, wrapped by QFilter.joinSQL and converted by
        // QFilterJoinSQLTransFunction. maskCurrent then stops the original IN from rendering, and
        // the table's entity type is cached under its name so the join can be resolved.
        if (PKTempTableConfig.isNewVersion()) {
            AbstractPKTempTable table;
            try {
                table = __createNewVersionTempTable(filter, noNullValueSet, dbRoute, ctx);
            } catch (RuntimeException | Error e) {
                if (shc != null) shc.close();
                throw e;
            }
            String innerJoinSql = getInnerSql(filter, ctx, table);
            QFilter joinFilter = QFilter.joinSQL(fullObjName, innerJoinSql, null);
            QFilterJoinSQLTransFunction function = new QFilterJoinSQLTransFunction();
            function.apply(joinFilter);
            filter.maskCurrent();
            DynamicObjectType dt;
            // A table reused within a transaction separates its rows by a version column, so its
            // entity type carries that column and getInnerSql adds a version condition.
            if(table.isReuseInTx()) {
                dt = __createDataEntityType(table.getName(), dbRoute.getRouteKey(),table.getVersionFieldName());
            } else {
                dt = __createDataEntityType(table.getName(), dbRoute.getRouteKey());
            }
            entityTypeCache.put(table.getName(), dt);
            return new Pair(createAutoRelease(table::close, shc), joinFilter);
        }else {
            PKTempTable table;
            try {
                table = __createTempTable(filter, noNullValueSet, dbRoute, ctx);
            } catch (RuntimeException | Error e) {
                if (shc != null) shc.close();
                throw e;
            }
            QFilter joinFilter = QFilter.join(joinProperty, table.getTable() + ".id");
            // 屏蔽当前el表达式
            filter.maskCurrent();
            DynamicObjectType dt = __createDataEntityType(table.getTable(), dbRoute.getRouteKey());
            entityTypeCache.put(table.getTable(), dt);
            return new Pair(createAutoRelease(table::release, shc), joinFilter);
        }
	}
    /**
     * The two cleanups are independent: onQueried closes only the hint, if any, and close only
     * releases the table.
     */
    private static AutoRelease createAutoRelease(Closeable ac,ShardingHintContext shc){
        return new AutoRelease() {
            @Override
            public void onQueried() {
                if (shc != null) shc.close();
            }
            @Override
            public void close() {
                ac.close();
            }
        };
    }

    /**
     * A hint is tried only when none is active on the thread and the filter's first parsed
     * property is its entity's primary key. A new hint is activated with set() and returned. An
     * already active hint yields null, so this code never closes it.
     */
    private static ShardingHintContext tryHint(QFilter filter, Set<Object> noNullValueSet){
        ShardingHintContext shc = ShardingHintContext.get();
        if (shc == null && !filter.__getParsedPropertyFields().isEmpty()) {
            PropertyField pf = filter.__getParsedPropertyFields().get(0);
            if (pf.getEntityType().getPrimaryKey() == pf.getPeropertyType()) {
                shc = ShardingHinter.tryHint(pf.getEntityType(), noNullValueSet.toArray());
                if (shc != null) {
                    shc.set();
                    return shc;
                }
            }
        }
        return null;
    }

	/**
	 * The root is evaluated with this filter as false and every other filter as true. A false
	 * result, as in A AND B, means the filter is required, so an inner join keeps the same rows. A
	 * true result, as in A OR B, means a join would drop rows that the other branch admits.
	 */
	private static boolean __canTransToJoin(QFilter filter, QFilter rootFilter) {
		// not in 不适用
		if(filter.getCP() != null) {
			String cp = filter.getCP().replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
			if ("notin".equals(cp)) {
				return false;
			}
		}
		// 不替换or关联
		QFilterEvaluator evalor = new QFilterEvaluator() {
			@Override
			public boolean eval(QFilter f) {
				return f != filter;
			}
		};
		return ! rootFilter.eval(evalor);
	}

	/**
	 * The value must be a non-null array, Collection or other Iterable. Arrays are read
	 * reflectively, so primitive arrays work too. The HashSet removes duplicates, and the one null
	 * entry is removed at the end.
	 */
	private static Set<Object> __asNoNullValueSet(Object values) {
		Set<Object> noNullValueSet = new HashSet<>();
		if (values.getClass().isArray()) {
			int size = Array.getLength(values);
			for (int i = 0; i < size; i++) {
				noNullValueSet.add(Array.get(values, i));
			}
		} else if (values instanceof Collection) {
			noNullValueSet.addAll((Collection<?>) values);
		} else {
			for (Object value : (Iterable<?>) values) {
				noNullValueSet.add(value);
			}
		}
		noNullValueSet.remove(null);
		return noNullValueSet;
	}

	/**
	 * The key type comes from one element: a Number gives a long table, and anything else a string
	 * table. The big-string variant is used when the property is neither the primary key nor a
	 * complex property. iterator().next() needs a non-empty set.
	 */
	private static PKTempTable __createTempTable(QFilter f, Set<Object> noNullValueSet, DBRoute dbRoute, QContext ctx) {
		PKTempTable table;

		if (Number.class.isAssignableFrom(noNullValueSet.iterator().next().getClass())) {
			table = PKTempTable.createPKLong(dbRoute);
		} else {
			PropertyField pf = f.__getParsedProperty(ctx);
			if (pf.getPeropertyType() != pf.getEntityType().getPrimaryKey() && !(pf.getPeropertyType() instanceof IComplexProperty)) {
				table = PKTempTable.createPKBigString(dbRoute);
			} else {
				table = PKTempTable.createPKString(dbRoute);
			}
		}

		table.insert(noNullValueSet);
		return table;
	}

    private static AbstractPKTempTable __createNewVersionTempTable(QFilter f, Set<Object> noNullValueSet, DBRoute dbRoute, QContext ctx) {
        AbstractPKTempTable table;
        if (Number.class.isAssignableFrom(noNullValueSet.iterator().next().getClass())) {
            table = PKTempTableServiceFactory.getService(dbRoute).createPKLong(true);
        } else {
            PropertyField pf = f.__getParsedProperty(ctx);
            if (pf.getPeropertyType() != pf.getEntityType().getPrimaryKey() && !(pf.getPeropertyType() instanceof IComplexProperty)) {
                table = PKTempTableServiceFactory.getService(dbRoute).createPKBigString(true);
            } else {
                table = PKTempTableServiceFactory.getService(dbRoute).createPKString(true);
            }
        }
        table.insert(noNullValueSet);
        return table;
    }

	/**
	 * Builds a minimal entity type on the query's route: one primary-key property named id, mapped
	 * to the fid column, which the join to table.id resolves against.
	 */
	private static DynamicObjectType __createDataEntityType(String name, String dbRouteKey) {
		DynamicObjectType dt = new DynamicObjectType();
		dt.setName(name);
		dt.setAlias(name);
		dt.setDBRouteKey(dbRouteKey);

		DynamicSimpleProperty pid = new DynamicSimpleProperty();
		pid.setAlias("fid");
		pid.setName("id");
		pid.setPrimaryKey(true);
		dt.getProperties().add(pid);
	
		return dt;
	}
    /**
     * The version property, mapped to the lower-cased version column name, is added only while the
     * new temp-table version is configured.
     */
    private static DynamicObjectType __createDataEntityType(String name, String dbRouteKey, String tempTableVersionFieldName) {
        DynamicObjectType dt = new DynamicObjectType();
        dt.setName(name);
        dt.setAlias(name);
        dt.setDBRouteKey(dbRouteKey);

        DynamicSimpleProperty pid = new DynamicSimpleProperty();
        pid.setAlias("fid");
        pid.setName("id");
        pid.setPrimaryKey(true);
        dt.getProperties().add(pid);

        if(PKTempTableConfig.isNewVersion()){
            DynamicSimpleProperty pversion = new DynamicSimpleProperty();
            pversion.setAlias(tempTableVersionFieldName.toLowerCase());
            pversion.setName("version");
            dt.getProperties().add(pversion);
        }
        return dt;
    }

	/**
	 * Uses the same threshold and temp-table checks as the join form, but keeps an IN whose SQL
	 * selects FID from the temp table, limited to the current version for a reused table. The
	 * values are replaced by REMOVED_PARAMETER. Returns null when no table was created.
	 */
	public static AutoRelease optWithTemplateTableAsSubQuery(QFilter filter, DBRoute dbRoute, QContext ctx) {
		Set<Object> noNullValueSet = __asNoNullValueSet(filter.getValue());
		if (noNullValueSet.size() < HugeInConfig.inThreshold()) {
			filter.__setValue(noNullValueSet);
			return null;
		}
        if(!ThreadReadWriteContext.isAllowUseTempTable()){
            return null;
        }
        ThreadReadWriteContext.forceSetWriteMode();
        ShardingHintContext shc = tryHint(filter, noNullValueSet);
        if (PKTempTableConfig.isNewVersion()) {
            AbstractPKTempTable table = __createNewVersionTempTable(filter, noNullValueSet, dbRoute, ctx);
            String inSQL = " IN (SELECT FID FROM " + table.getName() + ")";
            if(table.isReuseInTx()){
                inSQL = " IN (SELECT FID FROM " + table.getName() + " WHERE " + table.getVersionFieldName() + " = "+ table.getVersion() + ")";
            }
            __alterInQFilter(filter, inSQL, true);
            return createAutoRelease(table::close,shc);
        }else{
            PKTempTable table = __createTempTable(filter, noNullValueSet, dbRoute, ctx);
            __alterInQFilter(filter, " IN (SELECT FID FROM " + table.getTable() + ")", true);
            return createAutoRelease(table::release,shc);
        }
	}
	/**
	 * Links the owning table's alias to the temp table alias on fid, adding a fversion condition
	 * for a reused table. For example, field fname on t0, with the temp table aliased t1 at
	 * version 3, gives "... on t0.fname=t1.fid and t1.fversion=3".
	 */
	private static String getInnerSql(QFilter filter, QContext ctx,AbstractPKTempTable table) {
		PropertyField propertyField = filter.__getParsedProperty(ctx);
		String simpleEntityAlias1;
		//如果是root字段（字段没有父字段），则简单表名从上下文获取。simpleEntityAlias = RootFieldName
		if (StringUtils.isEmpty(propertyField.getEntityAlias())) {
			String fullObjectName =propertyField.getFullObjectName();
			// 找根对象
			int index =fullObjectName.indexOf(".");
			// rootName is the text before the first dot, such as "a" from "a.b", or the whole name
			// when there is no dot.
			String rootName = fullObjectName;
			if(index!=-1){
				rootName=fullObjectName.substring(0,index);
			}
			// 属性类型
			IDataEntityProperty propertyType = QueryUtils.getPropertyType(propertyField, filter, ctx, rootName, fullObjectName);
			// Multi-language properties use the _L table unless single-language mode is on and the
			// field is a GL field. Otherwise, a non-empty table group selects the table with that
			// group suffix, and a missing property type falls back to the entity's own table.
			if (propertyType != null && ORMConfiguration.isMultiLangPropertyType(propertyType) &&(!ORMConfiguration.useSingleLang() ||  !propertyField.isGLField())) {
				// entity_L
				simpleEntityAlias1 = ctx.getSimpleEntityAlias(fullObjectName + "_L");
			} else {
				String tableGroup = propertyType == null ? "" : propertyType.getTableGroup();
				if (tableGroup != null && tableGroup.length() > 0) {
					// entity_tableGroup
					simpleEntityAlias1 = ctx.getSimpleEntityAlias(fullObjectName + "_" + tableGroup);
				} else {
					simpleEntityAlias1 = ctx.getSimpleEntityAlias(fullObjectName);
				}
			}
		} else {
			simpleEntityAlias1 = ctx.getSimpleEntityAlias(propertyField.getEntityAlias());
		}
		String simpleEntityAlias = ctx.getSimpleEntityAlias(table.getName());
		String innerJoinSQL = "inner join " + table.getName()+" " + simpleEntityAlias +" on " + simpleEntityAlias1 + "." + propertyField.getField() + "=" + simpleEntityAlias + ".fid";
		if(table.isReuseInTx()) {
			innerJoinSQL = innerJoinSQL + " and " + simpleEntityAlias + ".fversion=" + table.getVersion() ;
		}
		return innerJoinSQL;
	}
}
