package kd.bos.orm.query.optimize;

/**
 * Tree 节点访问器
 * 
 *
 */
@FunctionalInterface
public interface QueryTreeNodeVisitor {

    /** 访问指定节点 */
    void visit(QueryTreeNode node);
    
}
