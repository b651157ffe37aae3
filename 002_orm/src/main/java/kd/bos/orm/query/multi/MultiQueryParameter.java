package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * The arguments of MultiQuery.create as MultiQueryBuilder works on them. The filters are copies,
 * since the builder changes them, and split into join filters (ON conditions) and where filters;
 * a where filter is split into its AND parts (QFilter.recombine), so each part goes to the query
 * of the object it is on.
 */
class MultiQueryParameter {

	DBRoute dbRoute;
	IDataEntityType entityType;
	String selectFields;
	boolean shouldSelectPK;
	QFilter[] joinFilters;
	QFilter[] whereFilters;
	QFilter[] havings;
	String groupBys;
	String orderBys;
	int top;
	int start;
	int limit;
	Map<String, IDataEntityType> entityTypeCache;
	ORMHint ormHint;
	ORMOptimization optimization;
	Distinctable distinctable;

	MultiQueryParameter(DBRoute dbRoute, IDataEntityType entityType, String selectFields, boolean shouldSelectPK,
			QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top, int start, int limit,
			Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, ORMOptimization optimization,
			Distinctable distinctable) {
		this.dbRoute = dbRoute;
		this.entityType = entityType;
		this.selectFields = selectFields;
		this.shouldSelectPK = shouldSelectPK;
		List<QFilter> joins = new ArrayList<>();
		List<QFilter> wheres = new ArrayList<>();
		// A null array yields empty join and where arrays, and null elements are skipped, so
		// neither field is ever null.
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					if (f.isJoinFilter()) {
						// Join filters stay whole because an ON condition is not split. The copy
						// keeps the builder's later changes off the caller's filter.
						joins.add(f.copy());
					} else {
						// Copy before recombining so the caller's filter stays as given. One
						// filter can become several entries, e.g. "a=1 and b=2" becomes two.
						wheres.addAll(Arrays.asList(f.copy().recombine()));
					}
				}
			}
		}
		this.joinFilters = joins.toArray(new QFilter[joins.size()]);
		this.whereFilters = wheres.toArray(new QFilter[wheres.size()]);
		List<QFilter> hs = new ArrayList<>();
		// Havings are copied the same way but not split. The field is empty, never null, when none
		// are given.
		if (havings != null) {
			for (QFilter f : havings) {
				if (f != null) {
					hs.add(f.copy());
				}
			}
		}
		this.havings = hs.toArray(new QFilter[hs.size()]);
		this.groupBys = groupBys;
		this.orderBys = orderBys;
		this.top = top;
		this.start = start;
		this.limit = limit;
		this.entityTypeCache = entityTypeCache;
		this.ormHint = ormHint;
		this.optimization = optimization;
		this.distinctable = distinctable;
	}
}
