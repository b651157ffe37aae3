// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): visitor of the parse tree. A node goes to its own
// visit method, which by default falls back to visitBinaryOperator (for operators), then visitExpr, then visitNode.
package kd.bos.algo.sql.tree;

import kd.bos.algo.sql.tree.agg.AggExpr;

public interface AstVisitor<R, C> {

	default R visitNode(Node node, C context) {
		return null;
	}

	default R visitExpr(Expr expr, C context) {
		return visitNode(expr, context);
	}

	default R visitBinaryOperator(BinaryOperator expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitAnd(And expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitOr(Or expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitEqual(Equal expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitNotEqual(NotEqual expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitGT(GT expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitGTE(GTE expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitLT(LT expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitLTE(LTE expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitLike(Like expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitStringAdd(StringAdd expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitArithmetic(Arithmetic expr, C context) {
		return visitBinaryOperator(expr, context);
	}

	default R visitExprList(ExprList expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitAlias(Alias expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitUnresolvedAttribute(UnresolvedAttribute expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitUnresolvedStar(UnresolvedStar expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitUnresolvedFuncall(UnresolvedFuncall expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitLiteral(Literal expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitParameter(Parameter expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitNot(Not expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitIsNull(IsNull expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitIsNotNull(IsNotNull expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitUnaryMinus(UnaryMinus expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitCast(Cast expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitIn(In expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitConcat(Concat expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitCaseWhenSimple(CaseWhenSimple expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitCaseWhenSearch(CaseWhenSearch expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitCaseWhenClause(CaseWhenClause expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitSortOrder(SortOrder expr, C context) {
		return visitExpr(expr, context);
	}

	default R visitAggExpr(AggExpr expr, C context) {
		return visitExpr(expr, context);
	}
}
