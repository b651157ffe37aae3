// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): what both CASE forms share; children are the clauses and the else result if any.
package kd.bos.algo.sql.tree;

import java.util.List;

abstract class CaseWhen extends Expr {

	private final boolean hasElse;

	CaseWhen(List<Expr> children, boolean hasElse) {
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
}
