// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): * or prefix.*.
package kd.bos.algo.sql.tree;

public class UnresolvedStar extends Expr {

	private final String prefix;

	/** prefix is null for a bare *. */
	public UnresolvedStar(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String sql() {
		return prefix == null ? "*" : prefix + ".*";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnresolvedStar(this, context);
	}
}
