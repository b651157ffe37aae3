/*
 * Holds the per-instance switches and thresholds that tune ORM query planning. Static defaults are
 * registered with ConfigurationUtil under the orm.opt keys, and each registered callback
 * overwrites the matching static default. Every new instance copies those statics into its fields
 * when it is constructed, so a later change reaches only instances created afterwards.
 * Join-in-same-database is the exception: the constructor takes it from JoinInSameDBStrategyCtrl.
 * Callers can then adjust most fields through the setters.
 */
package kd.bos.orm.impl;

import kd.bos.db.tx.JoinInSameDBStrategy;
import kd.bos.orm.query.JoinInSameDBStrategyCtrl;
import kd.bos.util.ConfigurationUtil;

public class ORMOptimization {

	private static final String orm_opt_pageSize = "orm.opt.pageSize";
	private static final String orm_opt_roleOnCostThreshold = "orm.opt.roleOnCostThreshold";
	private static final String orm_opt_rootForcePushDownCostThreshold = "orm.opt.rootForcePushDownCostThreshold";
	private static final String orm_opt_forcePushToRoot = "orm.opt.forcePushToRoot";
	private static final String orm_opt_forcePushEnabled = "orm.opt.forcePushEnabled";

	private static int default_pageSize = 1000;
	private static int default_roleOnCostThreshold = 2000;
	private static int default_rootForcePushDownCostThreshold = 1000;
	private static boolean default_forcePushToRoot = false;
	private static boolean default_forcePushEnabled = true;

	static {
		ConfigurationUtil.observeInteger(orm_opt_pageSize, default_pageSize, value -> default_pageSize = value);
		// A configured value of zero or below is stored as Integer.MAX_VALUE, e.g. -1 becomes
		// 2147483647.
		ConfigurationUtil.observeInteger(orm_opt_roleOnCostThreshold, default_roleOnCostThreshold,
				value -> default_roleOnCostThreshold = value <= 0 ? Integer.MAX_VALUE : value);
		ConfigurationUtil.observeInteger(orm_opt_rootForcePushDownCostThreshold,
				default_rootForcePushDownCostThreshold,
				value -> default_rootForcePushDownCostThreshold = value);
		ConfigurationUtil.observeBoolean(orm_opt_forcePushToRoot, default_forcePushToRoot,
				value -> default_forcePushToRoot = value);
		ConfigurationUtil.observeBoolean(orm_opt_forcePushEnabled, default_forcePushEnabled,
				value -> default_forcePushEnabled = value);
	}

	public ORMOptimization() {
		// Field initializers run before this body, so this assignment replaces the initial true;
		// the result is false only when the first strategy is no_join.
		this.joinInSameDatabase = JoinInSameDBStrategyCtrl.first() != JoinInSameDBStrategy.no_join;
	}

	public boolean isJoinInSameDatabase() {
		return joinInSameDatabase;
	}

	public void setJoinInSameDatabase(boolean joinInSameDatabase) {
		this.joinInSameDatabase = joinInSameDatabase;
	}

	public boolean isReduceUnnessesaryJoin() {
		return reduceUnnessesaryJoin;
	}

	public void setReduceUnnessesaryJoin(boolean reduceUnnessesaryJoin) {
		this.reduceUnnessesaryJoin = reduceUnnessesaryJoin;
	}

	public boolean isRoleOnPK() {
		return roleOnPK;
	}

	public void setRoleOnPK(boolean roleOnPK) {
		this.roleOnPK = roleOnPK;
	}

	public boolean isRoleOnCost() {
		return roleOnCost;
	}

	public void setRoleOnCost(boolean roleOnCost) {
		this.roleOnCost = roleOnCost;
	}

	public int getRoleOnCostThreshold() {
		return roleOnCostThreshold;
	}

	/**
	 * This threshold has no setter, so an instance keeps the configured default it copied at
	 * construction.
	 */
	public int getRootForcePushDownCostThreshold() {
		return rootForcePushDownCostThreshold;
	}

	/**
	 * Stores the value as given; zero or negative is not mapped to Integer.MAX_VALUE here as it is
	 * for the configured default.
	 */
	public void setRoleOnCostThreshold(int roleOnCostThreshold) {
		this.roleOnCostThreshold = roleOnCostThreshold;
	}

	public boolean isTurnOff() {
		return isTurnOff;
	}

	/**
	 * Both force-push flags have no setters and only reflect the configured defaults at
	 * construction.
	 */
	public boolean isForcePushToRoot() {
		return forcePushToRoot;
	}

	public boolean isForcePushEnabled() {
		return forcePushEnabled;
	}

	public void turnOff(boolean turnOff) {
		this.isTurnOff = turnOff;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	private boolean isTurnOff = false;

	/**
	 * 是否去掉不必要的join
	 */
	private boolean reduceUnnessesaryJoin = true;

	/**
	 * 是否在同一数据库中执行join
	 */
	private boolean joinInSameDatabase = true;

	/**
	 * 是否根据主键分配角色
	 */
	private boolean roleOnPK = true;

	/**
	 * 是否根据代价分配角色
	 */
	private boolean roleOnCost = true;

	/**
	 * 基于代价的角色阀值
	 */
	private int roleOnCostThreshold = default_roleOnCostThreshold;

	/**
	 * 根表强制下推的代价阀值
	 */
	private int rootForcePushDownCostThreshold = default_rootForcePushDownCostThreshold;

	/**
	 * 是否主表强制推入where条件
	 */
	private boolean forcePushToRoot = default_forcePushToRoot;

	/**
	 * 是否启用强制下推
	 */
	private boolean forcePushEnabled = default_forcePushEnabled;

	private int pageSize = default_pageSize;

}
