// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): operands joined by AND.
package kd.bos.algo.sql.tree;

import java.util.List;

public class And extends BinaryOperator {

	public And(List<Expr> operands) {
		super("AND", operands);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitAnd(this, context);
	}
}
