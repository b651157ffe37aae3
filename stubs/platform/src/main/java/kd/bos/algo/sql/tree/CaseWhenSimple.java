// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): CASE value WHEN.. THEN.. [ELSE..] END; children are the value, the clauses and the else result if any.
package kd.bos.algo.sql.tree;

import java.util.List;

public class CaseWhenSimple extends Expr {

	private final boolean hasElse;

	public CaseWhenSimple(List<Expr> children, boolean hasElse) {
		super(children);
		this.hasElse = hasElse;
	}

	public boolean hasElse() {
		return hasElse;
	}

	@Override
	public String sql() {
		int n = getChildrenCount() - (hasElse ? 1 : 0);
		return "CASE " + join(getChildren(), 0, n, " ") + (hasElse ? " ELSE " + getChild(n).sql() : "") + " END";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenSimple(this, context);
	}
}
