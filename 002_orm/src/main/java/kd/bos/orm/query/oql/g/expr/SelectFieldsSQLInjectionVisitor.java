/*
 * Walks a select-field tree and throws SQLInjectionException at the first disallowed identifier or
 * function call. Any node type not handled explicitly has its children visited, so the checks
 * reach attributes and calls nested inside arithmetic or aliases. It returns nothing; the result
 * is that the whole tree passes without an exception.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.orm.query.oql.g.visitor.ExprVisitor;

/**
 * Select fields SQL injection visitor
 * 
 */
final class SelectFieldsSQLInjectionVisitor extends ExprVisitor<Object> {

	/**
	 * Function names that are rejected regardless of case, since names are lowercased before
	 * lookup.
	 */
	private static final Set<String> limitFunction = new HashSet<>();
	
	static {
		limitFunction.add("bin");
		limitFunction.add("oct");
		limitFunction.add("hex");
		limitFunction.add("unhex");
		limitFunction.add("chr");
	}
	
	@Override
	public Object defaultVisit(Expr exp, Object context) {
		if (exp.getChildrenCount() > 0) {
			for (Expr child : exp.getChildren()) {
				child.accept(this, context);
			}
		}
		return null;
	}

	public Object visitExprList(ExprList node, Object context) {
		for (Expr exp : node.getChildren()) {
			exp.accept(this, context);
		}
		return null;
	}
	
	public Object visitUnresolvedFuncall(UnresolvedFuncall node, Object context) {
		if (!isRightFunctionName(node.getName())) {
			throw new SQLInjectionException(node.toString() + " is not allowed");
		}
		// Arguments are checked too, so a blocked call nested inside an allowed one is still
		// caught.
		for (Expr param : node.getChildren()) {
			param.accept(this, context);
		}
		return null;
	}

	public Object visitUnresolvedAttribute(UnresolvedAttribute node, Object context) {
		for (String id : node.getNameParts()) {
			if (!isRightID(id)) {
				throw new SQLInjectionException(node.toString() + " is not allowed");
			}
		}
		return null;
	}
	
	/**
	 * - must be a valid identifier
	 * - function name must not contain "."
	 * - have blacklist
	 *  
	 * @param name
	 * @return
	 */
	private boolean isRightFunctionName(String name) {
		if (!isRightID(name)) {
			return false;
		}
		if (name.indexOf('.') != -1) {
			return false;
		}
		return !limitFunction.contains(name.toLowerCase());
	}
	
	/**
	 * - not allow binary|octal|hex number identify(eg "0x12y")
	 * 
	 * @param id
	 * @return
	 */
	private boolean isRightID(String id) {
		// Locale.ENGLISH keeps lowercasing stable under locales with special case rules; for
		// example, "0X1F" becomes "0x1f" and is rejected.
		id = id.toLowerCase(Locale.ENGLISH);
		if (id.startsWith("0x") || id.startsWith("0o") || id.startsWith("0b")) {
			return false;
		}
		return true;
	}
}
