/*
 * Runtime-visible annotation on a type that names a mapped class, both as a class and by name.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据映射属性
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface MappingToAttribute {

	Class<?> objectClass();
	String objectClassName();
}
