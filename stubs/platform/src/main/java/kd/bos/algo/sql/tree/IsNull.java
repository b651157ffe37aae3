// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): operand IS NULL.
package kd.bos.algo.sql.tree;

public class IsNull extends UnaryExpr {

	public IsNull(Expr child) {
		super(child);
	}

	@Override
	public String sql() {
		return getChild().sql() + " IS NULL";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitIsNull(this, context);
	}
}
