// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): left + - * / % right.
package kd.bos.algo.sql.tree;

public class Arithmetic extends BinaryOperator {

	public Arithmetic(String operator, Expr left, Expr right) {
		super(operator, left, right);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitArithmetic(this, context);
	}
}
