// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a constant: number, string or NULL.
package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;

public class Literal extends Expr {

	private final Object value;
	private final DataType dataType;
	private final String text;

	/** text is the SQL form of the value. */
	public Literal(Object value, DataType dataType, String text) {
		this.value = value;
		this.dataType = dataType;
		this.text = text;
	}

	public Object getValue() {
		return value;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String sql() {
		return text;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitLiteral(this, context);
	}
}
