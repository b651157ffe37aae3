// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): operands joined by OR.
package kd.bos.algo.sql.tree;

import java.util.List;

public class Or extends BinaryOperator {

	public Or(List<Expr> operands) {
		super("OR", operands);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitOr(this, context);
	}
}
