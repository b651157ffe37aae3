/*
 * Base class for post-order visitors. visit recurses over a copy of each node's child list and
 * then calls deepFirstVisit on the node, so subclasses can detach or move nodes while the walk is
 * running.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;

public abstract class QueryTreeNodeDeepVisitor implements QueryTreeNodeVisitor {
    /**
     * 深度后序遍历
     */
    @Override
    public final void visit(QueryTreeNode root) {
        // 在深度后序遍历中，先遍历所有子节点
        if (root.getChildren().size() > 0) {
            // 做一份copy, 方便遍历过程中修改Tree结构, 保证遍历一份不变的快照
            for (QueryTreeNode node : new ArrayList<>(root.getChildren())) {
                node.accept(this);
            }
        }
        // 遍历或处理当前节点
        this.deepFirstVisit(root);
    }

    /** 深度后序遍历下，子节点处理完后对当前节点的处理 */
    protected abstract void deepFirstVisit(QueryTreeNode node);
}
