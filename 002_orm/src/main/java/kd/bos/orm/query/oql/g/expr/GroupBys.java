/*
 * Turns a group-by clause into one GroupByInfo per field. parseFrom hands text parsing to GParser.
 * createGroupByInfos parses each child of a comma list separately, or treats a single expression
 * as one field. It resolves each field's owning object through getPropertyObjName under the root
 * name.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 *  Wrapper of OQL expression: group bys
 *   
 */
public class GroupBys extends OQLExpr {

	public static GroupBys parseFrom(String groupBys) {
		return GParser.parseGroupBys(groupBys);
	}

	public GroupBys(Expr expr) {
		super(expr);
	}

	/**
	 * Create GroupByInfo for each group by field
	 * @param rootObjName
	 * @return
	 */
	public List<GroupByInfo> createGroupByInfos(String rootObjName) {
		List<GroupByInfo> ret = new ArrayList<>();
		if (expr instanceof ExprList) {
			for (Expr exp : expr.getChildren()) {
				PropertySegExpress pse = GParser.parse(exp);
				ret.add(createGroupByInfo(pse, exp, rootObjName));
			}
		} else {
			// A lone field reuses the wrapper's cached toExpress parse instead of parsing again.
			ret.add(createGroupByInfo(toExpress(), expr, rootObjName));
		}
		return ret;
	}
	
	private GroupByInfo createGroupByInfo(PropertySegExpress pse, Expr exp, String rootObjName) {
		List<String> ps = pse.getFullPropertyNames();
		String fullObjectName = getPropertyObjName(ps, rootObjName);
		return new GroupByInfo(fullObjectName, pse);
	}
}
