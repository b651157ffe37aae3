// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): CASE value WHEN.. THEN.. [ELSE..] END; children are the value, the clauses and the else result if any.
package kd.bos.algo.sql.tree;

import java.util.List;

public class CaseWhenSimple extends CaseWhen {

	public CaseWhenSimple(List<Expr> children, boolean hasElse) {
		super(children, hasElse);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenSimple(this, context);
	}
}
