// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): negation -operand.
package kd.bos.algo.sql.tree;

public class UnaryMinus extends UnaryExpr {

	public UnaryMinus(Expr child) {
		super(child);
	}

	@Override
	public String sql() {
		return "-" + getChild().sql();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnaryMinus(this, context);
	}
}
