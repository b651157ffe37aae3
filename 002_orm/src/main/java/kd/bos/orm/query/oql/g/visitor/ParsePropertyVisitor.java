/*
 * Walks an algo SQL Expr tree and writes it back out as text into one PropertySegExpress, in visit
 * order. Attribute references go through appendProperty, and every keyword, operator, bracket and
 * literal goes through appendString. The output lives only in the pse field, and the visit methods
 * return null except for leaves, so getPropertySegExpress is read after accept finishes. A node
 * that reaches defaultVisit is written out as its own sql() text if it has no children; otherwise
 * the visit throws.
 */
package kd.bos.orm.query.oql.g.visitor;

import java.util.List;

import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.And;
import kd.bos.algo.sql.tree.BinaryOperator;
import kd.bos.algo.sql.tree.CaseWhenClause;
import kd.bos.algo.sql.tree.CaseWhenSearch;
import kd.bos.algo.sql.tree.CaseWhenSimple;
import kd.bos.algo.sql.tree.Cast;
import kd.bos.algo.sql.tree.Concat;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNotNull;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.Or;
import kd.bos.algo.sql.tree.SortOrder;
import kd.bos.algo.sql.tree.StringAdd;
import kd.bos.algo.sql.tree.UnaryMinus;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.sql.tree.agg.AggExpr;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.multi.PropertySegExpress;

public class ParsePropertyVisitor extends ExprVisitor<Object> {

	/**
	 * This field is never reset, so a second walk with the same instance appends to the first
	 * result.
	 */
	private PropertySegExpress pse = new PropertySegExpress();

	public PropertySegExpress getPropertySegExpress() {
		return this.pse;
	}

	/**
	 * This keeps property references apart from plain text inside pse.
	 */
	private void appendProperty(String fullPropertyName) {
		pse.appendProperty(fullPropertyName);
	}

	@Override
	public Object defaultVisit(Expr exp, Object context) {
		// A leaf such as a literal is written as its sql() text. A compound node that has no
		// override lands here and raises a localized error naming its class.
		if (exp.getChildrenCount() == 0) {
			pse.appendString(exp.sql());
			return exp.sql();
		} else {
			throw new UnsupportedOperationException(BosRes.get("bos-ormengine", "ParsePropertyVisitor_0", "未处理表达式对象:{0}", new Object[] { exp.getClass().getSimpleName() }));
		}
	}

	@Override
	public Object visitBinaryOperator(BinaryOperator exp, Object context) {
		// A side is parenthesised only when it has more than one child. For example, a two-child a
		// + b on the left of * gives "(a + b) * c", while a leaf or a one-child node such as -a is
		// not wrapped.
		boolean b1 = exp.getChild(0).getChildrenCount() > 1;
		if (b1)
			pse.appendString("(");
		exp.getChild(0).accept(this, context);
		if (b1)
			pse.appendString(")");
		pse.appendString(" ").appendString(exp.getOperator()).appendString(" ");
		boolean b2 = exp.getChild(1).getChildrenCount() > 1;
		if (b2)
			pse.appendString("(");
		exp.getChild(1).accept(this, context);
		if (b2)
			pse.appendString(")");

		return null;
	}

	@Override
	public Object visitConcat(Concat exp, Object context) {
		// Arguments are joined by commas with no spaces, for example CONCAT(a,b).
		Expr[] children = exp.getChildren().toArray(new Expr[0]);
		pse.appendString("CONCAT(");
		for (int i = 0; i < children.length; i++) {
			if (i > 0) {
				pse.appendString(",");
			}
			children[i].accept(this, context);
		}
		pse.appendString(")");
		return null;
	}

	@Override
	public Object visitExprList(ExprList exp, Object context) {
		// Only commas are written; any surrounding brackets must come from the enclosing node.
		Expr[] children = exp.getChildren().toArray(new Expr[0]);

		for (int i = 0; i < children.length; i++) {
			if (i > 0) {
				pse.appendString(",");
			}
			children[i].accept(this, context);
		}
		return null;
	}

	@Override
	public Object visitIn(In exp, Object context) {
		// Child 0 is the tested value and the rest are list items. For example, children [a, 1, 2]
		// give "a IN (1,2)".
		Expr[] children = exp.getChildren().toArray(new Expr[0]);
		children[0].accept(this, context);
		pse.appendString(" IN (");
		for (int i = 1; i < children.length; i++) {
			if (i > 1) {
				pse.appendString(",");
			}
			children[i].accept(this, context);
		}
		pse.appendString(")");
		return null;
	}

	@Override
	public Object visitUnresolvedAttribute(UnresolvedAttribute exp, Object context) {
		// The attribute's sql() text is recorded as a property rather than as plain text.
		appendProperty(exp.sql());
		return null;
	}

	@Override
	public Object visitAlias(Alias exp, Object context) {
		exp.getChild().accept(this, context);
		// The alias text is appended exactly as the node returns it.
		pse.appendString(" AS ").appendString(exp.getAlias());
		return null;
	}

	@Override
	public Object visitCast(Cast exp, Object context) {
		pse.appendString("CAST(");
		exp.getChild().accept(this, context);
		pse.appendString(" AS ");
		// The target type is written by its data type name.
		pse.appendString(exp.getDataType().getName());
		pse.appendString(")");
		return null;
	}

	@Override
	public Object visitIsNotNull(IsNotNull exp, Object context) {
		exp.getChild().accept(this, context);
		pse.appendString(" IS NOT NULL");
		return null;
	}

	@Override
	public Object visitIsNull(IsNull exp, Object context) {
		exp.getChild().accept(this, context);
		pse.appendString(" IS NULL");
		return null;
	}

	@Override
	public Object visitNot(Not exp, Object context) {
		// No parentheses are added here; a compound child such as And or Or supplies its own.
		pse.appendString("NOT ");
		exp.getChild().accept(this, context);
		return null;
	}

	@Override
	public Object visitAnd(And expr, Object context) {
		List<Expr> children = expr.getChildren();
		// Two or more children are wrapped and joined by lowercase "and". For example, [x, y, z]
		// gives "(x and y and z)", while a single child is written bare.
		if (children.size() > 1) {
			pse.appendString("(");
		}
		for (int i = 0; i < children.size(); i++) {
			children.get(i).accept(this, context);
			if (i != children.size() - 1) {
				pse.appendString(" and ");
			}
		}
		if (children.size() > 1) {
			pse.appendString(")");
		}
		return null;
	}

	@Override
	public Object visitOr(Or expr, Object context) {
		// This follows the same layout as visitAnd with " or ", so nested Or inside And keeps its
		// grouping, as in "(p and (q or r))".
		List<Expr> children = expr.getChildren();
		if (children.size() > 1) {
			pse.appendString("(");
		}
		for (int i = 0; i < children.size(); i++) {
			children.get(i).accept(this, context);
			if (i != children.size() - 1) {
				pse.appendString(" or ");
			}
		}
		if (children.size() > 1) {
			pse.appendString(")");
		}
		return null;
	}

	@Override
	public Object visitStringAdd(StringAdd exp, Object context) {
		// This uses the same rule as visitBinaryOperator, and "||" is always written as the
		// operator.
		boolean b1 = exp.getChild(0).getChildrenCount() > 1;
		if (b1)
			pse.appendString("(");
		exp.getChild(0).accept(this, context);
		if (b1)
			pse.appendString(")");
		pse.appendString(" ").appendString("||").appendString(" ");
		boolean b2 = exp.getChild(1).getChildrenCount() > 1;
		if (b2)
			pse.appendString("(");
		exp.getChild(1).accept(this, context);
		if (b2)
			pse.appendString(")");

		return null;
	}

	@Override
	public Object visitSortOrder(SortOrder exp, Object context) {
		exp.getChild().accept(this, context);
		// The direction is written as its enum constant name after a space.
		pse.appendString(" ").appendString(exp.getSortDirect().name());
		return null;
	}

	@Override
	public Object visitUnaryMinus(UnaryMinus exp, Object context) {
		// Unlike binary operators, any child with at least one child is wrapped. For example, a
		// leaf gives "-a", while a + b gives "-(a + b)".
		boolean wrap = exp.getChild().getChildrenCount() > 0;
		pse.appendString(wrap ? "-(" : "-");
		exp.getChild().accept(this, context);
		if (wrap)
			pse.appendString(")");
		return null;
	}

	@Override
	public Object visitUnresolvedFuncall(UnresolvedFuncall exp, Object context) {
		// The function name is followed by "(", an optional "DISTINCT " and the comma-joined
		// arguments.
		pse.appendString(exp.getName());
		pse.appendString("(");

		if (exp.isDistinct()) {
			pse.appendString("DISTINCT ");
		}

		Expr[] children = exp.getChildren().toArray(new Expr[0]);
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (i > 0) {
					pse.appendString(",");
				}
				children[i].accept(this, context);
			}
		}

		pse.appendString(")");

		return null;
	}

	@Override
	public Object visitAggExpr(AggExpr exp, Object context) {
		// getFunc() is converted by string concatenation and wraps the single child.
		pse.appendString(exp.getFunc() + "(");
		exp.getChild().accept(this, context);
		pse.appendString(")");

		return null;
	}

	@Override
	public Object visitCaseWhenSimple(CaseWhenSimple caseWhenSimple, Object context) {
		// The children are laid out as the operand, then the WHEN clauses, then the else value
		// last when hasElse is true. For example, 4 children with else give the operand, 2 clauses
		// and the else value.
		boolean hasElse = caseWhenSimple.hasElse();
		Expr[] children = caseWhenSimple.getChildren().toArray(new Expr[caseWhenSimple.getChildren().size()]);

		pse.appendString("CASE ");

		children[0].accept(this, context);
		int length = hasElse ? children.length - 2 : children.length - 1;
		for (int i = 0; i < length; i++) {
			children[1 + i].accept(this, context);
		}
		if (hasElse) {
			pse.appendString(" ELSE ");
			children[children.length - 1].accept(this, context);
		}

		pse.appendString(" END");
		return null;
	}

	@Override
	public Object visitCaseWhenSearch(CaseWhenSearch caseWhenSearch, Object context) {
		boolean hasElse = caseWhenSearch.hasElse();
		Expr[] children = caseWhenSearch.getChildren().toArray(new Expr[caseWhenSearch.getChildren().size()]);

		// There is no trailing space, because each clause starts with " WHEN ". For example, 3
		// children with else give 2 clauses and the else value.
		pse.appendString("CASE");
		int length = hasElse ? children.length - 1 : children.length;
		for (int i = 0; i < length; i++) {
			children[i].accept(this, context);
		}
		if (hasElse) {
			pse.appendString(" ELSE ");
			children[children.length - 1].accept(this, context);
		}

		pse.appendString(" END");
		return null;
	}

	@Override
	public Object visitCaseWhenClause(CaseWhenClause caseWhenClause, Object context) {

		// Child 0 is the condition and child 1 the result; the leading space separates this clause
		// from the preceding CASE, operand or clause.
		pse.appendString(" WHEN ");
		caseWhenClause.getChild(0).accept(this, context);
		pse.appendString(" THEN ");
		caseWhenClause.getChild(1).accept(this, context);

		return null;
	}
}
