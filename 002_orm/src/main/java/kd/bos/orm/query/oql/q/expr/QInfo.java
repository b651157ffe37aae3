/*
 * Holds the result of parsing one OQL statement: the entity name and the text of each clause as
 * plain strings, plus a TOP limit and a DISTINCT flag. The parser fills it through the setters,
 * and callers then read the parts back or print them. When toString rebuilds the statement, null
 * clause text and a top of -1 mean the clause is absent. shouldSelectPK is not taken from the
 * parsed text; the caller supplies it.
 */
package kd.bos.orm.query.oql.q.expr;

import kd.bos.orm.query.oql.q.parser.QParser;

public class QInfo {

    /**
     * Hands the text to QParser, which throws QParseException on malformed input, then records the
     * caller's primary-key choice on the returned result.
     */
    public static QInfo parse(String oql, boolean shouldSelectPK) {
        QInfo info = QParser.parse(oql);
        info.setShouldSelectPK(shouldSelectPK);
        return info;
    }

    /**
     * -1 means there is no TOP clause; toString prints TOP for any value from 0 up, so TOP 0 is
     * kept.
     */
    private int top = -1;
    private boolean distinct;

    private String entityName;
    private boolean shouldSelectPK;

    /**
     * Raw clause text with its keyword removed; nothing here splits it further into fields or
     * conditions.
     */
    private String selectFields;

    private String filters;

    private String groupBys;
    private String having;

    private String orderBys;

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public String getFilters() {
        return filters;
    }

    public String getGroupBys() {
        return groupBys;
    }

    public String getHaving() {
        return having;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public boolean isShouldSelectPK() {
        return shouldSelectPK;
    }

    public int getTop() {
        return top;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public void setGroupBys(String groupBys) {
        this.groupBys = groupBys;
    }

    public void setHaving(String having) {
        this.having = having;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setShouldSelectPK(boolean shouldSelectPK) {
        this.shouldSelectPK = shouldSelectPK;
    }

    /**
     * Puts each clause on its own CRLF-separated line and skips null ones. entityName is appended
     * unconditionally, so an unset name prints as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT");
        if (top >= 0) {
            sb.append(" TOP " + top);
        }
        if (distinct) {
            sb.append(" DISTINCT");
        }
        if (selectFields != null) {
            sb.append(' ').append(selectFields);
        } else {
            sb.append(" [DEFAULT]"); // 未指定属性,使用所有属性
        }
        sb.append("\r\nFROM ");
        sb.append(entityName);
        if (filters != null) {
            sb.append("\r\nWHERE ");
            sb.append(filters);
        }
        if (groupBys != null) {
            sb.append("\r\nGROUP BY ");
            sb.append(groupBys);
        }
        if (having != null) {
            sb.append("\r\nHAVING ");
            sb.append(having);
        }
        if (orderBys != null) {
            sb.append("\r\nORDER BY ");
            sb.append(orderBys);
        }
        return sb.toString();
    }

    /**
     * Prints every parsed part on its own line, with null for unset clauses; like toString, it
     * leaves out shouldSelectPK.
     */
    public String dumpString() {
        StringBuilder sb = new StringBuilder();
        sb.append("top: ").append(top);
        sb.append("\ndistinct: ").append(distinct);
        sb.append("\nselectFields: ").append(selectFields);
        sb.append("\nentityName: ").append(entityName);
        sb.append("\nfilters: ").append(filters);
        sb.append("\ngroupBys: ").append(groupBys);
        sb.append("\nhaving: ").append(having);
        sb.append("\norderBys: ").append(orderBys);
        return sb.toString();
    }
}
