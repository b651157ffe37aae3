package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * 一张表在装载时的主键快照：主键值及对应的父主键值
 */
public class PkSnapshot implements Serializable {

	private static final long serialVersionUID = -2280873915032441917L;

	public String TableName;

	/**
	 * Keys of the table's rows. Index i pairs with index i of Opids.
	 */
	public Object[] Oids;

	/**
	 * 与 Oids 一一对应的父实体主键
	 */
	public Object[] Opids;
}
