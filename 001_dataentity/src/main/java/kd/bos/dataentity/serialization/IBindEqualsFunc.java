/*
 * Value comparer that DcSerializerWrite uses for property and primary key values.
 */
package kd.bos.dataentity.serialization;

/**
 * 比较两个属性值是否相等
 */
@FunctionalInterface
public interface IBindEqualsFunc {
	boolean equals(Object x, Object y);
}
