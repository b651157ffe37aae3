// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): CONCAT(values).
package kd.bos.algo.sql.tree;

import java.util.List;

public class Concat extends Expr {

	public Concat(List<Expr> values) {
		super(values);
	}

	@Override
	public String sql() {
		return "CONCAT(" + join(getChildren(), 0, getChildrenCount(), ", ") + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitConcat(this, context);
	}
}
