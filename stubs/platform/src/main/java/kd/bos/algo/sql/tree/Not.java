// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): NOT operand.
package kd.bos.algo.sql.tree;

public class Not extends UnaryExpr {

	public Not(Expr child) {
		super(child);
	}

	@Override
	public String sql() {
		return "NOT " + getChild().sql();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNot(this, context);
	}
}
