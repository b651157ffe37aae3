/*
 * Wraps a parsed where clause and converts it to a QFilter with positional parameters. Each
 * createQFilter call uses a fresh QFilterExpVisitor and stores how many params it consumed, so
 * usedParamCount reflects only the latest call.
 */
package kd.bos.orm.query.oql.g.expr;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 * Wrapper of OQL expression: where filters
 *
 */
public class WhereQFilters extends OQLExpr {

	private int usedParamNumber = 0;
	
	public static WhereQFilters parseFrom(String filterExp) {
		return GParser.parseWhereFilters(filterExp);
	}

	public WhereQFilters(Expr expr) {
		super(expr);
	}

	/**
	 * Create QFilter
	 * @param params
	 * @return
	 */
	public QFilter createQFilter(Object[] params) {
		return createQFilter(expr, params);
	}
	
	private QFilter createQFilter(Expr exp, Object[] params) {
		QFilterExpVisitor qv = new QFilterExpVisitor(params);
		QFilter filter = (QFilter) exp.accept(qv, null);
		usedParamNumber = qv.usedParamCount();
		return filter;
	}
	
	public int usedParamCount() {
		return usedParamNumber;
	}
}
