package kd.bos.dataentity.metadata.dynamicobject;

import java.beans.PropertyChangeEvent;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体属性值改变事件参数类
 * 
 */
public class DataEntityPropertyChangedEventArgs extends PropertyChangeEvent {

	private static final long serialVersionUID = 1652852281032324410L;
	
	private IDataEntityProperty _property;
	private boolean _isErrorRaise;
	private Object dataEntity;

	/**
	 * 实体属性值改变事件参数构造函数
	 * 
	 * @param property 实体属性
	 * @param dataEntity 动态实体数据对象
	 * @param oldVal 属性值改变前的属性值
	 * @param newVal 改变后的属性值
	 */
	public DataEntityPropertyChangedEventArgs(IDataEntityProperty property,Object dataEntity, Object oldVal, Object newVal) {
		// property.getName() is read before super runs, so a null property throws
		// NullPointerException here rather than the IllegalArgumentException PropertyChangeEvent
		// would give for a null source.
		super(property, property.getName(), oldVal, newVal);
		this.dataEntity = dataEntity;
		_property = property;
	}

	/**
	 * 实体属性值改变错误事件参数构造函数
	 * 
	 * @param property 实体属性
	 * @param isErrorRaise 如果为<b>true</b>，表示引发了异常
	 */
	public DataEntityPropertyChangedEventArgs(IDataEntityProperty property, boolean isErrorRaise) {
		// This error form has no old or new value and leaves dataEntity null, so listeners must
		// check getIsErrorRaise before reading getDataEntity.
		super(property, property.getName(), null, null);
		_property = property;
		_isErrorRaise = isErrorRaise;
		
	}
	
	/**
	 * 获取实体属性
	 * 
	 * @return 实体属性
	 */
	public final IDataEntityProperty getProperty() {
		return _property;
	}

	/**
	 * 获取事件是否引发了错误
	 * 
	 * @return 如果为true，则表示引发了错误，否则没有引发错误
	 */
	public final boolean getIsErrorRaise() {
		return _isErrorRaise;
	}

	/**
	 * 获取实体属性所属的动态实体
	 * 
	 * @return 动态实体
	 */
	public Object getDataEntity() {
		return dataEntity;
	}
	
	
}
