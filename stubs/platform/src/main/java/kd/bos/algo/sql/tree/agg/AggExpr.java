// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): an aggregate function over one operand.
package kd.bos.algo.sql.tree.agg;

import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnaryExpr;

public class AggExpr extends UnaryExpr {

	private final String func;

	public AggExpr(String func, Expr child) {
		super(child);
		this.func = func;
	}

	public String getFunc() {
		return func;
	}

	@Override
	public String sql() {
		return func + "(" + getChild().sql() + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitAggExpr(this, context);
	}
}
