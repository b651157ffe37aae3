/*
 * Describes a property whose value is a collection of rows of one item type, created lazily and
 * cached in the owning object's data storage. getDTValueFast reads the cached value. When that
 * value is missing, or is a blank collection with no type and no parent, it builds a new
 * collection for the item type and owning object while holding a lock on that object. The item
 * type also takes part in equality, hashing, emptiness checks and cloning, and setParent passes
 * the parent type down to it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态对象的集合属性，类似于单据或报表分录。
 * <p>
 * 集合属性类型为{@link DynamicObjectCollection}
 * </p>
 * 
 */
@SdkPublic
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty, Serializable {
	
	private static final long serialVersionUID = -6911455240133718950L;
	
	/**
	 * Name of the field that links rows back to the main entity; it is only stored and returned
	 * here, with no check.
	 */
	private String fkFieldName;

	/**
	 * Row type of the collection; both constructors reject null, but it must also be set before
	 * setParent, isEquals, createHashCode or isEmpty is used, since they read it without a null
	 * check.
	 */
	@SdkInternal
	public DynamicObjectType _collectionItemPropertyType;
	
	/** 
    * 无参构造函数
    */
	public DynamicCollectionProperty(){
		
	}
	
	/**
	 * 获取主实体关联属性内码
	 * @return 关联属性内码
	 */
	@Override
	@SimplePropertyAttribute()
	public String getFkFieldName() {
        return fkFieldName;
    }
    
	
	/**
	 * 设置主实体关联属性内码
	 * @param fkFieldName 关联属性内码
	 */
    public void setFkFieldName(String fkFieldName) {
        this.fkFieldName = fkFieldName;
    }
	
    
	      /**
	 * 构造动态集合属性
	 * 
	 * @param name 名称
	 * @param dynamicItemPropertyType 动态实体属性类型
	 */
	public DynamicCollectionProperty(String name, DynamicObjectType dynamicItemPropertyType) {
		// The collection property always passes true as the read-only flag, the same argument
		// position that DynamicComplexProperty fills from its isReadonly parameter.
		super(name, DynamicObjectCollection.class, null , true);

		if (dynamicItemPropertyType == null) {
			throw new ORMArgInvalidException("???????",
					ResManager.loadKDString("构造动态集合属性DynamicCollectionProperty失败，构造参数：动态实体属性类型dynamicItemPropertyType不能为空！",
							"DynamicCollectionProperty_0", "bos-dataentity"));
		}

		_collectionItemPropertyType = dynamicItemPropertyType;
	}
	
	
	
	/**
	 * 构造动态集合属性，扩展支持动态对象集合（ DynamicObjectCollection）的子类
	 * 
	 * @param name 名称
	 * @param dynamicItemPropertyType 动态实体属性类型
	 * @param collectionType 指定的集合属性类型（ DynamicObjectCollection 的子类）
	 */
	public DynamicCollectionProperty(String name, DynamicObjectType dynamicItemPropertyType,
			Class<?> collectionType) {
		// Same as the two-argument constructor except for the value class;
		// createBlankCollectonObject still builds a plain DynamicObjectCollection unless a
		// subclass overrides it.
		super(name, collectionType, null, true);

		if (dynamicItemPropertyType == null) {
			throw new ORMArgInvalidException("???????",
					ResManager.loadKDString("构造动态集合属性DynamicCollectionProperty失败，构造参数：动态实体属性类型dynamicItemPropertyType不能为空！",
							"DynamicCollectionProperty_0", "bos-dataentity"));
		}

		_collectionItemPropertyType = dynamicItemPropertyType;
	}


	
	@Override
    public Object getDTValueFast(DynamicObject dataEntity) {
        IDataStorage dataStorage = dataEntity.getDataStorage();
        Object localValue = dataStorage.getLocalValue(this);
        // The first check runs without the lock, so reading an existing collection costs no
        // synchronization. The value is read again inside the lock because another thread may have
        // stored a collection in between; without that second check both threads could store
        // different collections.
        if (isInvalidLocalValue(localValue)) {
            synchronized (dataEntity) {
                localValue = dataStorage.getLocalValue(this);
                if (isInvalidLocalValue(localValue)) {
                    // createBlankCollectonObject is protected so subclasses can supply their own
                    // collection type here.
                    localValue = this.createBlankCollectonObject(dataEntity);
                    dataStorage.setLocalValue(this, localValue);
                }
            }
        }
        return localValue;
    }
	
    /*是否是本地非法值（该值不应存在于本地缓存）*/
	private boolean isInvalidLocalValue(Object localValue) {
        if (localValue == null) {
            return true;
        }
        if (localValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) localValue;
            // An empty collection with no item type and no parent is treated like a missing value
            // and replaced. The same empty collection with a parent, or any collection with rows,
            // is kept.
            if (rows.isEmpty() && rows.getDynamicObjectType() == null && rows.getParent() == null) {
                return true;
            }
        }
        return false;
    }

    protected DynamicObjectCollection createBlankCollectonObject(DynamicObject dataEntity) {
		return new DynamicObjectCollection(this._collectionItemPropertyType, dataEntity);
	}
	
	/**
	 * 获取动态集合属性项类型
	 * 
	 * @return 动态集合属性项类型
	 */
	@Override
	@ComplexPropertyAttribute()
	public IDataEntityType getItemType() {
		return _collectionItemPropertyType;
	}
	
	@SdkInternal
	public void setItemType( IDataEntityType itemType) {
		// The cast means an IDataEntityType that is not a DynamicObjectType throws
		// ClassCastException; null is stored as is.
		_collectionItemPropertyType = (DynamicObjectType) itemType;
	}

	@Override
    void setParent(IDataEntityType parent) {
		super.setParent(parent);
		// The item type's _parent is set to the same parent as this property, so this needs the
		// item type to be set.
		_collectionItemPropertyType._parent = parent;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return _collectionItemPropertyType;
	}
	
	@Override
    protected boolean isEquals(Object obj) {
        // The cast depends on DynamicMetadata.equals calling this only when obj has exactly this
        // class.
        return super.isEquals(obj)
                && _collectionItemPropertyType.equals(((DynamicCollectionProperty) obj)._collectionItemPropertyType);
    }

    @Override
    public int createHashCode() {
        // XOR with the item type's hash keeps hashCode in line with isEquals, which also compares
        // the item type.
        return super.createHashCode() ^ _collectionItemPropertyType.hashCode();
    }
    
    @Override
	public boolean isEmpty(Object dataEntity) {
		// Returns true for null, for an empty collection, for a value that is not a
		// DynamicObjectCollection, or when every row is empty by the item type's rule. With two
		// rows where only the second has data, the first row passes as empty and the second
		// returns false.
		Object items = getValue(dataEntity);
		if (items == null) {
			return true;
		}
		if (items instanceof DynamicObjectCollection) {
			DynamicObjectCollection objs = (DynamicObjectCollection) items;
			if (objs.isEmpty()) {
				return true;
			}

			for (Object item : objs) {
				if (!_collectionItemPropertyType.isEmpty(item)) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public EntryInfo getEntryInfo(Object dataEntity) {
		// Looks up the entry info by this property's name in the owning object's state, so
		// dataEntity must be a DynamicObject.
		return ((DynamicObject) dataEntity).getDataEntityState().getEntryInfo(getName());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The item type is cloned separately, so the copy gets its own item type instead of
		// sharing this one's.
		DynamicCollectionProperty cloneProp = (DynamicCollectionProperty) super.clone();
		if (this._collectionItemPropertyType != null) {
			cloneProp._collectionItemPropertyType = (DynamicObjectType) this._collectionItemPropertyType.clone();
		}
		return cloneProp;
	}
		

}
