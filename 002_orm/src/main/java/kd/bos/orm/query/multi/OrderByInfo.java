package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.oql.g.expr.OrderBys;

/**
 * One ORDER BY item: an expression over the properties of one object, and its direction.
 */
public class OrderByInfo {

	private final String fullObjectName;
	private final PropertySegExpress pse;
	private final String ordering;

	/**
	 * @param fullObjectName the object whose properties the expression uses, e.g. "bill.entryentity"
	 * @param ordering asc, desc or null
	 */
	public OrderByInfo(String fullObjectName, PropertySegExpress pse, String ordering) {
		// Lower-cased so later name comparisons ignore case. A null name throws here.
		this.fullObjectName = fullObjectName.toLowerCase();
		this.pse = pse;
		this.ordering = ordering;
	}

	/**
	 * The items of an ORDER BY text; an empty list, which may be added to, for a blank text.
	 */
	public static List<OrderByInfo> getOrderByList(String orderBys, String rootObjName) {
		// A null or whitespace-only text skips the parser and returns a fresh list.
		if (orderBys == null || orderBys.trim().length() == 0) {
			return new ArrayList<>();
		}
		return OrderBys.parseFrom(orderBys).createOrderInfos(rootObjName);
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	public PropertySegExpress getPropertySegExpress() {
		return pse;
	}

	/**
	 * The SQL of the item, with the columns of the joined tables.
	 */
	public String toOrderByString(QContext ctx) {
		// Columns are resolved from the root object of fullObjectName.
		String s = pse.toString(ORMUtil.getRootObjName(fullObjectName), ctx);
		// A null ordering appends nothing and leaves the database's default direction.
		return ordering == null ? s : s + ' ' + ordering;
	}

	/**
	 * The item as OQL text, e.g. "entryentity.seq desc".
	 */
	@Override
	public String toString() {
		return ordering == null ? pse.toString() : pse.toString() + ' ' + ordering;
	}
}
