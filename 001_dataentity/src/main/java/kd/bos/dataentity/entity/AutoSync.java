package kd.bos.dataentity.entity;

/**
 * 列值何时由数据库生成并回写到实体
 */
public enum AutoSync {
	/**
	 * A plain enum with no behaviour. Its ordinals are Never 0, OnInsert 1, OnUpdate 2.
	 */
	Never, OnInsert, OnUpdate
}
