// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): string concatenation left || right.
package kd.bos.algo.sql.tree;

public class StringAdd extends BinaryOperator {

	public StringAdd(Expr left, Expr right) {
		super("||", left, right);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitStringAdd(this, context);
	}
}
