/*
 * Implements ORM as a thin front over an ORMImplSnapshot delegate, which does the actual insert,
 * update, delete, save and query work. Most operations wrap the delegate call in the same pattern:
 * stat.beginTrace, a Tracer span tagged with the entity name and sometimes the algo key and a
 * rebuilt OQL string, then stat.beginSql, the call, and endSql and endTrace in finally blocks.
 * Because of those finally blocks, each begin is matched by an end even when the call throws.
 * Query paths also record metric timers, and on failure they log the OQL and wrap errors other
 * than KDException through rethrow. Entity types are resolved through an ORMEntityTypeCacheMap
 * backed by a per-thread map, so all instances created on one thread share cached types.
 * Convenience overloads funnel into the list-based methods or the widest signature.
 */
package kd.bos.orm.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricClient;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.util.StringUtils;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;

public final class ORMImpl implements ORM {
	private static final Log log = LogFactory.getLog("ORM");
	public static final String ORM_SQL_PREFIX = "/*ORM*/ ";
	public static final String QUERY_INNER_PK_PREFIX = "INNER_";
	public static final String algo_name = "ORM";
	public static final String plain_object_name = "PlainObject";

	public static final String tracer_type = "ORM";
	private static final String TRACER_ALGOKEY = "algo";
	private static final String TRACER_ENTITY_NAME = "entity";
	private static final String TRACER_OQL = "oql";

	private static final Timer timerForQuery = MetricSystem.timer("kd.metrics.orm.query");
	private static final MetricClient metricClientForQueryDataSet = new MetricClient(
			"kd.metrics.orm.queryDataSet");

	/**
	 * Holds the System.nanoTime at which the current thread's entity-type map was created; the map
	 * initializer below overwrites it, so the value reflects map creation and not first access of
	 * this field.
	 */
	private static final ThreadLocal<Long> tlEntityTypeCacheCreateTime = ThreadLocals.create(() -> {
		return System.nanoTime();
	});

	/**
	 * Records the name of the thread that first touched the cache, to be handed to
	 * ORMEntityTypeCacheMap together with the creation time.
	 */
	private static final ThreadLocal<String> tlEntityTypeCacheCreateThread = ThreadLocals
			.create(() -> Thread.currentThread().getName());

	/**
	 * One map per thread; its initializer stamps the creation time and touches the thread-name
	 * slot so both companions are set at the moment the map comes into being.
	 */
	private static final ThreadLocal<Map<String, IDataEntityType>> tlEntityTypeCache = ThreadLocals.create(() -> {
		tlEntityTypeCacheCreateTime.set(System.nanoTime());
		tlEntityTypeCacheCreateThread.get();
		return new HashMap<String, IDataEntityType>(20);
	});

	/**
	 * Clears only the calling thread's map; other threads keep their cached types.
	 */
	public static void clearEntityTypeCache() {
		tlEntityTypeCache.get().clear();
	}

	private static final String CHECK_ALGO_KEY = "ORM.check_algo_key";
	/**
	 * Defaults to true and is replaced whenever the configuration key changes, so the algoKey
	 * check in queryDataSet can be switched on or off at runtime.
	 */
	private static boolean checkAlogoKey = true;

	static {
		ConfigurationUtil.observeBoolean(CHECK_ALGO_KEY, checkAlogoKey, (value) -> {
			checkAlogoKey = value;
		});
	}

	private ORMCostStat stat;
	private final ORMImplBase impl;
	private final ORMHint ormHint = new ORMHint();
	private final ORMOptimization ormOptimization = new ORMOptimization();
	/**
	 * Arguments are evaluated left to right, so tlEntityTypeCache.get() runs first and, on a
	 * thread's first use, sets the creation time that the next argument reads. Every ORMImpl built
	 * on the same thread wraps the same underlying map.
	 */
	private final ORMEntityTypeCacheMap entityTypeCache = new ORMEntityTypeCacheMap(tlEntityTypeCache.get(),
			tlEntityTypeCacheCreateTime.get().longValue(), tlEntityTypeCacheCreateThread.get());

	public ORMImpl() {
		stat = ORMCostStat.get();
		// The delegate receives the same cache, hint and optimization instances that this class
		// exposes, so objects returned by hint() and optimization() are the ones handed to it.
		impl = new ORMImplSnapshot(entityTypeCache, ormHint, ormOptimization);
	}

	public void debug_clearEntityTypeCache() {
		entityTypeCache.clear();
	}

	public int debug_getEntityTypeCacheSize() {
		return entityTypeCache.size();
	}

	public ORMHint hint() {
		return ormHint;
	}

	public ORMOptimization optimization() {
		return ormOptimization;
	}

	public Object insert(DynamicObject obj) {
		// Wraps the single object in an array and returns the first element of the delegate's
		// result list.
		return insert(new DynamicObject[] { obj }).get(0);
	}

	public List<Object> insert(DynamicObject[] objs) {
		return insert(Arrays.asList(objs));
	}

	public List<Object> insert(List<DynamicObject> objs) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "insert")) {
			// The span is tagged with the first object's entity name only; a null or empty list
			// still reaches the delegate, just without that tag.
			if ((objs != null) && (objs.size() > 0)) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
			}
			stat.beginSql();
			try {
				return impl.insert(objs);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public boolean update(DynamicObject obj) {
		// Reports success when the delegate reports at least one updated row.
		return update(new DynamicObject[] { obj }) > 0;
	}

	public int update(DynamicObject[] objs) {
		return update(Arrays.asList(objs));
	}

	public int update(List<DynamicObject> objs) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "update")) {
			if ((objs != null) && (objs.size() > 0)) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
			}
			stat.beginSql();
			try {
				return impl.update(objs);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public boolean delete(DynamicObject obj) {
		if (obj != null) {
			// A null object returns false without opening a trace or touching the database.
			return delete(Collections.singletonList(obj)) > 0;
		}
		return false;
	}

	public int delete(DynamicObject[] objs) {
		return delete(Arrays.asList(objs));
	}

	/**
	 * Collects every object's primary key and deletes them by id under the first object's entity
	 * name. An empty list returns 0 before any trace or SQL bookkeeping starts.
	 */
	public int delete(List<DynamicObject> objs) {
		int n = objs.size();
		if (n > 0) {
			List<Object> ids = new java.util.ArrayList<Object>(n);
			for (int i = 0; i < n; i++) {
				ids.add(objs.get(i).getPkValue());
			}
			stat.beginTrace();
			try (TraceSpan ts = Tracer.create(tracer_type, "delete")) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
				stat.beginSql();
				try {
					return impl.delete(objs.get(0).getDataEntityType().getName(), ids);
				} finally {
					stat.endSql();
				}
			} finally {
				stat.endTrace();
			}
		}
		return 0;
	}

	public boolean delete(String entityName, Object id) {
		return delete(entityName, new Object[] { id }) > 0;
	}

	public int delete(String entityName, Object[] ids) {
		return delete(entityName, Arrays.asList(ids));
	}

	public int delete(String entityName, List<Object> ids) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "delete")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			stat.beginSql();
			try {
				return impl.delete(entityName, ids);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	/**
	 * Delegates to deleteFetched, so rows are selected by the filters rather than by known ids.
	 */
	public int delete(String entityName, QFilter[] filters) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "delete")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			stat.beginSql();
			try {
				return impl.deleteFetched(entityName, filters);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public boolean exists(String entityName, Object id) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "exists")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			// The span records an equivalent OQL built from a PK equality filter, e.g. "SELECT
			// [PK] FROM entity WHERE" followed by the filter's text; the delegate itself receives
			// only the id.
			traceOQL(ts, entityName, "[PK]", new QFilter("PK", "=", id).toArray(), null, -1);
			stat.beginSql();
			try {
				return impl.exists(entityName, id);
			} catch (Exception e) {
				// The same OQL is rebuilt here because the traced copy exists only when tracing is
				// enabled.
				log.error("exists error,OQL:"
						+ createTraceOQL(entityName, "[PK]", new QFilter("PK", "=", id).toArray(), null, -1));
				throw rethrow("exists error", e);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public boolean exists(String entityName, QFilter[] filters) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "exists")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, "[PK]", filters, null, -1);
			stat.beginSql();
			try {
				return impl.exists(entityName, filters);
			} catch (Exception e) {
				log.error("exists error,OQL:" + createTraceOQL(entityName, "[PK]", filters, null, -1));
				throw rethrow("exists error", e);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public DynamicObject getById(String entityName, Object id) {
		// Goes through getByIds with a one-element list and returns null when nothing matches.
		DynamicObjectCollection cc = getByIds(entityName, Collections.singletonList(id));
		if (cc.size() > 0) {
			return cc.get(0);
		}
		return null;
	}

	public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "getByIds")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			stat.beginSql();
			try {
				return impl.getByIds(entityName, ids);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
		// Delegates with no ordering and with top -1; createTraceOQL treats -1 as no TOP limit.
		return getByFilter(entityName, filters, null);
	}

	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys) {
		return getByFilter(entityName, filters, orderBys, -1);
	}
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "getByFilter")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, "", filters, orderBys, top);
			stat.beginSql();
			try {
				return impl.getByFilter(entityName, filters, orderBys, top);
			} catch (Exception e) {
				log.error("getByFilter error,OQL: " + createTraceOQL(entityName, "", filters, orderBys, top));
				throw rethrow("getByFilter error", e);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public DynamicObject queryOne(String entityName, QFilter[] filters) {
		// Selects the field list that SelectFieldBuilder builds for the entity, then takes the
		// first match.
		return queryOne(entityName, new SelectFieldBuilder(entityName, entityTypeCache).buildSelectFields(true),
				filters);
	}

	public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		// Runs query0 with top 1, so at most one row is fetched; an empty result yields null.
		List<DynamicObject> list = query0(entityName, selectFields, filters, null, 1);
		return list.size() > 0 ? list.get(0) : null;
	}

	public DataSet queryDataSetAlone(Callable<DataSet> query) {
		// Runs the callable through DB.queryAlone and casts its result back to DataSet.
		return (DataSet) DB.queryAlone(query);
	}

	public DynamicObjectCollection query(String entityName, QFilter[] filters) {
		return query(entityName, new SelectFieldBuilder(entityName, entityTypeCache).buildSelectFields(true), filters);
	}

	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top) {
		stat.beginTrace();
		// The timer starts before the span opens and is stopped in the outer finally, so the
		// measured time includes failed queries and trace setup.
		Timer.Context context = timerForQuery.time();
		try (TraceSpan ts = Tracer.create(tracer_type, "query")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, selectFields, filters, orderBys, top);
			stat.beginSql();
			try {
				return impl.query(entityName, selectFields, filters, orderBys, top);
			} catch (Exception e) {
				log.error("query error,OQL:" + createTraceOQL(entityName, selectFields, filters, orderBys, top));
				throw rethrow("query error", e);
			} finally {
				stat.endSql();
			}
		} finally {
			context.stop();
			stat.endTrace();
		}
	}

	/**
	 * Same flow as query but calls the delegate's query0 under a span named "query0". It trims a
	 * non-empty entity name first, so " bd_x " is looked up as "bd_x", while the trace tag keeps
	 * the untrimmed name.
	 */
	private DynamicObjectCollection query0(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		stat.beginTrace();
		Timer.Context context = timerForQuery.time();

		try (TraceSpan ts = Tracer.create(tracer_type, "query0")) {
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			traceOQL(ts, entityName, selectFields, filters, orderBys, top);
			stat.beginSql();
			try {
				if (!StringUtils.isEmpty(entityName)) {
					entityName = entityName.trim();
				}
				return impl.query0(entityName, selectFields, filters, orderBys, top);
			} catch (Exception e) {
				log.error("query0 error,OQL:" + createTraceOQL(entityName, selectFields, filters, orderBys, top));
				throw rethrow("query0 error", e);
			} finally {
				stat.endSql();
			}
		} finally {
			context.stop();
			stat.endTrace();
		}
	}

	private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top) {
		// Building the OQL string is skipped unless tracing is active and both the ORM type and
		// its oql tag are enabled, so normal calls pay nothing for it.
		if ((Tracer.isTracing()) && (TraceConfig.isTypeEnable(tracer_type))
				&& (TraceConfig.isTagEnable(tracer_type, TRACER_OQL))) {
			ts.addTag(TRACER_OQL, createTraceOQL(entityName, selectFields, filters, orderBys, top));
		}
	}

	/**
	 * Rebuilds a readable OQL text used only for trace tags and error logs, not for execution. For
	 * example, with top 5, fields "id,name", entity "bd_x", two filters and order "id" it produces
	 * "SELECT TOP 5 id,name FROM bd_x WHERE f1 AND f2 ORDER BY id", where f1 and f2 are the
	 * filters' string forms.
	 */
	private String createTraceOQL(String entityName, String selectFields, QFilter[] filters, String orderBys,
			int top) {
		StringBuilder oql = new StringBuilder(128);

		oql.append("SELECT");
		// Only a negative top omits the clause; top 0 still prints "TOP 0".
		if (top >= 0) {
			oql.append(" TOP ").append(top);
		}
		if ((selectFields != null) && (selectFields.length() > 0)) {
			oql.append(' ').append(selectFields);
		}
		oql.append(" FROM ").append(entityName);

		if ((filters != null) && (filters.length > 0)) {
			oql.append(" WHERE ");
			int n = filters.length;
			for (int i = 0; i < n; i++) {
				if (i > 0)
					oql.append(" AND ");
				QFilter qfilter = filters[i];
				if (qfilter != null) {
					// A filter with nested filters is wrapped in parentheses so its inner
					// conditions read as one group next to the outer AND.
					boolean multi = qfilter.getNests(false).size() > 0;
					if (multi) {
						oql.append('(');
					}
					oql.append(qfilter);
					if (multi) {
						oql.append(')');
					}
				} else {
					// A null element in the array is printed as NULL rather than skipped, so
					// positions in the logged text still match the array.
					oql.append(" NULL ");
				}
			}
		}
		if ((orderBys != null) && (orderBys.length() > 0)) {
			oql.append(" ORDER BY ").append(orderBys);
		}

		return oql.toString();
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, null);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1, null);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top, Distinctable distinctable) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, distinctable);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, null);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int from, int length) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, null);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int from, int length, Distinctable distinctable) {
		// Rejects an algoKey that is 36 characters long and 32 once all hyphens are removed, that
		// is, one with exactly four hyphens. The check applies only while the configuration flag
		// is on, and a null key passes.
		if ((checkAlogoKey) && (algoKey != null) && (algoKey.length() == 36)
				&& (algoKey.replaceAll("-", "").length() == 32)) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "ORMImpl_0", "algoKey不符合规范:{0}", new Object[]{algoKey}));
		}
		stat.beginTrace();
		// Each algoKey gets its own timer from the metric client, so times are grouped per caller
		// key.
		Timer timer = metricClientForQueryDataSet.timer(algoKey);
		Timer.Context context = timer.time();
		try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet")) {
			// The delegate receives deep copies of the filters while the trace and error log use
			// the caller's originals.
			QFilter[] newFilters = copyQFilters(filters);
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			// from + length is shown as TOP, so from 20 and length 10 trace as "TOP 30". The
			// default overloads pass from 0 and length -1, which gives -1 and no TOP clause.
			traceOQL(ts, entityName, selectFields, filters, orderBys, from + length);
			stat.beginSql();
			try {
				return impl.queryDataSet(algoKey, entityName, selectFields, false, newFilters, null, null, orderBys,
						from, length, distinctable);
			} catch (Exception e) {
				log.error("OQL:" + createTraceOQL(entityName, selectFields, filters, orderBys, from + length));
				throw rethrow("", e);
			} finally {
				stat.endSql();
			}
		} finally {
			context.stop();
			stat.endTrace();
		}
	}

	/**
	 * Returns a KDException as it is. Any other error is wrapped in a RuntimeException whose
	 * message holds the stack trace cut to 512 characters plus "...", then a newline and content;
	 * a 3000-character trace therefore keeps only its first 512 characters.
	 */
	private RuntimeException rethrow(String content, Throwable e) {
		if (e instanceof KDException) {
			return (KDException) e;
		}
		StringWriter sw = new StringWriter(1024);
		e.printStackTrace(new PrintWriter(sw));
		StringBuilder msg = new StringBuilder(1024 * 1024);
		msg.append("CAUSE: ").append(sw.toString());
		if (msg.length() > 512) {
			msg.setLength(512);
			msg.append("...");
		}
		msg.append('\n').append(content);
		return new RuntimeException(msg.toString(), e);
	}

	public DataSet pageQueryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int from, int length, Distinctable distinctable) {
		// Paging is handled by queryDataSet itself through its from and length parameters.
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, distinctable);
	}

	public int count(String algoKey, String entityName, QFilter[] filters) {
		// Counts over the "id" field by default, with no distinct option and top -1.
		return count(algoKey, entityName, "id", filters, null);
	}

	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return count(algoKey, entityName, selectFields, filters, null);
	}

	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct) {
		return count(algoKey, entityName, selectFields, filters, distinct, -1);
	}

	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct,
			int top) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "count")) {
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			// The trace uses top -1 whatever top was passed, so the logged OQL never shows a TOP
			// limit for counts.
			traceOQL(ts, entityName, selectFields, filters, null, -1);
			stat.beginSql();
			try {
				return impl.count(algoKey, entityName, selectFields, filters, distinct, top);
			} catch (Exception e) {
				log.error("count error,OQL:" + createTraceOQL(entityName, selectFields, filters, null, -1));
				throw rethrow("count error", e);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public RowMeta createRowMeta(String entityName, String selectFields) {
		return impl.genRowMeta(entityName, selectFields);
	}

	public IDataEntityType getDataEntityType(String entityNamePath) {
		// Resolves the path through ORMConfiguration using this instance's cache, so repeat
		// lookups on the same thread can be served from it.
		return ORMConfiguration.innerGetDataEntityType(entityNamePath, entityTypeCache);
	}

	public void setDataEntityType(String entityName, IDataEntityType dt) {
		try {
			// A clone is stored rather than dt itself. A CloneNotSupportedException is turned into
			// an unchecked RuntimeException.
			IDataEntityType clone = (IDataEntityType) dt.clone();
			entityTypeCache.putInstanceCache(entityName, clone);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("clone error", e);
		}
	}

	public DynamicObject newDynamicObject(String entityName) {
		return newDynamicObject(entityName, null);
	}
	public DynamicObject newDynamicObject(DynamicObjectType type) {
		return new DynamicObject(type, null);
	}
	public DynamicObject newDynamicObject(String entityName, Object id) {
		// The resolved type must be a DynamicObjectType; any other IDataEntityType fails with a
		// ClassCastException at this cast.
		DynamicObjectType type = (DynamicObjectType) ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);

		return new DynamicObject(type, id);
	}
	public void clearDirty(DynamicObject obj) {
		ORMUtil.clearDirty(obj);
	}
	public void clearDirty(DynamicObjectCollection cc) {
		ORMUtil.clearDirty(cc);
	}
	/**
	 * Skips begin rows, then hands ORMUtil an iterator that stops after length rows, and closes
	 * the DataSet in finally even if conversion throws. If fewer than begin rows exist, the skip
	 * stops early and the result is empty.
	 */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, final int begin, final int length) {
		try {
			Iterator<Row> iter = ds.iterator();
			for (int i = 0; i < begin; i++) {
				if (iter.hasNext()) {
					iter.next();
				}
			}
			Iterator<Row> pagedIter = new Iterator<Row>() {
				private int i = 0;

				public Row next() {
					return (Row) iter.next();
				}

				public boolean hasNext() {
					// The counter rises on every hasNext call: with length 3, the first three
					// calls defer to the source and the fourth returns false. With begin 2 on ten
					// rows, rows three to five are converted.
					if (++i > length) {
						return false;
					}
					return iter.hasNext();
				}
			};
			return ORMUtil.toDynamicObjectCollection(pagedIter, ds.getRowMeta(), plain_object_name);
		} finally {
			ds.close();
		}
	}

	/**
	 * Same paging as the DataSet variant but over an in-memory list with a caller-supplied
	 * RowMeta, and nothing is closed.
	 */
	public DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, final int begin,
			final int length) {
		Iterator<Row> iter = ds.iterator();
		for (int i = 0; i < begin; i++) {
			if (iter.hasNext()) {
				iter.next();
			}
		}
		Iterator<Row> pagedIter = new Iterator<Row>() {
			private int i = 0;

			public Row next() {
				return (Row) iter.next();
			}

			public boolean hasNext() {
				if (++i > length) {
					return false;
				}
				return iter.hasNext();
			}
		};
		return ORMUtil.toDynamicObjectCollection(pagedIter, rowMeta, plain_object_name);
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds, int begin, int length) {
		// CachedDataSet pages natively, so begin and length go straight to its iterator.
		return ORMUtil.toDynamicObjectCollection(cds.iterator(begin, length), cds.getRowMeta(), plain_object_name);
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		return ORMUtil.toDynamicObjectCollection(ds, plain_object_name);
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
		return ORMUtil.toDynamicObjectCollection(ds, dt);
	}

	public Object setPrimaryKey(DynamicObject obj) {
		// Only the SQL bookkeeping is recorded here; no trace span is opened.
		stat.beginSql();
		try {
			return impl.setPrimaryKey(obj);
		} finally {
			stat.endSql();
		}
	}

	public long genLongId(String entityName) {
		// Ids are generated from the entity type's alias, so entities sharing an alias share an id
		// sequence in DB.
		return genLongId(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache));
	}

	public long genLongId(IDataEntityType dt) {
		return DB.genLongId(dt.getAlias());
	}

	public long[] genLongIds(String entityName, int count) {
		return genLongIds(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache), count);
	}

	public long[] genLongIds(IDataEntityType dt, int count) {
		return DB.genLongIds(dt.getAlias(), count);
	}

	public String genStringId(String entityName) {
		return genStringId(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache));
	}

	public String genStringId(IDataEntityType dt) {
		return DB.genStringId(dt.getAlias());
	}

	public String[] genStringIds(String entityName, int count) {
		return genStringIds(ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache), count);
	}

	public String[] genStringIds(IDataEntityType dt, int count) {
		return DB.genStringIds(dt.getAlias(), count);
	}

	/**
	 * The HAVING clause takes its parameters from the front of params, and WHERE gets the rest.
	 * For example, with 3 params where HAVING uses 1, WHERE gets params[1..2]. query0 takes no
	 * HAVING filters, so a query with them runs through query(oql, params).
	 */
	public DynamicObject queryOne(String oql, Object[] params) {
		// Parsed with the flag set to true; queryDataSet and getQuerySql parse with false.
		QInfo qInfo = QInfo.parse(oql, true);
		// The AlgoContext stays open for the whole lookup and is closed by try-with-resources when
		// the method returns or throws.
		try (AlgoContext ctx = Algo.newContext()) {
			int havingUsedParamCount = 0;
			String having = qInfo.getHaving();
			QFilter[] havingFilters = null;
			if (having != null && having.trim().length() > 0) {
				WhereQFilters wq = WhereQFilters.parseFrom(having);
				havingFilters = new QFilter[] { wq.createQFilter(params) };
				// Records how many leading params the HAVING clause consumed so they can be
				// dropped before the WHERE filters are built.
				havingUsedParamCount = wq.usedParamCount();
			}

			String filters = qInfo.getFilters();
			QFilter[] whereFilters = null;
			if (filters != null && filters.trim().length() > 0) {
				Object[] whereFilterParams = params;
				if (whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
					// With params [a, b, c] and HAVING using one, this copies [b, c] into a new
					// array; when HAVING used none, the original array is passed unchanged.
					whereFilterParams = new Object[params.length - havingUsedParamCount];
					System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
				}
				whereFilters = QFilter.of(filters, whereFilterParams).toArray();
			}

			// With a HAVING clause the whole oql and the full params go to query, and the
			// whereFilters built above are not used; otherwise query0 runs on the parsed parts.
			List<DynamicObject> list = havingFilters != null ? query(oql, params) : query0(qInfo.getEntityName(),
					qInfo.getSelectFields(), whereFilters, qInfo.getOrderBys(),
					qInfo.getTop());
			return list.size() > 0 ? list.get(0) : null;
		}
	}

	public DynamicObjectCollection query(String oql, Object[] params) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "query_oql")) {
			ts.addTag(TRACER_OQL, oql);
			stat.beginSql();
			try {
				// Exceptions here propagate unchanged, without the OQL error log and rethrow
				// wrapping that the filter-based queries add.
				return impl.query(oql, params);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet_oql")) {
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_OQL, oql);
			stat.beginSql();
			try {
				// The OQL is parsed with the flag false before reaching the delegate; the span
				// carries the raw text.
				return impl.queryDataSet(algoKey, QInfo.parse(oql, false), params);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public Object save(DynamicObject obj) {
		// Returns the first id the delegate reports for the single object, or null if it reports
		// none.
		List<Object> ids = save(Collections.singletonList(obj));
		return ids.size() > 0 ? ids.get(0) : null;
	}

	public List<Object> save(DynamicObject[] objs) {
		return save(Arrays.asList(objs));
	}

	public List<Object> save(List<DynamicObject> objs) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "save")) {
			if ((objs != null) && (objs.size() > 0)) {
				ts.addTag(TRACER_ENTITY_NAME, objs.get(0).getDataEntityType().getName());
			}
			stat.beginSql();
			try {
				return impl.save(objs);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public SqlTreeNode getQuerySql(String oql, Object[] params) {
		// Builds the SQL tree without running a query, so no stat or trace bookkeeping is done.
		return impl.getQuerySql(QInfo.parse(oql, false), params);
	}

	public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from,
			int length) {
		return getQuerySql(entityName, selectFields, filters, orderBys, from, length, null);
	}

	public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from,
			int length, Distinctable distinctable) {
		return impl.getQuerySql(entityName, selectFields, false, filters, null, null, orderBys, from, length,
				distinctable);
	}

	public boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters) {
		return impl.isQueryInSameDB(entityName, selectFields, filters);
	}

	public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
		stat.beginTrace();
		try (TraceSpan ts = Tracer.create(tracer_type, "aggregate")) {
			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_ENTITY_NAME, entityName);
			// Joins the aggregate expressions into one comma-separated select list for tracing,
			// e.g. ["count(id)", "sum(qty)"] becomes "count(id),sum(qty)" after the trailing comma
			// is cut.
			StringBuilder selectFields = new StringBuilder();
			for (String func : funcs) {
				selectFields.append(func).append(',');
			}
			traceOQL(ts, entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1);
			stat.beginSql();
			try {
				return impl.aggregate(algoKey, entityName, funcs, filters);
			} catch (Exception e) {
				log.error("aggregate error,OQL:" + createTraceOQL(entityName,
						selectFields.substring(0, selectFields.length() - 1), filters, null, -1));
				throw rethrow("aggregate error", e);
			} finally {
				stat.endSql();
			}
		} finally {
			stat.endTrace();
		}
	}

	public String getEntityTypeCacheDumpString() {
		return entityTypeCache.toDumpString();
	}

	public int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		// A null entity name or select list is rejected before the trim below could be reached;
		// the next check also rejects whitespace-only text such as "  ".
		if (entityName == null || selectFields == null) {
			throw new RuntimeException("param entityName selectFields can not be null");
		}
		if (StringUtils.isEmpty(entityName.trim()) || StringUtils.isEmpty(selectFields.trim())) {
			throw new RuntimeException("param entityName selectFields can not be empty or blank");
		}
		return impl.getMaxQueryJoinTableCount(entityName, selectFields, filters, orderBys);
	}

	public MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
		// Passes the arguments straight to the delegate with no tracing or stat bookkeeping.
		return impl.$createMultiQuery(entityName, selectFields, filters);
	}

	/**
	 * Deep-copies the filters so that the query does not modify the caller's instances.
	 */
	private QFilter[] copyQFilters(QFilter[] filters) {
		// A null or empty array is returned as is, without allocating a new one.
		if (filters != null && filters.length > 0) {
			int i = 0;
			QFilter[] newFilters = new QFilter[filters.length];
			for (QFilter filter : filters) {
				if (filter != null)
					newFilters[i] = filter.__copy(true);
				i++;
			}
			return newFilters;
		} else
			return filters;
	}

	@SuppressWarnings("unused")
	private void printFilters(QFilter[] oldFilters, QFilter[] newFilters) {
		try {
			if (oldFilters != null && oldFilters.length > 0) {
				for (int i = 0; i < oldFilters.length; i++) {
					if (oldFilters[i] != null) {
						log.info("原QFilter" + (i + 1) + "为:" + oldFilters[i].toSerializedString());
					} else {
						log.info("原QFilter" + (i + 1) + "为:null");
					}
				}
			} else {
				log.info("原QFilter为:null");
			}
			if (newFilters != null && newFilters.length > 0) {
				for (int i = 0; i < newFilters.length; i++) {
					if (newFilters[i] != null) {
						log.info("新QFilter" + (i + 1) + "为:" + newFilters[i].toSerializedString());
					} else {
						log.info("新QFilter" + (i + 1) + "为:null");
					}
				}
			} else {
				log.info("新QFilter为:null");
			}
		} catch (Exception e) {
			log.error("打印Qfilter异常");
		}

	}
}
