// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): left <= right.
package kd.bos.algo.sql.tree;

public class LTE extends BinaryOperator {

	public LTE(Expr left, Expr right) {
		super("<=", left, right);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitLTE(this, context);
	}
}
