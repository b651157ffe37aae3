package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.oql.g.expr.GroupBys;

/**
 * One GROUP BY item: an expression over the properties of one object.
 */
public class GroupByInfo {

	private final String fullObjectName;
	private final PropertySegExpress pse;

	public GroupByInfo(String fullObjectName, PropertySegExpress pse) {
		// Stored in lower case, so the name compares regardless of case.
		this.fullObjectName = fullObjectName.toLowerCase();
		this.pse = pse;
	}

	/**
	 * The items of a GROUP BY text; an empty list, which may be added to, for a blank text.
	 */
	public static List<GroupByInfo> getGroupByList(String groupBys, String rootObjName) {
		// A new, mutable list for null or blank text, so callers can add items.
		if (groupBys == null || groupBys.trim().length() == 0) {
			return new ArrayList<>();
		}
		return GroupBys.parseFrom(groupBys).createGroupByInfos(rootObjName);
	}

	public String getFullObjectName() {
		return fullObjectName;
	}

	public PropertySegExpress getPropertySegExpress() {
		return pse;
	}

	public String toGroupByString(QContext ctx) {
		// Rendered against the root object of the stored name.
		return pse.toString(ORMUtil.getRootObjName(fullObjectName), ctx);
	}
}
