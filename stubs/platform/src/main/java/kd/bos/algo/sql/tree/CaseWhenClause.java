// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): WHEN condition THEN result; child 0 is the condition, child 1 the result.
package kd.bos.algo.sql.tree;

public class CaseWhenClause extends Expr {

	public CaseWhenClause(Expr when, Expr then) {
		super(when, then);
	}

	@Override
	public String sql() {
		return "WHEN " + getChild(0).sql() + " THEN " + getChild(1).sql();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenClause(this, context);
	}
}
