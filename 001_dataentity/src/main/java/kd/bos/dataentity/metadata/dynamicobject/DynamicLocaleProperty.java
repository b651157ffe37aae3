/*
 * A collection property whose values are LocaleDynamicObjectCollection instances, created lazily
 * in the owning object's storage like its base class. Its read path also replaces an empty
 * collection that has no item type, and it returns false for isJsonSerialize.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.sdk.annotation.SdkPublic;

/**
 * 多语言文本属性，即分录中的多语言文本属性中，存在多条行记录，每条行记录大致包含默认语言环境的文本内容，语言ID，文本内容
 * 
 */
@SdkPublic
public class DynamicLocaleProperty extends DynamicCollectionProperty {

	private static final long serialVersionUID = -1768878729357855498L;

	/**
	 * 动态实体多语言文本属性，无参数construct方法
	 */
	public DynamicLocaleProperty() {
		super();
	}

	/**
	 * construct方法
	 * 
	 * @param localepropertyname 属性名称
	 * @param localeDt 多语言文本
	 */
	public DynamicLocaleProperty(String localepropertyname, DynamicObjectType localeDt) {
		super(localepropertyname, localeDt);
	}

	@Override
	public Class<?> getPropertyType() {
		// Reports LocaleDynamicObjectCollection, although the base constructor passed
		// DynamicObjectCollection as the value class.
		return LocaleDynamicObjectCollection.class;
	}

	@Override
	public Object getDTValueFast(DynamicObject dataEntity) {

		IDataStorage dataStorage = dataEntity.getDataStorage();
		Object localValue = dataStorage.getLocalValue(this);

		// A null value is handled with the same check, lock and re-check as in the base class.
		if (localValue == null) {
			synchronized (dataEntity) {
				localValue = dataStorage.getLocalValue(this);

				if (localValue == null) {
					localValue = new LocaleDynamicObjectCollection(this._collectionItemPropertyType, dataEntity);
					dataStorage.setLocalValue(this, localValue);
				}
			}
		} else {
			// A stored value is cast directly, so a collection of another class in this slot
			// throws ClassCastException.
			LocaleDynamicObjectCollection coll = (LocaleDynamicObjectCollection) localValue;

			// Unlike the base class check, the parent is not looked at here; an empty collection
			// with no item type is replaced outside the lock.
			if (coll.size() == 0 && coll.getDynamicObjectType() == null) {
				localValue = new LocaleDynamicObjectCollection(this._collectionItemPropertyType, dataEntity);
				dataStorage.setLocalValue(this, localValue);
			}
		}

		return localValue;
	}
	
	@Override
	public boolean isJsonSerialize() {
		return false;
	}
}
