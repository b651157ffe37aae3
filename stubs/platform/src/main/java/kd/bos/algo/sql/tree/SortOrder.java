// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a sort key with its direction.
package kd.bos.algo.sql.tree;

public class SortOrder extends UnaryExpr {

	public enum SortDirect {
		ASC, DESC
	}

	private final SortDirect sortDirect;

	public SortOrder(Expr child, SortDirect sortDirect) {
		super(child);
		this.sortDirect = sortDirect;
	}

	public SortDirect getSortDirect() {
		return sortDirect;
	}

	@Override
	public String sql() {
		return getChild().sql() + " " + sortDirect.name();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSortOrder(this, context);
	}
}
