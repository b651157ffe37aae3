// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): base of the nodes with one operand.
package kd.bos.algo.sql.tree;

public abstract class UnaryExpr extends Expr {

	protected UnaryExpr(Expr child) {
		super(child);
	}

	public Expr getChild() {
		return getChild(0);
	}
}
