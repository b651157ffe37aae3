// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): left <> right (also written !=).
package kd.bos.algo.sql.tree;

public class NotEqual extends BinaryOperator {

	public NotEqual(Expr left, Expr right) {
		super("<>", left, right);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNotEqual(this, context);
	}
}
