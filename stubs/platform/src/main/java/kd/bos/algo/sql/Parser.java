// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): parses expression text into a tree.
package kd.bos.algo.sql;

import kd.bos.algo.sql.tree.Expr;

public interface Parser {

	/** A comma list gives an ExprList, a single item the bare expression. */
	Expr parseExpr(String sql);
}
