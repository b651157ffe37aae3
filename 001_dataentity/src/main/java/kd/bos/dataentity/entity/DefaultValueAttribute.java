/*
 * Annotation for methods that carries one required string value and is retained at runtime, so
 * reflection can read it.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.sdk.annotation.SdkPublic;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@SdkPublic
public @interface DefaultValueAttribute {
	
	String value();

}
