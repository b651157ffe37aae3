/*
 * visitNode sends each Expr node to the abstract defaultVisit hook that a subclass supplies, and
 * returns null for any other Node.
 */
package kd.bos.orm.query.oql.g.visitor;

import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Node;

public abstract class ExprVisitor<CONTEXT> implements AstVisitor<Object, CONTEXT> {

	public abstract Object defaultVisit(Expr exp, CONTEXT context);

	@Override
	public Object visitNode(Node node, CONTEXT context) {
		if (node instanceof Expr) {
			return defaultVisit((Expr) node, context);
		}
		return null;
	}

}
