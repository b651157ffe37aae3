// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): operand IS NOT NULL.
package kd.bos.algo.sql.tree;

public class IsNotNull extends UnaryExpr {

	public IsNotNull(Expr child) {
		super(child);
	}

	@Override
	public String sql() {
		return getChild().sql() + " IS NOT NULL";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitIsNotNull(this, context);
	}
}
