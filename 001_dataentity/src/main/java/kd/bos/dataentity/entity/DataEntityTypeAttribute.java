/*
 * Runtime annotation on a type that declares its data entity name, optional table name, database
 * route key and whether the type is ignored for persistence.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.sdk.annotation.SdkPublic;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)

@SdkPublic
public @interface DataEntityTypeAttribute
{
	/**
	 * 获取或设置数据实体类型的唯一名称,表单标识，元数据类型名称,例:bd_material
	 */
	String name() default "";
	
	/**
	 * 获取或设置数据实体映射到数据库的表名,可以为空
	 */
	String tableName() default "";
	
	String dbRouteKey() default "basedata";

	boolean isDbIgnore() default false;
}
