// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): an expression with an alias (for order-by items the alias is ASC or DESC).
package kd.bos.algo.sql.tree;

public class Alias extends UnaryExpr {

	private final String alias;

	public Alias(Expr child, String alias) {
		super(child);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public String sql() {
		return getChild().sql() + " AS " + alias;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitAlias(this, context);
	}
}
