/*
 * Turns an order-by clause into one OrderByInfo per sort item. parseFrom hands text parsing to
 * GParser. createOrderInfos splits a comma list into its children, or treats a single expression
 * as one item. Each item's object path comes from getPropertyObjName with the root object name.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 *  OQL order bys expression
 *
 */
public class OrderBys extends OQLExpr {
	
	/**
	 *  parse simple sort
	 *  <pre>
	 *  1.entry.seq desc, ...
	 *  2.entry.item.prop1 asc, customer, category.name
	 *  </pre>
	 * @param orderBys
	 * @return
	 */
	public static OrderBys parseFrom(String orderBys) {
		return GParser.parseOrderBys(orderBys);
	}

    public OrderBys(Expr expr) {
		super(expr);
	}

	/**
	 * Create OrderByInfo for each order by field
	 * @param rootObjName
	 * @return
	 */
    public List<OrderByInfo> createOrderInfos(String rootObjName) {
        List<OrderByInfo> ret = new ArrayList<>();
        if (expr instanceof ExprList) {
            for (Expr exp : expr.getChildren()) {
                PropertySegExpress pse = GParser.parse(exp);
                ret.add(createOrderInfo(pse, exp, rootObjName));
            }
        } else {
            ret.add(createOrderInfo(toExpress(), expr, rootObjName));
        }
        return ret;
    }

    private OrderByInfo createOrderInfo(PropertySegExpress pse, Expr exp, String rootObjName) {
        PropertySegExpress pfSEG = pse;
        String ordering = null;
        // A sort item carrying a direction arrives as an Alias, so its child is re-parsed for the
        // property and the alias text becomes the ordering; without an Alias the ordering stays
        // null.
        if (exp instanceof Alias) {
            Alias aliasExp = (Alias) exp;
            pfSEG = GParser.parse(aliasExp.getChild());
            ordering = aliasExp.getAlias();
        }
        List<String> ps = pfSEG.getFullPropertyNames();
        // For example, entry.seq under root "bill" resolves to "bill.entry".
        String fullObjectName = getPropertyObjName(ps, rootObjName);
        return new OrderByInfo(fullObjectName, pfSEG, ordering);
    }
}
