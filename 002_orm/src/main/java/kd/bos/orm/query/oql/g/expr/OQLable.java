/*
 * Single-method contract for turning an expression into a PropertySegExpress.
 */
package kd.bos.orm.query.oql.g.expr;

import kd.bos.orm.query.multi.PropertySegExpress;

@FunctionalInterface
public interface OQLable {

	PropertySegExpress toExpress();
	
}
