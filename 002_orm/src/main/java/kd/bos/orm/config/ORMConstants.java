/*
 * Holds shared string constants: one configuration key, the text "true", and the id field name
 * with and without a leading dot.
 */
package kd.bos.orm.config;

/**
 * ORM系统配置项中键的常量<br>
 */
public class ORMConstants {

	public static final String PG_IGNORE_CAE = "orm.opt.pg.ignorecase";

	public static final String TRUE_STRING = "true";

	public static final String ID = "id";

	public static final String DOT_ID = ".id";

}
