package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Runs the single queries of a multi query: arranges them as a tree (the root first, one node a
 * 1:N level), merges children into parents that live in the same database, runs each node and
 * hash-joins the children into their parents from the leaves up.
 */
public class QueryOptimizater {

	private final ORMOptimization optimization;
	/**
	 * Overwritten by every query call, so read it on the same instance right after that call.
	 */
	private boolean queryRootWithTop;

	public QueryOptimizater(ORMOptimization optimization, PropertyField[] selectFields, QContext allCtx) {
		this.optimization = optimization;
	}

	/**
	 * Whether the last query applied the root's TOP in its SQL. It does so only when no child can
	 * drop root rows (child filters or inner joins) nor holds an ORDER BY item; otherwise the TOP
	 * is left to the caller.
	 */
	public boolean isQueryRootWithTop() {
		return queryRootWithTop;
	}

	public QueryTreeNode getOptimalQueryTreeNode(SingleQuery[] qs) {
		QueryTreeNode root = QueryTreeNode.create(qs);
		if (optimization.isJoinInSameDatabase()) {
			QueryUtils.joinInSameDatabase(root);
		}
		return root;
	}

	public DataSet query(String algoKey, SingleQuery[] qs) {
		QueryTreeNode root = getOptimalQueryTreeNode(qs);
		// Runs first so every node's query already has its sub-queries as IN filters when it is
		// read below.
		rebuild(algoKey, root);
		// A child that filters or inner-joins can drop root rows, so cutting the TOP in SQL first
		// could return fewer rows than asked.
		queryRootWithTop = root.getChildren().stream().noneMatch(c -> c.isWithOriginFilter() || c.isWithInnerJoin());
		if (root.isLeaf()) {
			return root.getQuery().query(algoKey, true);
		}
		// An ORDER BY item on a node queried apart: each node selects its items (properties, not
		// expressions) as ORDERBY_<i>, and the joined rows are sorted by them before the TOP is cut.
		List<QueryTreeNode> nodes = nodes(root).toList();
		List<String> orders = new ArrayList<>();
		// Only plain properties can be selected under an alias, so the sort after the join needs
		// every root item to be one.
		if (nodes.stream().skip(1).anyMatch(n -> !n.getQuery().getOrderInfoList().isEmpty())
				&& root.getQuery().getAllOrderByList().stream().allMatch(o -> o.getPropertySegExpress().isProperty())) {
			// The TOP cannot be cut before this sort, so it is left to the caller.
			queryRootWithTop = false;
			for (OrderByInfo o : root.getQuery().getAllOrderByList()) {
				PropertyField pf = o.getPropertySegExpress().getPropertyField();
				// Aliases follow item position: the first item is ORDERBY_0, the second ORDERBY_1.
				String alias = "ORDERBY_" + orders.size();
				for (QueryTreeNode n : nodes) {
					// OrderByInfo does not override equals, so this matches only the same instance
					// that the root's list holds.
					if (n.getQuery().getOrderInfoList().contains(o)) {
						n.setQuery(n.getQuery().optMergeFields(List.of(new PropertyField(pf.getFullObjectName(), pf.getName(), alias)), List.of()));
					}
				}
				// The text after the expression keeps the direction: "entryentity.seq desc"
				// becomes "ORDERBY_0 desc", and a null ordering gives "ORDERBY_0".
				orders.add(alias + o.toString().substring(o.getPropertySegExpress().toString().length()));
			}
		}
		SingleQuery q = root.getQuery();
		// INNER_ join keys stay in the root's result until the children are joined.
		DataSet ds = queryRootWithTop ? q.queryWithTop(algoKey, false) : q.query(algoKey, false);
		// Children are joined before sorting because the sort columns may come from them.
		ds = join(algoKey, root, ds);
		return orders.isEmpty() ? ds : ds.orderBy(orders.toArray(new String[0]));
	}

	private static Stream<QueryTreeNode> nodes(QueryTreeNode node) {
		return Stream.concat(Stream.of(node), node.getChildren().stream().flatMap(QueryOptimizater::nodes));
	}

	/**
	 * Turns the sub-queries of each node into IN filters, keeping the rebuilt query in the node.
	 */
	private void rebuild(String algoKey, QueryTreeNode node) {
		node.setQuery(QueryUtils.rebuildQuery(algoKey, node.getQuery()));
		for (QueryTreeNode child : node.getChildren()) {
			rebuild(algoKey, child);
		}
	}

	private DataSet join(String algoKey, QueryTreeNode node, DataSet ds) {
		if (node.isLeaf()) {
			return ds;
		}
		List<DataSet> childDSs = new ArrayList<>(node.getChildren().size());
		List<SingleQuery> childQs = new ArrayList<>(node.getChildren().size());
		for (QueryTreeNode child : node.getChildren()) {
			SingleQuery cq = child.getQuery();
			// A basedata leaf (looked up by its key) may be read lazily: peeked, the rest fetched by key on a miss.
			boolean lazy = optimization.isRoleOnCost() && child.isLeaf() && child.canRoleOnCostIfRoot()
					&& QueryHashJoinDataSetContext.isLazyQueryEnable();
			childDSs.add(lazy ? child.queryPeeking(algoKey, optimization.getRoleOnCostThreshold())
					: join(algoKey, child, cq.query(algoKey, false)));
			// Kept parallel to childDSs, since hashJoins pairs a data set with its query by index.
			childQs.add(cq);
		}
		SingleQuery q = node.getQuery();
		return ORMUtil.hashJoins(ds, q, q.getSelectFieldAlias(), childDSs, childQs);
	}
}
