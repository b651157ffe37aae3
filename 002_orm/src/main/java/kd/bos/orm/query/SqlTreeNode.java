/*
 * Builds a tree of SQL requests that mirrors a tree of queries. create lets QueryTreeNode arrange
 * the queries, then walks that tree breadth-first and builds one SqlTreeNode per query node from
 * that query's SQL. addChild links both directions by also setting the child's parent. getChildren
 * returns the live mutable list, so changes to it alter the tree without updating parent links.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;

public class SqlTreeNode {

    private SqlTreeNode parent;
    private SqlRequest value;
    private List<SqlTreeNode> children = new ArrayList<>();

    /**
     * With one query the root alone is returned and no walk runs. Otherwise two queues advance in
     * step: each pair is added and removed together, so the head of sqlNodes is always the SQL
     * node built for the head of queryNodes. Only non-leaf children are queued, since leaves have
     * no children to copy.
     */
    public static SqlTreeNode create(SingleQuery[] queries) {
        QueryTreeNode queryRootNode = QueryTreeNode.create(queries);
        int len = queries.length;

        SqlTreeNode root = new SqlTreeNode(queryRootNode.getQuery().getQuerySql());
        if (len == 1) {
            return root;
        }

        LinkedList<QueryTreeNode> queryNodes = new LinkedList<>();
        queryNodes.add(queryRootNode);
        LinkedList<SqlTreeNode> sqlNodes = new LinkedList<>();
        sqlNodes.add(root);

        while (!queryNodes.isEmpty()) {
            QueryTreeNode queryNode = queryNodes.getFirst();
            SqlTreeNode node = sqlNodes.getFirst();
            List<QueryTreeNode> queryChildren = queryNode.getChildren();
            if (!queryChildren.isEmpty()) {
                for (QueryTreeNode queryChild : queryChildren) {
                    SqlTreeNode child = new SqlTreeNode(queryChild.getQuery().getQuerySql());
                    node.addChild(child);
                    if (!queryChild.isLeaf()) {
                        queryNodes.add(queryChild);
                        sqlNodes.add(child);
                    }
                }
            }
            queryNodes.remove(queryNode);
            sqlNodes.remove(node);
        }

        return root;
    }

    public SqlTreeNode(SqlRequest value) {
        this.value = value;
    }

    public SqlTreeNode getParent() {
        return parent;
    }

    public SqlRequest getValue() {
        return value;
    }

    public void setValue(SqlRequest value) {
        this.value = value;
    }

    public List<SqlTreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return this.children.isEmpty();
    }

    public void addChild(SqlTreeNode child) {
        this.children.add(child);
        child.parent = this;
    }

    public void addChildren(List<SqlTreeNode> children) {
        for (SqlTreeNode child : children) {
            addChild(child);
        }
    }

}
