// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): operand IN (values); child 0 is the operand, the rest the values.
package kd.bos.algo.sql.tree;

import java.util.List;

public class In extends Expr {

	public In(List<Expr> operandAndValues) {
		super(operandAndValues);
	}

	@Override
	public String sql() {
		return getChild(0).sql() + " IN (" + join(getChildren(), 1, getChildrenCount(), ", ") + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitIn(this, context);
	}
}
