// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): base of the parse tree.
package kd.bos.algo.sql.tree;

public abstract class Node {

	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}
}
