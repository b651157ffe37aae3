/*
 * Per-property value store. CloneUtils copies one with memberClone and then overwrites entries
 * through setLocalValue.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体属性值的存储，按属性定位
 */
public interface IDataStorage {

	Object getLocalValue(IDataEntityProperty property);

	void setLocalValue(IDataEntityProperty property, Object value);

	/**
	 * 浅复制一份存储，供实体复制使用
	 */
	IDataStorage memberClone();
}
