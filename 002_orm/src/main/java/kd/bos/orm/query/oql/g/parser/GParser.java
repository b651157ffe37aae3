/*
 * Parses OQL text with a fresh SqlParser into an algo Expr tree, then either walks that tree with
 * a new ParsePropertyVisitor to build a PropertySegExpress or wraps it in a segment object picked
 * by SegmentType. No state is kept between calls, because each call creates its own parser and
 * visitor.
 */
package kd.bos.orm.query.oql.g.parser;

import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.expr.GroupBys;
import kd.bos.orm.query.oql.g.expr.OQLable;
import kd.bos.orm.query.oql.g.expr.OrderBys;
import kd.bos.orm.query.oql.g.expr.SegmentType;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.g.visitor.ParsePropertyVisitor;

public final class GParser {

	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private GParser() {
	}

	public static PropertySegExpress parse(String oql) {
		Parser parser = new SqlParser();
		Expr exp = parser.parseExpr(oql);
		return parse(exp);
	}

	public static PropertySegExpress parse(Expr exp) {
		ParsePropertyVisitor ppv = new ParsePropertyVisitor();
		// No visit method of ParsePropertyVisitor reads the context, so null is passed through the
		// whole walk.
		Object context = null;
		exp.accept(ppv, context);
		return ppv.getPropertySegExpress();
	}

	public static SelectFields parseSelectFields(String oql) {
		return (SelectFields) parseSegment(oql, SegmentType.select_fields);
	}

	public static WhereQFilters parseWhereFilters(String oql) {
		return (WhereQFilters) parseSegment(oql, SegmentType.where_filters);
	}

	public static OrderBys parseOrderBys(String oql) {
		return (OrderBys) parseSegment(oql, SegmentType.orderbys);
	}

	public static GroupBys parseGroupBys(String oql) {
		return (GroupBys) parseSegment(oql, SegmentType.groupbys);
	}

	/**
	 * The case picks the concrete class, so each public caller's cast matches what it asked for.
	 * For example, select_fields always yields a SelectFields. The default branch throws only for
	 * a SegmentType value without a case here.
	 */
	private static OQLable parseSegment(String oql, SegmentType segmentType) {
		Parser parser = new SqlParser();
		Expr expr = parser.parseExpr(oql);

		switch (segmentType) {
		case select_fields:
			return new SelectFields(expr);
		case where_filters:
			return new WhereQFilters(expr);
		case orderbys:
			return new OrderBys(expr);
		case groupbys:
			return new GroupBys(expr);
		default:
			throw new UnsupportedOperationException("Unsupported SegmentType: " + segmentType);
		}
	}

}
