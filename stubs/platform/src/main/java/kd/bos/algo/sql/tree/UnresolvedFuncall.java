// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a function call; its children are the arguments.
package kd.bos.algo.sql.tree;

import java.util.List;

public class UnresolvedFuncall extends Expr {

	private final String name;
	private final boolean distinct;

	public UnresolvedFuncall(String name, boolean distinct, List<Expr> args) {
		super(args);
		this.name = name;
		this.distinct = distinct;
	}

	public String getName() {
		return name;
	}

	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public String sql() {
		return name + "(" + (distinct ? "DISTINCT " : "") + join(getChildren(), 0, getChildrenCount(), ", ") + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnresolvedFuncall(this, context);
	}
}
