/*
 * Builds OQL text through chained calls. Each clause keeps its own buffer: the set-style methods
 * clear the buffer and then append, and the append methods add the text exactly as given. getOql
 * puts the clauses together in a fixed order and skips any clause whose buffer is blank.
 * Parameters are stored in separate lists and read through getParams.
 */
package kd.bos.orm.query.oql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * OQL构造器
 * 
 *
 */
public class OQL {

    /** 前N条数据 */
    private int topSize = -1;

    /** 是否去除重复行 */
    private boolean isDistinct = false;

    /** SELECT 字段 */
    private StringBuilder selectSB = new StringBuilder();

    /** FROM 实体名 */
    private String entityName;

    /** WHERE 过滤条件 */
    private StringBuilder whereSB = new StringBuilder();

    /** GROUP BY 条件分组 */
    private StringBuilder groupBySB = new StringBuilder();

    /** HAVING 分组过滤 */
    private StringBuilder havingSB = new StringBuilder();

    /** ORDER BY 排序 */
    private StringBuilder orderBySB = new StringBuilder();

    /** HAVING 参数集 */
    private List<Object> havingParams = new ArrayList<>();

    /** WHERE 参数集 */
    private List<Object> whereParams = new ArrayList<>();

    /** 新建一个查询*/
    public static OQL from(String entityName) {
        OQL oql = new OQL();
        oql.entityName = entityName;
        return oql;
    }

    public OQL setFrom(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public OQL top(int top) {
        topSize = top;
        return this;
    }

    public OQL distinct() {
        this.isDistinct = true;
        return this;
    }

    public OQL select(String fields) {
        selectSB.setLength(0);
        return appendSelect(fields);
    }

    /**
     * No separator is inserted between appended pieces, so select("a").appendSelect("b") produces
     * "ab"; the caller supplies the commas. A null argument adds nothing.
     */
    public OQL appendSelect(String fields) {
        if (fields != null) {
            selectSB.append(fields);
        }
        return this;
    }

    public OQL where(String filters, Object... params) {
        whereSB.setLength(0);
        return appendWhere(filters, params);
    }

    public OQL appendWhere(String filters, Object... params) {
        if (filters != null) {
            whereSB.append(filters);
        }
        // A null or empty parameter array adds nothing; otherwise each value is appended in order
        // after the earlier ones.
        if (params != null && params.length > 0) {
            whereParams.addAll(Arrays.asList(params));
        }
        return this;
    }

    public OQL groupBy(String groupBy) {
        groupBySB.setLength(0);
        return appendGroupBy(groupBy);
    }

    public OQL appendGroupBy(String groupBy) {
        if (groupBy != null) {
            groupBySB.append(groupBy);
        }
        return this;
    }

    public OQL having(String having, Object... params) {
        havingSB.setLength(0);
        return appendHaving(having, params);
    }

    public OQL appendHaving(String having, Object... params) {
        if (having != null) {
            havingSB.append(having);
        }
        if (params != null && params.length > 0) {
            havingParams.addAll(Arrays.asList(params));
        }
        return this;
    }

    public OQL orderBy(String orderBy) {
        orderBySB.setLength(0);
        return appendOrderBy(orderBy);
    }

    public OQL appendOrderBy(String orderBy) {
        if (orderBy != null) {
            orderBySB.append(orderBy);
        }
        return this;
    }

    public Object[] getParams() {
        // Returns the HAVING parameters followed by the WHERE parameters. For example, having("c >
        // ?", 2) and where("id = ?", 5) give [2, 5].
        List<Object> params = new ArrayList<Object>(havingParams.size() + whereParams.size());
        params.addAll(havingParams);
        params.addAll(whereParams);
        return params.toArray();
    }

    public String getOql() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("SELECT");
        // For example, top(10).select("id") over entity "e" yields "SELECT TOP 10 id" followed by
        // CRLF and "FROM e".
        if (this.topSize >= 0)
            sb.append(" TOP ").append(this.topSize);
        if (isDistinct)
            sb.append(" DISTINCT");
        // A buffer that holds only whitespace counts as empty. With no select fields, the output
        // starts with a bare "SELECT" and no field list.
        if (selectSB.length() > 0 && selectSB.toString().trim().length() > 0)
            sb.append(' ').append(selectSB.toString().trim());

        // Each later clause begins on a new line separated by CRLF, and the clause text is trimmed
        // at both ends.
        sb.append("\r\nFROM ");
        sb.append(this.entityName);

        if (whereSB.length() > 0 && whereSB.toString().trim().length() > 0) {
            sb.append("\r\nWHERE ");
            sb.append(whereSB.toString().trim());
        }

        if (groupBySB.length() > 0 && groupBySB.toString().trim().length() > 0) {
            sb.append("\r\nGROUP BY ");
            sb.append(groupBySB.toString().trim());
        }

        if (havingSB.length() > 0 && havingSB.toString().trim().length() > 0) {
            sb.append("\r\nHAVING ");
            sb.append(havingSB.toString().trim());
        }

        if (orderBySB.length() > 0 && orderBySB.toString().trim().length() > 0) {
            sb.append("\r\nORDER BY ");
            sb.append(orderBySB.toString().trim());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        // Gives the same text as getOql, so printing or logging the builder shows the assembled
        // query.
        return getOql();
    }
}
