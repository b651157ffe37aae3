// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a comma list of expressions.
package kd.bos.algo.sql.tree;

import java.util.List;

public class ExprList extends Expr {

	public ExprList(List<Expr> items) {
		super(items);
	}

	@Override
	public String sql() {
		return join(getChildren(), 0, getChildrenCount(), ", ");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitExprList(this, context);
	}
}
