/*
 * Describes a property whose value is one nested object of a given object type. It also holds the
 * name of the property that keeps the referenced key, and an optional table group. The constructor
 * requires the type and takes the declared value class from the type's getClrType. loadValue
 * writes values straight into the owning object's storage. Equality, hashing, emptiness and
 * cloning all involve the referenced type; equality, hashing and cloning allow it to be null.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态实体复杂属性类，引用了另一个动态实体。如单据分录的”物料“属性，它的类型即为“物料”动态实体
 * 
 */
@KSObject
@SdkPublic
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty, Serializable {

	private static final long serialVersionUID = -806975563270258135L;
	
	/**
	 * Name of the property that holds the referenced object's key; it is not checked and may be
	 * null.
	 */
	private String _refIdPropertyName;

	DynamicObjectType _dynamicComplexPropertyType;
	
	private String tableGroup;
	

	public DynamicComplexProperty() {
		
	}

	/**
	 * 构造函数
	 * 
	 * @param name 动态实体复杂属性名
	 * @param refIdPropertyName 引用实体主键属性名
	 * @param dynamicPropertyType 动态实体类型
	 * @param isReadonly 是否为只读属性
	 */
	public DynamicComplexProperty(String name, String refIdPropertyName, DynamicObjectType dynamicPropertyType,
			boolean isReadonly) {
		super(name, DynamicObject.class, null, isReadonly);

		if (dynamicPropertyType == null) {
			throw new ORMArgInvalidException("???????",
					ResManager.loadKDString("构造动态实体复杂属性DynamicComplexProperty失败，构造参数：动态实体属性类型dynamicPropertyType不能为空！",
							"DynamicComplexProperty_0", "bos-dataentity"));
		}

		// Replaces the DynamicObject.class given to super with the type's own value class, which
		// is why the null check must come first.
		this._propertyType = dynamicPropertyType.getClrType();
		this._dynamicComplexPropertyType = dynamicPropertyType;
		this._refIdPropertyName = refIdPropertyName;
	}

	@Override
	@ComplexPropertyAttribute()
    @KSMethod()
    public IDataEntityType getComplexType() {
    	return _dynamicComplexPropertyType;
    }

    public void setComplexType(IDataEntityType dynamicObjectType) {
    	// The cast lets only DynamicObjectType instances through; any other type throws
    	// ClassCastException.
    	this._dynamicComplexPropertyType = (DynamicObjectType) dynamicObjectType;
    }
	
	@KSMethod()
	public DynamicObjectType getDynamicComplexPropertyType() {
		return this._dynamicComplexPropertyType;
	}

	@Override
	public void loadValue(Object dynamicObject, Object value) {
		DynamicObject dataEntity = (DynamicObject) dynamicObject;
		// The value, including null, goes into local storage as given, with no conversion or type
		// check.
		dataEntity.getDataStorage().setLocalValue(this,value);
	}
	
	/**
	 * 判断两个动态复杂属性是否相等，比较_dynamicComplexPropertyType。<br/>
	 * 直接调用DynamicObjectType.equals(obj)<br/>
	 * 原则：如果obj.getClass() != getClass()，不需要继续调用isEquals(obj)<br/>
	 * （如果_dynamicComplexPropertyType类型没有覆盖equals，只可能相等时返回false,最多按对象的引用计较）。
	 * @param obj 另一个IObjectEntityProperty值
	 * @return 如果是相同的，则返回值true，否则返回值false
	 */
	@Override
	protected boolean isEquals(Object obj) {
		// When this type is null, a property whose type is set is unequal, and otherwise the base
		// name comparison decides. For example, two properties with the same name and no type are
		// equal.
		if (this._dynamicComplexPropertyType == null) {

			if (obj instanceof DynamicComplexProperty
					&& ((DynamicComplexProperty) obj)._dynamicComplexPropertyType != null) {
				return false;// 一个类型不空，另一个空，直接返回false
			}

			return super.isEquals(obj);
		}
		// The cast depends on DynamicMetadata.equals calling this only for exactly the same class.
		return super.isEquals(obj)
				&& _dynamicComplexPropertyType.equals(((DynamicComplexProperty) obj)._dynamicComplexPropertyType);
	}
	
	/**
	 * 实体属性的hashCode创建方法
	 */
	@Override
	public int createHashCode() {
		// Uses 1 as the type part when the type is null, so properties with the same name and no
		// type get the same hash.
		int dtHashCode = 1;
		if(_dynamicComplexPropertyType != null){
		    dtHashCode = _dynamicComplexPropertyType.hashCode();
		}
		return (super.createHashCode() ^ dtHashCode);
	}

	/**
	 * 获取引用实体主键属性名
	 * @return 引用实体主键属性名
	 */
	@Override
	@SimplePropertyAttribute()
	@KSMethod()
	public String getRefIdPropName() {
		return _refIdPropertyName;
	}
	
	public void setRefIdPropName(String name) {
		_refIdPropertyName = name;
	}

	/**
	 * 属性所属表组（分表）ID
	 * 只有明细实体（分录实体等）才有意义
	 * @return 表组ID
	 */
	@Override
	@SimplePropertyAttribute()
	public String getTableGroup() {
		return tableGroup;
	}

	/**
	 * 设置表组（分表）ID
	 * @param tableGroup 表组ID
	 */
	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}
	
	@KSMethod
	@Override
	public boolean isEmpty(Object dataEntity) {
		Object v = getValue(dataEntity);
		// Emptiness is decided by the referenced type's isEmpty, so the type must be set before
		// this is called.
		return _dynamicComplexPropertyType.isEmpty(v);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The referenced type is cloned too, so the copy does not share it with this property.
		DynamicComplexProperty cloneProp = (DynamicComplexProperty) super.clone();
		if (this._dynamicComplexPropertyType != null) {
			cloneProp._dynamicComplexPropertyType = (DynamicObjectType) this._dynamicComplexPropertyType.clone();
		}
		return cloneProp;
	}
	
}
