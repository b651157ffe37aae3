/*
 * Runtime annotation on getters, marking a simple property and carrying its column mapping. Empty
 * strings fall back to names derived from the getter.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记简单属性（读取方法上）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {

	/**
	 * 属性名，为空时取 get 方法名去掉前缀
	 */
	String name() default "";

	/**
	 * 对应的表字段名
	 */
	String alias() default "";

	/**
	 * 数据库类型，java.sql.Types
	 */
	int dbType() default 0;

	boolean isPrimaryKey() default false;

	/**
	 * All boolean flags default to false.
	 */
	boolean isDbIgnore() default false;

	boolean isEncrypt() default false;

	String tableGroup() default "";

	boolean isEnableNull() default false;
}
