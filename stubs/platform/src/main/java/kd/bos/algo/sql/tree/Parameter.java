// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a positional parameter ?.
package kd.bos.algo.sql.tree;

public class Parameter extends Expr {

	@Override
	public String sql() {
		return "?";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitParameter(this, context);
	}
}
