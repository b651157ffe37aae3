/*
 * Walks an ANTLR parse tree of a query statement and records its clauses in one QInfo object,
 * which callers read through getQInfo after the walk. Clause visitors (top, distinct, select,
 * from, where, group by, having, order by) store their results and return null. Expression-level
 * visitors instead rebuild their subtree as text: a leaf gives its token text, a single-child node
 * passes its child's text up, and a list joins its children's texts. A second visit with the same
 * visitor overwrites the clauses it sets and keeps the others.
 */
package kd.bos.orm.query.oql.q.visitor;

import kd.bos.bundle.BosRes;
import kd.bos.orm.query.oql.q.QParser;
import kd.bos.orm.query.oql.q.QVisitor;
import kd.bos.orm.query.oql.q.expr.QInfo;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * 解析表达式。
 */
public class QExprVisitor implements QVisitor<String> {

    private QInfo info = new QInfo();

    public QInfo getQInfo() {
        return info;
    }

    /**
     * A leaf yields its raw text and a node with exactly one child yields that child's result. A
     * node with two or more children throws UnsupportedOperationException naming its class, so
     * each multi-child rule needs its own visit method.
     */
    private String defaultVisit(ParseTree node) {
        int n = node.getChildCount();
        if (n == 0) {
            return node.getText();
        } else if (n == 1) {
            return node.getChild(0).accept(this);
        } else {
            throw new UnsupportedOperationException(
                    BosRes.get("bos-ormengine", "QExprVisitor_0", "未处理表达式对象:{0}",
                            new Object[] { node.getClass().getSimpleName() }));
        }
    }

    @Override
    public String visit(ParseTree node) {
        return defaultVisit(node);
    }

    @Override
    public String visitChildren(RuleNode node) {
        return defaultVisit(node);
    }

    @Override
    public String visitErrorNode(ErrorNode node) {
        return defaultVisit(node);
    }

    @Override
    public String visitTerminal(TerminalNode node) {
        return defaultVisit(node);
    }

    @Override
    public String visitParse(QParser.ParseContext ctx) {
        // Visits every child only for its effect on info; the children's return values are
        // dropped.
        int n = ctx.getChildCount();
        for (int i = 0; i < n; i++) {
            ctx.getChild(i).accept(this);
        }
        return null;
    }

    @Override
    public String visitQueryStatement(QParser.QueryStatementContext ctx) {
        int n = ctx.getChildCount();
        for (int i = 0; i < n; i++) {
            ctx.getChild(i).accept(this);
        }
        return null;
    }

    @Override
    public String visitTop(QParser.TopContext ctx) {
        // Child 1 must parse as an int: a second token of 100 sets top to 100, and non-numeric
        // text throws NumberFormatException.
        info.setTop(Integer.parseInt(ctx.getChild(1).getText()));
        return null;
    }

    @Override
    public String visitDistinct(QParser.DistinctContext ctx) {
        info.setDistinct(true);
        return null;
    }

    @Override
    public String visitSelectFields(QParser.SelectFieldsContext ctx) {
        int n = ctx.getChildCount();
        if (n == 0) {
            return null;
        }
        // Child texts are joined with single spaces, so children a , b give "a , b". An empty list
        // leaves selectFields unset.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(ctx.getChild(i).accept(this));
        }
        info.setSelectFields(sb.toString());
        return null;
    }

    @Override
    public String visitFromEntity(QParser.FromEntityContext ctx) {
        info.setEntityName(ctx.getChild(1).accept(this));
        return null;
    }

    @Override
    public String visitWhereFilters(QParser.WhereFiltersContext ctx) {
        info.setFilters(ctx.getChild(1).accept(this));
        return null;
    }

    @Override
    public String visitGroupBys(QParser.GroupBysContext ctx) {
        // Index 2 skips the first two children, so the list must be the third child; order by
        // works the same way.
        info.setGroupBys(ctx.getChild(2).accept(this));
        return null;
    }

    @Override
    public String visitHaving(QParser.HavingContext ctx) {
        info.setHaving(ctx.getChild(1).accept(this));
        return null;
    }

    @Override
    public String visitOrderBys(QParser.OrderBysContext ctx) {
        info.setOrderBys(ctx.getChild(2).accept(this));
        return null;
    }

    @Override
    public String visitExpressionList(QParser.ExpressionListContext ctx) {
        StringBuilder sb = new StringBuilder();
        int n = ctx.getChildCount();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(ctx.getChild(i).accept(this));
        }
        return sb.toString();
    }

    @Override
    public String visitExpression(QParser.ExpressionContext ctx) {
        // Goes through defaultVisit, so an expression node with more than one direct child throws
        // instead of producing text.
        return defaultVisit(ctx);
    }

    @Override
    public String visitQualifiedName(QParser.QualifiedNameContext ctx) {
        StringBuilder sb = new StringBuilder();
        int n = ctx.getChildCount();
        for (int i = 0; i < n; i++) {
            // Parts are concatenated with no separator, so tokens a . b give a.b, unlike the
            // space-joined lists.
            sb.append(ctx.getChild(i).accept(this));
        }
        return sb.toString();
    }

    @Override
    public String visitIdentifier(QParser.IdentifierContext ctx) {
        return defaultVisit(ctx);
    }

    @Override
    public String visitNonReserved(QParser.NonReservedContext ctx) {

        return defaultVisit(ctx);
    }

    @Override
    public String visitNumber(QParser.NumberContext ctx) {

        return defaultVisit(ctx);
    }
}
