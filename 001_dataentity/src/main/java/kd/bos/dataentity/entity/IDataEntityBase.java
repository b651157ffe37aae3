/*
 * The one contract both DataEntityBase and CloneUtils rely on to get an entity's type.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 数据实体：能给出自身的实体类型
 */
public interface IDataEntityBase {

	IDataEntityType getDataEntityType();
}
