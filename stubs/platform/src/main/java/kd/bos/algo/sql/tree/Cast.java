// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): CAST(operand AS type).
package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;

public class Cast extends UnaryExpr {

	private final DataType dataType;

	public Cast(Expr child, DataType dataType) {
		super(child);
		this.dataType = dataType;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String sql() {
		return "CAST(" + getChild().sql() + " AS " + dataType.getName() + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCast(this, context);
	}
}
