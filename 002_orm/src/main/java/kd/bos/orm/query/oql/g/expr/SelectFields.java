/*
 * Turns a select list into PropertyField descriptors. The constructor first runs
 * SelectFieldsSQLInjectionVisitor over the tree, so a rejected identifier or function makes
 * construction fail with SQLInjectionException. createPropertyFields splits a comma list into
 * items and maps each to an object path, a column name and an alias. It then rejects any two items
 * whose aliases match when case is ignored.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedStar;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 * Wrapper of OQL expression: select fields
 *
 */
public class SelectFields extends OQLExpr {

    public static SelectFields parseFrom(String selectFields) {
        return GParser.parseSelectFields(selectFields);
    }

    public SelectFields(Expr expr) {
        super(expr);
        expr.accept(new SelectFieldsSQLInjectionVisitor(), null);
    }

    /**
     * Create PropertyField for each select field
     * 
     * @param rootObjName
     * @return
     */
    public List<PropertyField> createPropertyFields(String rootObjName) {
        List<PropertyField> ret = new ArrayList<>();
        if (expr instanceof ExprList) {
            for (Expr exp : expr.getChildren()) {
                PropertySegExpress pse = GParser.parse(exp);
                ret.add(createPropertyField(pse, exp, rootObjName));
            }
        } else {
            ret.add(createPropertyField(toExpress(), expr, rootObjName));
        }

        // Aliases are compared in lower case, so aliases such as "Name" and "NAME" collide and
        // raise IllegalArgumentException.
        Set<String> aliasSet = new HashSet<>(ret.size());
        for (PropertyField pf : ret) {
            String alias = pf.getAlias().toLowerCase();
            if (aliasSet.contains(alias)) {
                throw new IllegalArgumentException("[ORM] Select duplicate field(alias): " + pf);
            }
            aliasSet.add(alias);
        }
        return ret;
    }

    /**
     * Support PropertyField format: property as alias<br>
     * <br>
     * <pre>
     * - star: *, object.*, object.* as alias
     * - property: object.id/object.id as id, object.entry.seq/object.entry.seq as seq
     * - fixed value: 'abc' as c1
     * - cal field: object.id + 1 as c1; entry.price*entry.qty as overall
     * </pre>
     * 
     * @param pse
     * @param exp
     * @param rootObjName
     * @return
     */
    private PropertyField createPropertyField(PropertySegExpress pse, Expr exp, String rootObjName) {
        // A bare star becomes a "*" field under its prefix, with no alias and no further path
        // resolution.
        if (exp instanceof UnresolvedStar) {
            UnresolvedStar star = (UnresolvedStar) exp;
            return new PropertyField(star.getPrefix(), "*", null);
        }
        // Property names are taken from the pse passed in, before the Alias unwrap below, and they
        // drive the object path.
        List<String> ps = pse.getFullPropertyNames();
        String name;
        String alias = null;
        if (exp instanceof Alias) {
            Alias aliasExp = (Alias) exp;
            alias = aliasExp.getAlias();
            exp = aliasExp.getChild();
            if (exp instanceof UnresolvedStar) {
                UnresolvedStar star = (UnresolvedStar) exp;
                return new PropertyField(star.getPrefix(), "*", alias);
            }
            name = exp.sql();
            pse = GParser.parse(exp);
        } else {
            // Without an alias, the item's SQL text serves as both name and alias.
            name = alias = exp.sql();
        }
        // getPropertyObjName picks the shortest parent among the referenced properties; for
        // example, entry.price*entry.qty under root "bill" gives "bill.entry".
        String fullObjectName = getPropertyObjName(ps, rootObjName);

        // For a dotted attribute, the last part becomes the column and the rest, under the root,
        // becomes the object path. For example, entry.seq with root "bill" gives name "seq" and
        // object "bill.entry", replacing the shortest-prefix result.
        if (ps.size() > 0) {
            if (exp instanceof UnresolvedAttribute) {
                List<String> nameParts = ((UnresolvedAttribute) exp).getNameParts();
                int size = nameParts.size();
                if (size > 1) {
                    name = nameParts.get(size - 1);
                    fullObjectName = rootObjName + '.' + String.join(".", nameParts.subList(0, size - 1));
                }
            }
        } else {
            if (exp instanceof Alias) {
                int dot = alias.lastIndexOf('.');
                if (dot != -1) {
                    fullObjectName = alias.substring(0, dot).toLowerCase();
                }
            }
        }

        PropertyField pf = new PropertyField(fullObjectName, name, alias);

        pf.setPropertySegExpress(pse);

        // useful for const field
        if (exp instanceof Literal) {
            pse.setLiteral((Literal) exp);
        }

        return pf;
    }
}
