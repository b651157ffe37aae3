package kd.bos.orm.query.crossdb;

/**
 * 跨库类型
 *
 */
public enum CorssDBType
{
    /**
     * 跨库方式：模式
     */
    schema,
    /**
     * 跨库方式：链接
     */
    link
}
