/*
 * Base for metadata items identified by name. equals accepts only objects of exactly the same
 * runtime class and then hands over to isEquals, which subclasses extend with their own fields.
 * hashCode hands over to createHashCode, which subclasses combine with their own parts so both
 * stay in line. It also carries a db-ignore flag, and clone returns super.clone() unchanged.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据实体元数据
 * 
 */
@SdkPublic
public abstract class DynamicMetadata implements IMetadata, Serializable {
	
	private static final long serialVersionUID = 7682893057528279434L;

	/**
	 * False by default; only setDbIgnore changes it.
	 */
	private boolean isDbIgnore;

	/**
	 * 构造函数
	 */
	protected DynamicMetadata() {
	}

	/**
	 * 获取元数据名称
	 * 
	 * @return 元数据名称
	 */
	@Override
	public abstract String getName();

	/**
	 * 判断是否相同，先判断类型是否相同，再比较属性值
	 * 
	 * @param obj 待比较的对象
	 * @return 如果是相同的，则返回值true，否则返回值false
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		// Exact class match rather than instanceof, so a DynamicLocaleProperty never equals a
		// DynamicCollectionProperty with the same name and item type; this also lets isEquals cast
		// obj without a check.
		if (obj.getClass() == this.getClass()) {
			return isEquals(obj);
		}

		return false;
	}

	/**
	 * 判断属性值是否相等
	 * 
	 * @param obj 待比较的同类型元数据对象
	 * @return 如果是相同的，则返回值true，否则返回值false
	 */
	protected boolean isEquals(Object obj) {
		// Subclasses join their own checks to this name comparison with &&.
		return StringUtils.equals(this.getName(), ((DynamicMetadata) obj).getName());
	}

	@Override
	public int hashCode() {
		return this.createHashCode();
	}

	/**
	 * hashCode值
	 * 
	 * @return 动态实体元数据名称的hashCode值
	 */
	@SdkInternal
	public int createHashCode() {
		// A null name hashes to 0.
		return this.getName() == null ? 0 : this.getName().hashCode();
	}
	
	/**
	 * 获取dbignore属性值
	 * @return dbignore属性值
	 */
	@Override
	@SimplePropertyAttribute(name = "DbIgnore")
	@KSMethod()
    public boolean isDbIgnore() {
		return isDbIgnore;
	}

	/**
	 * 设置dbignore值
	 * @param value dbignore属性值
	 */
	@SdkInternal
	public void setDbIgnore(boolean value) {
		this.isDbIgnore = value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object obj = super.clone();
	    return obj;
	}
}
