// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): an expression node; sql() gives its text back.
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Expr extends Node {

	private final List<Expr> children;

	protected Expr(Expr... children) {
		this(Arrays.asList(children));
	}

	protected Expr(List<Expr> children) {
		this.children = Collections.unmodifiableList(children);
	}

	public List<Expr> getChildren() {
		return children;
	}

	public Expr getChild(int i) {
		return children.get(i);
	}

	public int getChildrenCount() {
		return children.size();
	}

	public abstract String sql();

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitExpr(this, context);
	}

	@Override
	public String toString() {
		return sql();
	}

	static String join(List<Expr> list, int from, int to, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append(i > from ? sep : "").append(list.get(i).sql());
		}
		return sb.toString();
	}
}
