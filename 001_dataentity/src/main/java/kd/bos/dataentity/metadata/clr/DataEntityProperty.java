/*
 * Wraps the getter and setter of a bean property, taken from a PropertyDescriptor, behind the
 * entity property interface. Every read and write, including the "fast" ones, goes through one
 * reflective helper that wraps reflection failures in OrmException. The property is read-only when
 * the descriptor has no setter. The parent field is package-private and is never assigned in this
 * class.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * A bean property of a Java class, read and written through its getter and setter.
 */
@SdkPublic
public class DataEntityProperty implements IDataEntityProperty {

	protected Method readMethod;
	protected Method writeMethod;
	protected String name;
	IDataEntityType parent;
	private final Class<?> propertyType;
	/**
	 * Position given by the caller; DataEntitySerializer uses it as the slot index in a row sized
	 * to the property count, so it must lie below that count.
	 */
	private final int ordinal;
	private boolean dbIgnore;

	public DataEntityProperty(PropertyDescriptor propertyInfo, int ordinal) {
		// Either accessor is null when the bean lacks it; a null setter makes the property
		// read-only.
		this.readMethod = propertyInfo.getReadMethod();
		this.writeMethod = propertyInfo.getWriteMethod();
		this.name = propertyInfo.getName();
		this.propertyType = propertyInfo.getPropertyType();
		this.ordinal = ordinal;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean value) {
		dbIgnore = value;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		setValue(dataEntity, value);
	}

	@Override
	public Object getValue(Object dataEntity) {
		return invoke(readMethod, dataEntity);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		// Writing a read-only property fails loudly instead of silently dropping the value.
		if (writeMethod == null) {
			throw new OrmException("DataEntityProperty.setValue", "ReadOnlyException: " + name);
		}
		invoke(writeMethod, dataEntity, value);
	}

	private Object invoke(Method method, Object dataEntity, Object... args) {
		try {
			// A getter gets no arguments and a setter gets the single value, through the same
			// varargs call.
			return method.invoke(dataEntity, args);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new OrmException("DataEntityProperty.invoke", name + ": " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// A runtime exception thrown by the accessor itself reaches the caller unchanged; only
			// a checked one is wrapped with the property name.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new OrmException("DataEntityProperty.invoke", name + ": " + cause.getMessage(), cause);
		}
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public boolean getReadOnly() {
		return writeMethod == null;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public boolean hasDefaultValue() {
		return false;
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		// Only null counts as empty here; there is no check that depends on the value's type.
		return getValue(dataEntity) == null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return name;
	}
}
