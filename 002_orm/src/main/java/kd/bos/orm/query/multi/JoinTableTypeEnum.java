package kd.bos.orm.query.multi;

/**
 * What a joined table holds for the query's entity.
 */
public enum JoinTableTypeEnum {
	/** an entry (1:N child) table */
	entry,
	/** a referenced entity's table */
	basedata,
	/** an extension table of a table group */
	extend,
	/** a multi-language table (_L) */
	multi_lang
}
