// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a dotted name such as a.b.c.
package kd.bos.algo.sql.tree;

import java.util.List;

public class UnresolvedAttribute extends Expr {

	private final List<String> nameParts;

	public UnresolvedAttribute(List<String> nameParts) {
		this.nameParts = nameParts;
	}

	public List<String> getNameParts() {
		return nameParts;
	}

	@Override
	public String sql() {
		return String.join(".", nameParts);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnresolvedAttribute(this, context);
	}
}
