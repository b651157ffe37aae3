// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): left LIKE pattern.
package kd.bos.algo.sql.tree;

public class Like extends BinaryOperator {

	public Like(Expr left, Expr right) {
		super("LIKE", left, right);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitLike(this, context);
	}
}
