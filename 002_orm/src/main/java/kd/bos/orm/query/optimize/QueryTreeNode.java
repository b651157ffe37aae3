/*
 * Builds a tree of SingleQuery objects for hash-join planning and answers per-node questions about
 * it. create makes the first query the root and hangs each later query under the node whose full
 * object name matches the query's nearest non-entry ancestor path. A post-order visitor then marks
 * nodes that carry a where filter or an inner join, either themselves or through a child.
 * queryPeeking reads preview rows; child nodes may share results through a per-context cache.
 * Callers read and set the role and push flags, and can move nodes with removeFromParent and
 * addToParent.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.cache.CacheQueryObjects;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Hash 多策略算法 Tree 树节点的实现
 *
 */
public final class QueryTreeNode {

    /**
     * 对应的Query
     */
    private SingleQuery query;

    /**
     * 父节点
     */
    private QueryTreeNode parent;

    /**
     * 子节点
     */
    private List<QueryTreeNode> children = new ArrayList<>();

    /**
     * 作为根节点时是否可以启用成本规则（基础资料实体）
     */
    private boolean canRoleOnCostIfRoot;

    /**
     * 主键规则是否启用
     */
    private boolean pkRoleOn;

    /**
     * 成本规则是否启用
     */
    private boolean costRoleOn;

    /**
     * Set in create: true when this node's own query has a where filter, or, for a non-root node,
     * when any child is already marked; on the root it reflects only the root's own filter.
     */
    private boolean withOriginFilter;

    /**
     * Set in create only for non-root nodes that have no where filter of their own: true when the
     * join hint for the node's path resolves to INNER or when any child is marked; it is never set
     * on the root.
     */
    private boolean withInnerJoin;

    /**
     * 上拉算法预留标志位
     */
    private boolean pushUp = false;

    /**
     * 当前节点是否已经被上推，被上推的节点不使用缓存
     */
    private boolean hasBeenPushed = false;

    /**
     * 当前node的预读结果
     */
    private PeekingDataSet peekingDataSet;

    // region 构造方法

    /**
     * 处理 SingleQuery 转化为Node形式
     * 
     * @param nodes 第一个为根节点的查询
     */
    public static QueryTreeNode create(SingleQuery[] nodes) {
        // The array must be non-empty, and queries are attached in array order, so each query must
        // come after the query it hangs under or addNode throws.
        QueryTreeNode root = new QueryTreeNode(nodes[0]);
        int n = nodes.length;
        for (int i = 1; i < n; i++) {
            // 遍历方式，构建树, 找到 nodes[i] 的祖先节点加入
            root.addNode(new QueryTreeNode(nodes[i]));
        }
        // 深度后续遍历方式，计算是否含有原属性过滤
        root.accept(new QueryTreeNodeDeepVisitor() {
            @Override
            protected void deepFirstVisit(QueryTreeNode treeNode) {
                // The visit is post-order, so every child's flags are final before its parent
                // reads them here. A node with its own filter returns early and skips the
                // inner-join check below.
                if (treeNode.getQuery().withWhereFilter()) {
                    treeNode.withOriginFilter = true;
                    return;
                } else if (treeNode == root) {
                    return;
                }

                for (QueryTreeNode child : treeNode.getChildren()) {
                    if (child.withOriginFilter) {
                        treeNode.withOriginFilter = true;
                        break;
                    }
                }

                SingleQuery joinedNodeQuery = treeNode.getQuery();
                String joinEntityPath = ORMUtil.getFullObjNameWithoutRoot(joinedNodeQuery.getFullObjName());
                QContext ctx = joinedNodeQuery.getAllCtx();
                ORMHint ormHint = ctx.getORMHint();
                // The default hint is INNER when the query is itself an inner join and DEFAULT
                // otherwise. The ORM hint can override it for this entity path, which is taken
                // relative to the root.
                ORMHint.JoinHint joinHint = ormHint.joinHint(joinEntityPath,
                    joinedNodeQuery.isInnerJoin() ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.DEFAULT);

                if (joinHint == ORMHint.JoinHint.INNER) {
                    treeNode.withInnerJoin = true;
                    return;
                }

                for (QueryTreeNode child : treeNode.getChildren()) {
                    if (child.withInnerJoin) {
                        treeNode.withInnerJoin = true;
                        break;
                    }
                }

            }
        });
        return root;
    }

    private QueryTreeNode(SingleQuery query) {
        setQuery(query);
    }

    public boolean isWithOriginFilter() {
        return withOriginFilter;
    }

    public boolean isWithInnerJoin() {
        return withInnerJoin;
    }

    public void setQuery(SingleQuery query) {
        this.query = query;
        // Replacing the query resets canRoleOnCostIfRoot from whether the new entity type is
        // basedata, which overwrites any value set earlier.
        this.canRoleOnCostIfRoot = ORMConfiguration.isBasedata(query.getDataEntityType());
    }

    private void addNode(QueryTreeNode node) {
        QContext allCtx = node.getQuery().getAllCtx();
        // A query whose ancestor path matches no node already in the tree is rejected with an
        // error naming that query.
        if (!addNode(node, this, allCtx)) {
            throw new RuntimeException(BosRes.get("bos-ormengine", "QueryTreeNode_0", "当前节点{0}找不到父节点.",
                node.getQuery().getFullObjName()));
        }
    }

    private boolean addNode(QueryTreeNode node, QueryTreeNode root, QContext allCtx) {
        String rootName = root.getQuery().getFullObjName();
        String name = node.getQuery().getFullObjName();

        // 判断条件1：是否为自己的子节点
        String pname = name;
        boolean anotherRoot = false;
        // Strips the last dotted segment until it reaches an entity item that exists and is not an
        // entry entity. For "a.e.b", where "e" is an entry, this goes "a.e" (entry, continue) and
        // then "a" (stop).
        while (true) {
            int dot = pname.lastIndexOf('.');
            if (dot != -1) {
                pname = pname.substring(0, dot);
            } else {
                // With no dot left the name is top-level, and pname stays as the whole name.
                anotherRoot = true;
            }
            EntityItem ei = allCtx.getEntityItem(pname);
            if (ei == null || ORMConfiguration.isEntryEntityType(ei.entityType)) {
                continue;
            }
            // 找到第一个非单据体属性为止
            break;
        }
        // Attach here in three cases: the ancestor path equals this node's name, a top-level
        // name's join property points back at this node, or the join parent is an entry whose
        // parent is this node.
        if (rootName.equals(pname) || (anotherRoot
            && allCtx.getEntityItem(pname).joinProperty.getParentEntityItem().getFullObjectName().equals(rootName))
            || parentIsEntry(allCtx, pname, rootName, anotherRoot)) {

            // 挂到当前节点下
            List<QueryTreeNode> children = root.getChildren();
            children.add(node);
            node.parent = root;
            return true;
        }

        // 判断条件2：遍历判断是子树的子节点
        for (QueryTreeNode sub : root.getChildren()) {
            if (addNode(node, sub, allCtx)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断关联实体的父实体是否为单据体，且该单据体的上级就是当前根节点。
     */
    private boolean parentIsEntry(QContext ctx, String pname, String rootName, boolean anotherRoot) {

        // Only top-level names can be joined through an entry, so any other name fails this check
        // at once.
        if (!anotherRoot) { // 不是独立树根节点的可以放心了。
            return false;
        }

        EntityItem entityItem = ctx.getEntityItem(pname);
        if (entityItem == null) {
            return false;
        }
        EntityItemJoinProperty joinProperty = entityItem.joinProperty;
        if (joinProperty == null) {
            return false;
        }
        EntityItem parentEntityItem = joinProperty.getParentEntityItem();
        if (parentEntityItem == null) {
            return false;
        }
        EntityItem parentParentEntity = parentEntityItem.getParentEntityItem();
        if (parentParentEntity == null) {
            return false;
        }

        // 父实体为单据体，且其上级实体就是根节点
        if (ORMConfiguration.isEntryEntityType(parentEntityItem.entityType)
            && parentParentEntity.getFullObjectName().equals(rootName)) {
            return true;
        }
        return false;
    }

    // endregion

    /**
     * 是否是叶子节点
     */
    public boolean isLeaf() {
        return children.size() == 0;
    }

    public SingleQuery getQuery() {
        return query;
    }

    public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
        // The root, or any node when lazy query is off, reads with plain queryPeeking. Every other
        // path uses the lazy hash-join read.
        if (parent == null || !QueryHashJoinDataSetContext.isLazyQueryEnable()) {
            return query.queryPeeking(algoKey, peekingSize);
        }

        // 命中缓存逻辑, 当一次查询中含有多次派生属性的查询时，缓存查询结果
        // 被上推过的节点不使用缓存
        if (!hasBeenPushed&&QueryHashJoinDataSetContext.isCacheEnable()) {
            // The cache is consulted only when at least one object in the current select set has a
            // cache hint; otherwise the node reads directly.
            CacheQueryObjects cacheQueryObjects = query.getCtx().getORMHint().getCacheQueryObjects();
            boolean useCache = false;
            for (String objName : query.getCtx().getCurrentSelectObjectSet()) {
                if (cacheQueryObjects.hasHint(objName)) {
                    useCache = true;
                    break;
                }
            }
            if (useCache) {
                // Results are keyed by the node's full object name within the context's hint. On a
                // miss the node reads once and stores the result for later nodes with the same
                // name.
                PeekingDataSet pds = cacheQueryObjects.getCache(query.getFullObjName());
                if (pds == null) {
                    pds = query.queryPeekingForLazyHashJoin(algoKey, peekingSize);
                    cacheQueryObjects.setCache(query.getFullObjName(), pds);
                }
                return pds;
            }else {
                return  query.queryPeekingForLazyHashJoin(algoKey, peekingSize);
            }
        }

        return query.queryPeekingForLazyHashJoin(algoKey, peekingSize);
    }

    public List<QueryTreeNode> getChildren() {
        return children;
    }

    public QueryTreeNode getParent() {
        return parent;
    }

    public boolean canRoleOnCostIfRoot() {
        return canRoleOnCostIfRoot;
    }

    public void setCanRoleOnCostIfRoot(boolean canRoleOnCostIfRoot) {
        this.canRoleOnCostIfRoot = canRoleOnCostIfRoot;
    }

    public SingleQuery[] toQueries() {
        // Flattens the tree in pre-order: this query first, then each child's subtree in child
        // order.
        List<SingleQuery> ret = new ArrayList<>(1 + children.size());
        ret.add(query);
        for (QueryTreeNode node : children) {
            for (SingleQuery q : node.toQueries()) {
                ret.add(q);
            }
        }
        return ret.toArray(new SingleQuery[ret.size()]);
    }

    public void accept(QueryTreeNodeVisitor visitor) {
        visitor.visit(this);
    }

    public void removeFromParent() {
        // A node with no parent is left as it is.
        if (parent != null) {
            this.parent.getChildren().remove(this);
            this.parent = null;
        }
    }

    public void addToParent(QueryTreeNode parent) {
        // This does not remove the node from an earlier parent's child list, so call
        // removeFromParent first when moving a node.
        parent.getChildren().add(this);
        this.parent = parent;
    }

    @Override
    public String toString() {
        return query.toString();
    }

    // region 扣减相关标志位

    public boolean isCostRoleOn() {
        return costRoleOn;
    }

    public void setCostRoleOn(boolean costRoleOn) {
        this.costRoleOn = costRoleOn;
    }

    public boolean isPkRoleOn() {
        return pkRoleOn;
    }

    public void setPkRoleOn(boolean pkRoleOn) {
        this.pkRoleOn = pkRoleOn;
    }

    public PeekingDataSet getPeekingDataSet() {
        return peekingDataSet;
    }

    public void setPeekingDataSet(PeekingDataSet peekingDataSet) {
        this.peekingDataSet = peekingDataSet;
    }

    public boolean isPushUp() {
        return pushUp;
    }

    public void setPushUp() {
        this.pushUp = true;
    }

    public boolean isBeenPushed() {
        return hasBeenPushed;
    }

    public void setBeenPushed() {
        this.hasBeenPushed = true;
    }

    // endregion

}
