/*
 * Walks a parsed where-clause tree and builds the matching QFilter. Comparisons, like, in and null
 * tests become leaf filters whose left side becomes the property text. And and Or nodes fold their
 * children left to right, and Not is accepted only over like or in. Each parameter node consumes
 * the next params entry in visit order, and pos records how many were taken.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.And;
import kd.bos.algo.sql.tree.BinaryOperator;
import kd.bos.algo.sql.tree.Equal;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.GT;
import kd.bos.algo.sql.tree.GTE;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNotNull;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.LT;
import kd.bos.algo.sql.tree.LTE;
import kd.bos.algo.sql.tree.Like;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.NotEqual;
import kd.bos.algo.sql.tree.Or;
import kd.bos.algo.sql.tree.Parameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.visitor.ExprVisitor;

/**
 *  SQL filter expression visitor -> QFilter
 *
 */
public class QFilterExpVisitor extends ExprVisitor<Object> {

	/**
	 * Index of the next params entry, which is also the count consumed so far.
	 */
	private int pos = 0;
	private Object[] params;

	/**
	 * Holds a right-hand value plus whether it is SQL expression text rather than a plain value.
	 */
	private static class IfExpressValue {
		
		private final Object value;
		private final boolean expressValue;
		
		private IfExpressValue(Object value, boolean expressValue) {
			this.value = value;
			this.expressValue = expressValue;
		}
	}
	
	/**
	 * Marks a value taken from params so it is not mistaken for rendered SQL text.
	 */
	private static class ParamValue {
		final Object value;

		ParamValue(Object value) {
			this.value = value;
		}
	}
	
	public QFilterExpVisitor(Object[] params) {
		this.params = params;
	}

	/**
	 * Literals yield their raw value; other unhandled nodes, such as column references, yield
	 * their SQL text.
	 */
	@Override
	public Object defaultVisit(Expr exp, Object context) {
		if (exp instanceof Literal)
			return ((Literal) exp).getValue();
		// Equal : Expression
		// Like : Expression
		return exp.sql();
	}

	/**
	 * A value counts as expression text unless it came from a parameter or a literal. For example,
	 * in "a = b" the b is expression text, while in "a = 5" or "a = ?" it is not.
	 */
	private IfExpressValue parseIfExpressValue(Expr vExpr) {
		Object value = vExpr.accept(this, null);
		boolean expressValue = true;
		if (value instanceof ParamValue) {
			value = ((ParamValue) value).value;
			expressValue = false;
		} else if (vExpr instanceof Literal) {
			expressValue = false;
		}
		return new IfExpressValue(value, expressValue);
	}
	
	private QFilter parseFilter(BinaryOperator exp, String cp) {
		// property
		Object pv = exp.getChild(0).accept(this, null);
		// A parameter on the left is unwrapped, so the property name itself can be supplied
		// through params.
		String property = String.valueOf(pv instanceof ParamValue ? ((ParamValue) pv).value : pv);
		// value
		Expr vExpr = exp.getChild(1);
		IfExpressValue ffExpressValue = parseIfExpressValue(vExpr);
		return new QFilter(property, cp, ffExpressValue.value, ffExpressValue.expressValue);
	}

	public Object visitAnd(And exp, Object context) {
		List<Expr> list = exp.getChildren();
		QFilter left = (QFilter) exp.getChild(0).accept(this, context);
		QFilter right = (QFilter) exp.getChild(1).accept(this, context);
		QFilter filter = QFilter.and(left, right);
		// Children past the first two are ANDed on in order, so (a, b, c) becomes and(and(a, b),
		// c).
		for (int i = 2; i < list.size(); i++) {
			filter = QFilter.and(filter, (QFilter) list.get(i).accept(this, context));
		}
		return filter;
	}

	public Object visitOr(Or exp, Object context) {
		List<Expr> list = exp.getChildren();
		QFilter left = (QFilter) exp.getChild(0).accept(this, context);
		QFilter right = (QFilter) exp.getChild(1).accept(this, context);
		QFilter filter = QFilter.or(left, right);
		for (int i = 2; i < list.size(); i++) {
			filter = QFilter.or(filter, (QFilter) list.get(i).accept(this, context));
		}
		return filter;
	}

	public Object visitGT(GT exp, Object context) {
		return parseFilter(exp, ">");
	}

	public Object visitGTE(GTE exp, Object context) {
		return parseFilter(exp, ">=");
	}

	public Object visitLT(LT exp, Object context) {
		return parseFilter(exp, "<");
	}

	public Object visitLTE(LTE exp, Object context) {
		return parseFilter(exp, "<=");
	}

	public Object visitEqual(Equal exp, Object context) {
		return parseFilter(exp, "=");
	}

	public Object visitNotEqual(NotEqual exp, Object context) {
		return parseFilter(exp, "!=");
	}

	public Object visitIsNull(IsNull exp, Object context) {
		// The operand result is cast to String, so a parameter here fails with ClassCastException.
		return QFilter.isNull((String) exp.getChild().accept(this, context));
	}

	public Object visitIsNotNull(IsNotNull exp, Object context) {
		return QFilter.isNotNull((String) exp.getChild().accept(this, context));
	}

	public Object visitLike(Like exp, Object context) {
		return parseFilter(exp, "like");
	}

	public Object visitIn(In exp, Object context) {
		Expr[] children = exp.getChildren().toArray(new Expr[0]);
		// property
		String property = (String) exp.getChild(0).accept(this, context);
		// Parameter values are unwrapped; for example, x in (?, ?) with params {7, 8} yields the
		// list [7, 8].
		List<Object> values = new ArrayList<>(children.length - 1);
		for (int i = 1; i < children.length; i++) {
			Object value = children[i].accept(this, context);
			if (value instanceof ParamValue) {
				value = ((ParamValue) value).value;
			}
			values.add(value);
		}
		return new QFilter(property, "in", values);
	}

	public Object visitNot(Not exp, Object context) {
		Expr next = exp.getChild();
		QFilter filter = null;
		String cp = null;
		if (next instanceof Like) {
			filter = (QFilter) visitLike((Like) exp.getChild(), context);
			cp = "not like";
		} else if (next instanceof In) {
			filter = (QFilter) visitIn((In) exp.getChild(), context);
			cp = "not in";
		} else {
			throw new UnsupportedOperationException("Not supprot: Not " + next.accept(this, context));
		}
		// The inner filter's property, value and expression flag are copied into a new filter that
		// carries the negated operator.
		QFilter notFilter = new QFilter(filter.getProperty(), cp, filter.getValue(), filter.isExpressValue());
		for (QFilter.QFilterNest nest : notFilter.getNests(false)) {
			if (nest.isAnd()) {
				notFilter = notFilter.and(nest.getFilter());
			} else {
				notFilter = notFilter.or(nest.getFilter());
			}
		}
		return notFilter;
	}

	public Object visitParameter(Parameter exp, Object context) {
		// If the tree has more parameter nodes than params has entries, the index runs past the
		// array and ArrayIndexOutOfBoundsException is thrown.
		return new ParamValue(params[pos++]);
	}

	public int usedParamCount() {
		return pos;
	}
}
