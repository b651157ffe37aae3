// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): CASE WHEN.. THEN.. [ELSE..] END; children are the clauses and the else result if any.
package kd.bos.algo.sql.tree;

import java.util.List;

public class CaseWhenSearch extends CaseWhen {

	public CaseWhenSearch(List<Expr> children, boolean hasElse) {
		super(children, hasElse);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenSearch(this, context);
	}
}
