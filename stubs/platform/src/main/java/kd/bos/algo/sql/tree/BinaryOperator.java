// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): an operator between operands (AND and OR may hold more than two).
package kd.bos.algo.sql.tree;

import java.util.List;

public abstract class BinaryOperator extends Expr {

	private final String operator;

	protected BinaryOperator(String operator, Expr left, Expr right) {
		super(left, right);
		this.operator = operator;
	}

	protected BinaryOperator(String operator, List<Expr> operands) {
		super(operands);
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	@Override
	public String sql() {
		StringBuilder sb = new StringBuilder();
		for (Expr e : getChildren()) {
			String s = e.sql();
			sb.append(sb.length() > 0 ? " " + operator + " " : "").append(e instanceof BinaryOperator ? "(" + s + ")" : s);
		}
		return sb.toString();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitBinaryOperator(this, context);
	}
}
