package kd.bos.orm.query.oql.g.expr;

import java.util.List;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.visitor.ParsePropertyVisitor;

/**
 * Abstract OQL expression wrapper
 *
 */
public abstract class OQLExpr implements OQLable {

    private PropertySegExpress pse;

    protected Expr expr;

    public OQLExpr(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public String toString() {
        return expr.toString();
    }

    @Override
    public PropertySegExpress toExpress() {
        // Parsed lazily once and cached; later calls return the same PropertySegExpress even if
        // expr were replaced.
        if (pse == null) {
            ParsePropertyVisitor ppv = new ParsePropertyVisitor();
            expr.accept(ppv, null);
            pse = ppv.getPropertySegExpress();
        }
        return pse;
    }

    /**
     * <pre>
     * 1.no full property name: return rootObjName
     * 2.full property name exist: 
     *   (1) no '.' in full property name, eg "name", return rootObjName
     *   (2) '.' in full property name, eg "name.name", use the shortest prefix object property name(eg "entry.seq" to "entry"),
     *        and return rootObjName.entry
     * </pre>
     * 
     * @param fullPropertyNames
     * @param rootObjName
     */
    public String getPropertyObjName(List<String> fullPropertyNames, String rootObjName) {
        String fullObjectName = null;
        if (fullPropertyNames.size() > 0) {
            int len = 0;
            for (String fullPropertyName : fullPropertyNames) {
                // The last dot splits the parent path from the leaf, e.g. "entry.item.prop1" gives
                // parent "entry.item".
                int dot = fullPropertyName.lastIndexOf('.');
                if (dot != -1) {
                    String sameParentObj = fullPropertyName.substring(0, dot);
                    // Keeps the shortest parent seen so far; on equal length the first one wins.
                    // For "entry.item.prop1" and "entry.seq" the result is "entry".
                    if (fullObjectName != null && len <= sameParentObj.length()) {
                        continue;
                    }
                    fullObjectName = sameParentObj;
                    len = fullObjectName.length();
                }
            }
            // No name had a dot, so every property sits on the root object, e.g. "name" gives
            // rootObjName.
            if (fullObjectName == null) {
                fullObjectName = rootObjName;
            } else {
                fullObjectName = rootObjName + '.' + fullObjectName;
            }
        } else {
            fullObjectName = rootObjName;
        }
        return fullObjectName;
    }
}
