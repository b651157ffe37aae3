/*
 * Represents one entity instance whose shape comes from a DynamicObjectType: the type fixes the
 * ordered property list, and an IDataStorage, by default the inner ArrayStorage, keeps one value
 * slot per property ordinal. Reads go through the property object, which takes the raw slot value,
 * and ObjectConverter then converts it to the property's declared type; the typed getters convert
 * a second time to the requested class. A name that contains a dot or a closing bracket is treated
 * as a path and walked segment by segment through nested DynamicObjects, Maps, Lists and plain
 * Java objects. Property-change events mark the changed ordinal in a lazily created BitSet.
 */
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DynamicObjectSerializer;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体对象实例
 */
@JsonSerialize(using = DynamicObjectSerializer.class)
@KSObject
@SdkPublic
public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 4259350041532815092L;

    /**
     * Passed as the first argument of every ORM exception thrown in this class.
     */
    private static final String STRING = "??????";

    /**
     * Resource group name that goes with each message key given to ResManager.loadKDString.
     */
    private static final String BOS_DATAENTITY = "bos-dataentity";

    /**
     * Type that defines the property ordinals. The no-argument constructor leaves it null, and
     * every accessor dereferences it.
     */
    private DynamicObjectType dt;
    /**
     * Slots are addressed by property ordinal, not by name.
     */
    private IDataStorage dataStorage;

    /**
     * Transient, so it is not serialized; getLastDirty recreates it on first use after
     * deserialization.
     */
    private transient BitSet lastDirty;

    // 标志本对象是否为Query查询出来的
    private boolean isQueryObj;

    /**
     * Creates the set lazily, so callers always get a non-null BitSet. Bits are property ordinals
     * set by OnPropertyChanged, and nothing in this class clears them.
     */
    public BitSet getLastDirty() {
        if (this.lastDirty == null) {
            this.lastDirty = new BitSet();
        }
        return this.lastDirty;
    }

    @Override
    public void OnPropertyChanged(java.beans.PropertyChangeEvent e) {
        // The cast assumes a DataEntityPropertyChangedEventArgs; a plain PropertyChangeEvent
        // throws ClassCastException here. The dirty bit is set before the event is passed to the
        // base handler.
        this.getLastDirty().set(((DataEntityPropertyChangedEventArgs) e).getProperty().getOrdinal(), true);
        super.OnPropertyChanged(e);
    }

    private static final Log log = LogFactory.getLog(DynamicObject.class);

    public DynamicObject() {
    }

    /**
     * Checks run in this order: null type, then abstract type, then interface type. Only after
     * they pass is the storage created, sized to the current property count (a type with 5
     * properties gets 5 null slots).
     */
    public DynamicObject(DynamicObjectType dt, Object id) {
        if (dt == null) {
            throw new ORMArgInvalidException(STRING,
                ResManager.loadKDString("构造动态实体失败，构造参数：实体类型dt不能为空!",
                    "DynamicObject_0", BOS_DATAENTITY));
        }
        if (dt.getFlag() == DataEntityTypeFlag.Abstract) {
            throw new ORMArgInvalidException(STRING, String.format(
                ResManager.loadKDString("构造动态实体失败，{0}为抽象类型，不允许被实例化！",
                    "DynamicObject_1", BOS_DATAENTITY), dt.getName()));
        }
        if (dt.getFlag() == DataEntityTypeFlag.Interface) {
            throw new ORMArgInvalidException(STRING, String.format(
                ResManager.loadKDString("构造动态实体失败，{0}为接口类型，不允许被实例化！",
                    "DynamicObject_2", BOS_DATAENTITY), dt.getName()));
        }
        this.dt = dt;
        this.dataStorage = new ArrayStorage(this.dt);
        if (id != null) {
            // The id is written through the primary-key property, not straight into a slot, so it
            // follows the same path as any other property write.
            dt.getPrimaryKey().setValue(this, id);
        }
    }

    public DynamicObject(DynamicObjectType dt) {
        this(dt, null);
    }

    /**
     * Constructed exactly like the single-argument form; the flag is only recorded here.
     */
    public DynamicObject(DynamicObjectType dt, boolean isQueryObj) {
        this(dt, null);
        this.isQueryObj = isQueryObj;
    }

    @KSMethod
    public final DynamicObjectType getDynamicObjectType() {
        return this.dt;
    }

    @Override
    @KSMethod
    public IDataEntityType getDataEntityType() {
        return this.dt;
    }

    @SdkInternal
    public final IDataStorage getDataStorage() {
        return this.dataStorage;
    }

    @SdkInternal
    public final void setDataStorage(IDataStorage value) {
        // Replaces the whole storage. Its size is not checked against the type's property count.
        this.dataStorage = value;
    }

    protected IDataStorage createDataStorage() {
        return new ArrayStorage(this.dt);
    }

    /**
     * Resolution order matters. A property whose literal name matches is used first, even if that
     * name contains a dot. Otherwise a name with '.' or ']' is treated as a path, and any other
     * unknown name throws ORMDesignException. This overload writes with setValueFast, while the
     * index and property overloads use setValue.
     */
    @KSMethod
    public final void set(String propertyName, Object value) {
        DataEntityPropertyCollection dpCollection = this.dt.getProperties();
        IDataEntityProperty dp = dpCollection.get(propertyName);
        if (dp != null) {
            dp.setValueFast(this, value);
            return;
        }
        // For example, "entry[0].qty" goes to setPropertyPathValue.
        if (propertyName.indexOf('.') != -1 || propertyName.lastIndexOf(']') != -1) {
            setPropertyPathValue(propertyName, value);
        } else {
            dp = dt.getProperties().get(propertyName);
            if (dp == null) {
                throw new ORMDesignException(STRING, String.format(
                    ResManager.loadKDString("实体类型%1$s中不存在名为%2$s的属性",
                        "DynamicObject_3", BOS_DATAENTITY), dt.getName(), propertyName));
            }
            dp.setValueFast(this, value);
        }
    }

    @KSMethod
    public final void set(int index, Object value) {
        DataEntityPropertyCollection dpCollection = this.dt.getProperties();
        final IDataEntityProperty dp = dpCollection.get(index);
        dp.setValue(this, value);
    }

    @KSMethod
    public final void set(IDataEntityProperty dp, Object value) {
        if (dp == null) {
            throw new IllegalArgumentException("property");
        }
        dp.setValue(this, value);
    }

    /**
     * Name resolution follows set(String). A direct property's value is converted to the declared
     * type. A path result is returned as the last segment yields it, converted only if that
     * segment was read from a DynamicObject.
     */
    @KSMethod
    public final Object get(String propertyName) {
        DataEntityPropertyCollection dpCollection = this.dt.getProperties();
        IDataEntityProperty dp = dpCollection.get(propertyName);
        if (dp != null) {
            return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
        }
        if (propertyName.indexOf('.') != -1 || propertyName.lastIndexOf(']') != -1) {
            return getPropertyPathValue(propertyName);
        } else {
            dp = dt.getProperties().get(propertyName);
            if (dp == null) {
                throw new ORMDesignException(STRING, String.format(
                    ResManager.loadKDString("实体类型%1$s中不存在名为%2$s的属性",
                        "DynamicObject_3", BOS_DATAENTITY), dt.getName(), propertyName));
            }
            return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
        }
    }

    @KSMethod
    public final Object get(int index) {
        DataEntityPropertyCollection dpCollection = this.dt.getProperties();
        final IDataEntityProperty dp = dpCollection.get(index);
        return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
    }

    /**
     * Only literal property names count; a path such as "a.b" returns false unless a property has
     * exactly that name.
     */
    @KSMethod
    public final boolean containsProperty(String propertyName) {
        DataEntityPropertyCollection dpCollection = this.dt.getProperties();
        IDataEntityProperty dp = dpCollection.get(propertyName);
        return dp != null;
    }

    @KSMethod
    public final Object get(IDataEntityProperty dp) {
        if (dp == null) {
            throw new IllegalArgumentException("property");
        }
        return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType(), dp.isEnableNull());
    }

    /**
     * Plain array storage indexed by property ordinal. It grows when asked for an ordinal past its
     * end, for example when the type gained properties after this object was created.
     */
    class ArrayStorage implements IDataStorage, Serializable {

        private static final long serialVersionUID = -3756715846844096480L;

        private Object[] values;

        private ArrayStorage() {
        }

        private ArrayStorage(final Object[] values) {
            super();
            this.values = values;
        }

        public ArrayStorage(DynamicObjectType dt) {
            super();
            this.values = new Object[dt.getProperties().size()];
        }

        @Override
        public Object getLocalValue(IDataEntityProperty property) {
            // A slot that was never written reads as null, including slots added by growth.
            int index = property.getOrdinal();
            if (index >= this.values.length) {
                ensureCapacity(property);
            }
            return this.values[index];
        }

        /**
         * Grows to exactly ordinal + 1. A length-3 array asked for ordinal 5 becomes length 6,
         * with slots 3 to 5 null.
         */
        private void ensureCapacity(IDataEntityProperty property) {
            int newSize = property.getOrdinal();
            this.values = Arrays.copyOf(this.values, newSize + 1);
        }

        @Override
        public void setLocalValue(IDataEntityProperty property, Object value) {
            int index = property.getOrdinal();
            if (index >= this.values.length) {
                ensureCapacity(property);
            }
            // Tracing runs only in realtime mode. The span records the property, the old value and
            // the new value before the write happens, and try-with-resources closes it.
            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create("IDataStorage", "setLocalValue",
                    new EntityTraceHint(false))) {
                    span.addLocaleTag("property", property);
                    span.addLocaleTag("old", this.values[index]);
                    span.addLocaleTag("value", value);
                    span.fireEvent("before");

                }
            }
            this.values[index] = value;
        }

        @Override
        public IDataStorage memberClone() {
            Object[] newValues = new Object[this.values.length];
            System.arraycopy(this.values, 0, newValues, 0, this.values.length);
            for (int i = 0; i < newValues.length; i++) {
                // 克隆时不保留ILocaleValue，置为空
                if (newValues[i] instanceof ILocaleValue) {
                    newValues[i] = null;
                }

            }
            return new ArrayStorage(newValues);
        }

        @Override
        public ArrayStorage clone() {
            ArrayStorage cloneObj = new ArrayStorage(this.values);
            return cloneObj;
        }

        @Override
        public String toString() {
            // Lists the slot values in ordinal order.
            return Arrays.asList(this.values).toString();
        }
    }

    /**
     * Deprecated alias that simply forwards to the matching get or set overload.
     */
    @Deprecated
    @SdkInternal
    public final Object getItem(String propertyName) {
        return get(propertyName);
    }

    @Deprecated
    @SdkInternal
    public final Object getItem(int index) {
        return get(index);
    }

    @Deprecated
    @SdkInternal
    public final Object getItem(IDataEntityProperty dp) {
        return get(dp);
    }

    @Deprecated
    @SdkInternal
    public final void setItem(String propertyName, Object value) {
        set(propertyName, value);
    }

    @Deprecated
    @SdkInternal
    public final void setItem(int index, Object value) {
        set(index, value);
    }

    @Deprecated
    @SdkInternal
    public final void setItem(IDataEntityProperty dp, Object value) {
        set(dp, value);
    }

    /**
     * get(propertyName) has already converted the value to the property's type; this converts it
     * again to cls. enableNull comes from the direct property and is false when the name resolves
     * only as a path.
     */
    private <T> T get(String propertyName, Class<T> cls) {
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        return ObjectConverter.convert(get(propertyName), cls, dp != null ? dp.isEnableNull() : false);
    }

    private <T> T get(int index, Class<T> cls) {
        IDataEntityProperty dp = dt.getProperties().get(index);
        return ObjectConverter.convert(get(index), cls, dp != null ? dp.isEnableNull() : false);
    }

    /**
     * A null value returns null with no conversion. A value already assignable to cls is returned
     * as is, for example a String when String.class is requested; anything else goes through
     * ObjectConverter.
     */
    @SuppressWarnings("unchecked")
    private <T> T get(IDataEntityProperty dp, Class<T> cls) {
        Object value = get(dp);
        if (value == null) {
            return null;
        }
        return (T)(cls.isAssignableFrom(value.getClass()) ? value
            : ObjectConverter.convert(value, cls, dp != null ? dp.isEnableNull() : false));
    }

    @KSMethod
    public String getString(String propertyName) {
        return get(propertyName, String.class);
    }

    public String getString(int index) {
        return get(index, String.class);
    }

    public String getString(IDataEntityProperty dp) {
        return get(dp, String.class);
    }

    @KSMethod
    public ILocaleString getLocaleString(String propertyName) {
        return get(propertyName, ILocaleString.class);
    }

    public ILocaleString getLocaleString(int index) {
        return get(index, ILocaleString.class);
    }

    public ILocaleString getLocaleString(IDataEntityProperty dp) {
        return get(dp, ILocaleString.class);
    }

    @KSMethod
    public int getInt(String propertyName) {
        return get(propertyName, Integer.class);
    }

    public int getInt(int index) {
        return get(index, Integer.class);
    }

    public int getInt(IDataEntityProperty dp) {
        return get(dp, Integer.class);
    }

    @KSMethod
    public long getLong(String propertyName) {
        return get(propertyName, Long.class);
    }

    public long getLong(int index) {
        return get(index, Long.class);
    }

    public long getLong(IDataEntityProperty dp) {
        return get(dp, Long.class);
    }

    @KSMethod
    public boolean getBoolean(String propertyName) {
        return get(propertyName, Boolean.class);
    }

    public boolean getBoolean(int index) {
        return get(index, Boolean.class);
    }

    public boolean getBoolean(IDataEntityProperty dp) {
        return get(dp, Boolean.class);
    }

    @KSMethod
    public BigDecimal getBigDecimal(String propertyName) {
        return get(propertyName, BigDecimal.class);
    }

    @KSMethod
    public BigDecimal getBigDecimal(String propertyName, boolean enableNull) {
        // 重写getBigDecimal，在判断的属性enableNull的情况下，若其属性值为null，获取返回值也为null;其余情况与原始的getBigDecimal(String propertyName)方法功能一致
        if (enableNull && null == (containsProperty(propertyName)
            ? dt.getProperties().get(propertyName).getValueFast(this) : get(propertyName))) {
            return null;
        }
        return get(propertyName, BigDecimal.class);
    }

    public BigDecimal getBigDecimal(int index) {
        return get(index, BigDecimal.class);
    }

    public BigDecimal getBigDecimal(IDataEntityProperty dp) {
        return get(dp, BigDecimal.class);
    }

    @KSMethod
    public Date getDate(String propertyName) {
        return get(propertyName, Date.class);
    }

    public Date getDate(int index) {
        return get(index, Date.class);
    }

    public Date getDate(IDataEntityProperty dp) {
        return get(dp, Date.class);
    }

    @KSMethod
    public DynamicObject getDynamicObject(String propertyName) {
        return get(propertyName, DynamicObject.class);
    }

    public DynamicObject getDynamicObject(int index) {
        return get(index, DynamicObject.class);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty dp) {
        return get(dp, DynamicObject.class);
    }

    @KSMethod
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return get(propertyName, DynamicObjectCollection.class);
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return get(index, DynamicObjectCollection.class);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty dp) {
        return get(dp, DynamicObjectCollection.class);
    }

    /**
     * Splits at the last dot. "entry[0].qty" gives the parent path "entry[0]" and the name "qty".
     * The parent is resolved with getPropertyPathValue; if it is null, the method throws instead
     * of creating it.
     */
    private void setPropertyPathValue(String propertyPath, Object value) {
        int dot = propertyPath.lastIndexOf('.');
        String path = propertyPath.substring(0, dot);
        Object obj = getPropertyPathValue(path);
        if (obj == null) {
            throw new IllegalArgumentException("Porperty " + path + " is empty.");
        } else {
            String propertyName = propertyPath.substring(dot + 1);
            if (obj instanceof DynamicObject) {
                ((DynamicObject)obj).set(propertyName, value);
            } else if (obj instanceof Map) {
                ((Map<String, Object>)obj).put(propertyName, value);
            } else {
                // For an object that is neither a DynamicObject nor a Map, the first public
                // one-argument method whose lowercase name equals the name or "set" plus the name
                // is used. For "Price", that is "price" or "setprice". Public fields are tried
                // next, by case-insensitive name. A failed invocation is wrapped in
                // IllegalArgumentException, and no match also throws.
                String lowerName = propertyName.toLowerCase();
                String setName = "set" + lowerName;
                try {
                    for (Method m : obj.getClass().getMethods()) {
                        if (m.getParameterCount() == 1) {
                            String name = m.getName().toLowerCase(Locale.ENGLISH);
                            if (name.equals(lowerName) || name.equals(setName)) {
                                m.setAccessible(true);
                                m.invoke(obj, value);
                                return;
                            }
                        }
                    }
                    for (Field field : obj.getClass().getFields()) {
                        if (field.getName().toLowerCase(Locale.ENGLISH).equals(lowerName)) {
                            field.setAccessible(true);
                            field.set(obj, value);
                            return;
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException(obj.getClass() + " set property failed: " + propertyName, e);
                }
                throw new IllegalArgumentException("Porperty " + path + " not found.");
            }
        }
    }

    /**
     * Each dot-separated segment is resolved against the previous result. A null anywhere in the
     * chain makes every later segment return null, so "a.b.c" with a null "a" yields null rather
     * than an exception.
     */
    private Object getPropertyPathValue(String propertyPath) {
        String[] segs = propertyPath.split("\\.");
        Object obj = this;
        for (String seg : segs) {
            obj = getPropertyValue(obj, seg);
        }
        return obj;
    }

    private Object getPropertyValue(Object obj, String propertyName) {
        if (obj == null) {
            return null;
        }
        // Bracket parsing works like this: for "entry[2]", start is 5, end is 7 and indexText is
        // "2", so index is 2. A missing ']' or non-digit text such as "-1" or "x" leaves index at
        // -1 and throws.
        int index = -1;
        int start = propertyName.indexOf("[");
        if (start != -1) {
            int end = propertyName.indexOf("]");
            if (start != -1 && end > start) {
                String indexText = propertyName.substring(start + 1, end);
                if (indexText.matches("\\d+")) {
                    index = Integer.parseInt(indexText);
                }
            }
            if (index == -1) {
                throw new IllegalArgumentException("Porperty incorrect: " + propertyName);
            }
        }
        if (index == -1) {
            if (obj instanceof DynamicObject) {
                return ((DynamicObject)obj).get(propertyName);
            } else if (obj instanceof Map) {
                return ((Map<String, Object>)obj).get(propertyName);
            } else {
                // Looks for a zero-argument public method named name, "get" plus name or "is" plus
                // name, ignoring case, and takes the first match in getMethods order. Public
                // fields are tried next. If nothing matches, the result is null, not an exception.
                String lowerName = propertyName.toLowerCase();
                String getName = "get" + lowerName;
                String isName = "is" + lowerName;
                try {
                    for (Method m : obj.getClass().getMethods()) {
                        if (m.getParameterCount() == 0) {
                            String name = m.getName().toLowerCase(Locale.ENGLISH);
                            if (name.equals(lowerName) || name.equals(getName) || name.equals(isName)) {
                                m.setAccessible(true);
                                return m.invoke(obj);
                            }
                        }
                    }
                    for (Field field : obj.getClass().getFields()) {
                        if (field.getName().toLowerCase(Locale.ENGLISH).equals(lowerName)) {
                            field.setAccessible(true);
                            return field.get(obj);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException(obj.getClass() + " get property failed: " + propertyName, e);
                }
                return null;
            }
        } else {
            // The part before '[' is resolved first, then the list element is taken. An index past
            // the list end throws IndexOutOfBoundsException from List.get, and a non-list value
            // throws IllegalArgumentException.
            obj = getPropertyValue(obj, propertyName.substring(0, start));
            if (obj != null) {
                if (obj instanceof List) {
                    return ((List<Object>)obj).get(index);
                } else {
                    throw new IllegalArgumentException(obj.getClass() + " property is not a list: " + propertyName);
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        // The type's text is followed directly by the storage's text, which for ArrayStorage is
        // its slot list.
        return this.dt.toString() + this.dataStorage.toString();
    }

    public boolean isQueryObj() {
        // True only when the boolean constructor was called with true; every other constructor
        // leaves it false.
        return isQueryObj;
    }
}
