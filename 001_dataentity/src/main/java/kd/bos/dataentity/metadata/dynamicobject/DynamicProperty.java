/*
 * Describes one named, typed slot of a dynamic entity type, and reads, writes and resets that
 * slot's value in a DynamicObject's data storage. The Object-taking accessors first cast the
 * argument to DynamicObject. The non-Fast variants then use findTrueProperty to pick the
 * same-named descriptor on the entity's own type, while the Fast variants use this descriptor as
 * is. Every write passes through setValuePrivate, which rejects read-only properties, converts
 * mismatched values to the declared type, stores null in place of the default, and then lets
 * onPropertyChanged decide whether to raise a change event. Metadata edits are guarded through the
 * parent type, but only while this instance is listed in that parent's properties.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

@SdkPublic
@KSObject
public class DynamicProperty extends DynamicMetadata
    implements IDataEntityProperty, Serializable, Cloneable {

  private static final long serialVersionUID = 3957866699136368994L;
  private static final String STRING = "??????";
  private static final String BOS_DATAENTITY = "bos-dataentity";
  private static final Log logger = LogFactory.getLog(DynamicProperty.class);
  protected String _name;
  private String _alias = "";
  private LocaleString displayName;
  protected Class<?> _propertyType;
  /**
   * Owning entity type, assigned by the collection's add; used for the modifiability checks and
   * for the dotted name in error messages.
   */
  IDataEntityType _parent;
  // 属性默认值
  protected Object _defaultValue;
  /**
   * Cached result of InnerHasDefaultValue, recomputed by the constructor and by setDefaultValue.
   */
  protected boolean _hasDefaultValue;
  // 是否是只读
  protected boolean _isReadonly;
  @Deprecated
  protected Integer _cachedHashcode;
  /**
   * Stays -1 until the collection's add sets it to the property's index.
   */
  protected int _ordinal = -1;

  public DynamicProperty() {
  }

  /**
   * Rejects an empty name and a null type; the default flag is computed last because it reads both
   * _defaultValue and _propertyType.
   */
  protected DynamicProperty(String name, Class<?> propertyType, Object defaultValue,
      boolean isReadonly) {
    if (!IsValidIdentifier(name)) {
      throw new ORMArgInvalidException(STRING,
          String.format(ResManager.loadKDString("name:%s不符合规范。", "DynamicProperty_0",
              BOS_DATAENTITY), name));
    }

    if (propertyType == null) {
      throw new ORMArgInvalidException(STRING,
          String.format(ResManager
              .loadKDString("propertyType不能为空", "DynamicProperty_1", BOS_DATAENTITY)));
    }

    this._name = name;
    this._propertyType = propertyType;
    this._defaultValue = defaultValue;
    this._isReadonly = isReadonly;
    _hasDefaultValue = InnerHasDefaultValue();
  }

  /**
   * Treats null, and a zero whose class matches the declared type, as no default. For example, an
   * Integer type with default 0 gives false, but with default 0L gives true because
   * Integer.equals(0L) is false. BigDecimal uses equals, so a default of 0.00 (scale 2) does not
   * match new BigDecimal(0) and counts as present.
   */
  private boolean InnerHasDefaultValue() {
    if (_defaultValue == null) {
      return false;
    }

    if (_propertyType == Integer.class) {
      if (_defaultValue.equals(0)) {
        return false;
      }
    } else if (_propertyType == Long.class) {
      if (_defaultValue.equals(0L)) {
        return false;
      }
    } else if (_propertyType == BigDecimal.class) {
      if (_defaultValue.equals(new BigDecimal(0))) {
        return false;
      }
    }

    return _defaultValue != null;
  }

  private static boolean IsValidIdentifier(String name) {
    if (StringUtils.isEmpty(name)) {
      return false;
    }

    return true;
  }

  @KSMethod
  @SimplePropertyAttribute
  public String getName() {
    return _name;
  }

  public void setName(String name) {
    this._name = name;
  }

  @KSMethod
  public boolean getReadOnly() {
    return _isReadonly;
  }

  @KSMethod
  @SimplePropertyAttribute
  @DefaultValueAttribute("")
  public String getAlias() {
    return _alias;
  }

  public void setAlias(String alias) {
    this._alias = alias;
  }

  @KSMethod
  @SimplePropertyAttribute
  public LocaleString getDisplayName() {
    return displayName;
  }

  public void setDisplayName(LocaleString name) {
    this.displayName = name;
  }

  public Class<?> getPropertyType() {
    return _propertyType;
  }

  public final Object getDefaultValue() {
    return _defaultValue;
  }

  public void setDefaultValue(Object value) {
    this._defaultValue = value;

    this._hasDefaultValue = InnerHasDefaultValue();
  }

  public final boolean hasDefaultValue() {
    return _hasDefaultValue;
  }

  public final boolean getIsReadOnly() {
    return _isReadonly;
  }

  /**
   * 属性在所属实体类型属性列表中的索引（下标）
   */
  @KSMethod
  public final int getOrdinal() {
    return _ordinal;
  }

  /**
   * While the owning type is unmodifiable, a change is only logged at info level; the new ordinal
   * is still stored.
   */
  public final void setOrdinal(int value) {
    if (isUnmodifiable()
        && this._ordinal != value) {
      logger.info(getClass().getSimpleName() + " Ordinal is changed. old Ordinal :" + _ordinal
          + " new Ordinal:" + value);
    }

    this._ordinal = value;
  }

  /**
   * Returns this descriptor when its parent is the entity's type (identity), otherwise the
   * same-named property of that type. If the name is absent, it throws with the type name and a
   * space-separated list of all its property names.
   */
  public final DynamicProperty findTrueProperty(DynamicObject dataEntity) {
    if (dataEntity == null) {
      throw new ORMArgInvalidException(STRING, String.format(
          ResManager.loadKDString("寻找实体上%s对应的属性描述符失败，实体不能为空！", "DynamicProperty_2",
              BOS_DATAENTITY), getName()));
    }

    DynamicObjectType dt = dataEntity.getDynamicObjectType();
    if (this.getParent() == dt) {
      return this;
    }
    DataEntityPropertyCollection properties = dt.getProperties();

    DynamicProperty find = (DynamicProperty) properties.get(getName());
    if (find != null) {
      return find;
    }

    StringBuilder sb = new StringBuilder();
    for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
      sb.append(p.getName()).append(" ");
    }
    throw new ORMArgInvalidException(STRING, String.format(
        ResManager.loadKDString("寻找实体上%s对应的属性描述符失败，实体不存在此属性！",
            "DynamicProperty_3", SubSystemType.BOS), getName())
        + String.format("[EntityType：%1$s Propeyties:%2$s]",
            dataEntity.getDynamicObjectType()
                .getName(),
            sb.toString()));
  }

  /**
   * Reads storage with this descriptor directly; a stored null yields the default, which pairs
   * with setValuePrivate storing null for default values.
   */
  public Object getDTValueFast(DynamicObject dataEntity) {
    Object localValue = dataEntity.getDataStorage().getLocalValue(this);
    if (localValue == null) {
      return getDefaultValue();
    }

    return localValue;
  }

  /**
   * 获取属性的值
   *
   * @param dataEntity
   *          实体对象
   * @return 属性值
   */
  @SuppressWarnings("unchecked")
  public final <T> T getDTValue(DynamicObject dataEntity) {
    DynamicProperty find = this.findTrueProperty(dataEntity);
    return (T) find.getDTValueFast(dataEntity);
  }

  /**
   * 获取属性的值
   *
   * @param dataEntity
   *          实体对象
   * @return 属性值
   */
  @KSMethod
  public Object getValue(Object dataEntity) {
    // convertToDynamicObject throws for a null argument or one that is not a DynamicObject.
    DynamicObject obj = this.convertToDynamicObject(dataEntity);
    return getDTValue(obj);
  }

  /**
   * 快速获取属性的值
   *
   * @param dataEntity
   *          实体对象
   * @return 属性值
   */
  @KSMethod
  public Object getValueFast(Object dataEntity) {
    DynamicObject obj = this.convertToDynamicObject(dataEntity);
    return getDTValueFast(obj);
  }

  /**
   * 设置属性的值
   *
   * @param dataEntity
   *          实体对象
   * @param newValue
   *          属性新值
   */
  @KSMethod
  public final void setDTValue(DynamicObject dataEntity, Object newValue) {
    DynamicProperty find = this.findTrueProperty(dataEntity);
    find.setValuePrivate(dataEntity, newValue);
  }

  /**
   * 快速设值
   */
  @KSMethod
  public void setDTValueFast(DynamicObject dataEntity, Object newValue) {
    // Unlike setDTValue, this skips the lookup of the same-named property on the entity's type.
    setValuePrivate(dataEntity, newValue);
  }

  /**
   * 重置实体属性的值为默认值
   *
   * @param dataEntity
   *          实体对象
   */
  public final void resetDTValue(DynamicObject dataEntity) {
    DynamicProperty find = this.findTrueProperty(dataEntity);
    find.resetValuePrivate(dataEntity);
  }

  /**
   * The default is written through setValuePrivate, whose equals-default rule stores null, so a
   * later read falls back to getDefaultValue.
   */
  private void resetValuePrivate(DynamicObject dataEntity) {
    if (_isReadonly) {
      throw new OrmException("DynamicProperty.ResetValuePrivate", "ReadOnlyException");
    }

    Object newValue = this._defaultValue;
    this.setValuePrivate(dataEntity, newValue);
  }

  @SdkInternal
  protected void setValuePrivate(DynamicObject dataEntity, Object newValue) {
    if (this._isReadonly) {
      throw new OrmException("DynamicProperty.SetValuePrivate", "ReadOnlyException");
    }
    Object oldValue = null;
    // The old value is read only outside initialization; during initialization it stays null and
    // the write always proceeds.
    if (!dataEntity.isInitializing()) {
      oldValue = dataEntity.getDataStorage().getLocalValue(this);
    }

    // The write is skipped only when a non-null stored value equals the new one. An empty slot
    // always proceeds, even when the new value is the default.
    if (dataEntity.isInitializing()
        || oldValue == null
        || !isValueEquals(newValue, oldValue)) {
      if (newValue != null) {
        Class<?> newValueType = newValue.getClass();
        Class<?> pType = this.getPropertyType();
        // Conversion runs only when the value's class is neither the declared class nor a subtype;
        // Long, Boolean and Integer also pass unconverted into their primitive types.
        if (isTypeNotEquals(newValueType, pType)) {
          // A blank value on a mismatched type becomes null for Date and BigDecimal zero for BigDecimal.
          // Any other target type keeps the blank value unconverted.
          if (StringUtils.isBlank(newValue)) {
            if (pType.equals(Date.class)) {
              newValue = null;
            } else if (pType.equals(BigDecimal.class)) {
              newValue = BigDecimal.ZERO;
            }
          } // 转换为Date时，若传入值为Integer，则按照Long with 毫秒数处理。
          else if (pType.equals(Date.class) && newValueType.equals(Integer.class)) {
            // The Integer is widened through its decimal text, e.g. 1000 becomes 1000L, then
            // converted as milliseconds.
            long longTime = Long
                .parseLong(String.valueOf(((Integer) newValue).intValue()));
            newValue = ConvertUtils.convert(longTime, pType);
          } // dyp对应的json对象取出值为String时候
          else if (pType.equals(Date.class) && newValueType.equals(String.class)) {
            // isNumeric accepts only ASCII digits, so "-5" skips this branch and goes to the
            // pattern parse.
            if (isNumeric(newValue.toString())) {// 如果是数字字符转成long
              long longTime = Long.parseLong(newValue.toString());
              newValue = ConvertUtils.convert(longTime, pType);
            } else {
              // The pattern is the layout of Date.toString(), parsed with English day and month
              // names; a failure becomes a KDException naming the property and value.
              DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
              try {
                newValue = df.parse(newValue.toString());
              } catch (ParseException e) {
                throw new KDException(BosErrorCode.bOS,
                    new Object[] {
                        String.format("setvalue fail,name: %s ,value: %s, errmsg:", getName(),
                            newValue) + e.getMessage() });
              }
            }
          } else {
            // Every other mismatch, such as a String into Long, is left to ConvertUtils for the
            // declared type.
            newValue = ConvertUtils.convert(newValue, pType);
          }
        }
      }

      // A blank-to-Date value arrives here as null and clears the slot. A value equal to the
      // default is also stored as null and restored on read.
      if (newValue == null
          || (newValue.equals(this.getDefaultValue()))) {
        dataEntity.getDataStorage().setLocalValue(this, null);
      } else {
        dataEntity.getDataStorage().setLocalValue(this, newValue);
      }

      // Receives the converted new value and the raw stored old value, which is null when unset or
      // during initialization.
      this.onPropertyChanged(dataEntity, newValue, oldValue);
    }
  }

  /**
   * 判断字符串是否由数字构成
   */
  private boolean isNumeric(String str) {
    // Empty or whitespace-only text gives false; the regex then allows only digits, so "12a" and
    // "+1" fail.
    if (str == null || "".equals(str.trim()))
      return false;
    return str.matches("^[0-9]*$");
  }

  /**
   * While the entity is resetting dirty flags, every write counts as a change. Otherwise both
   * sides fall back to the default when null, so writing the default into an empty slot raises no
   * event. Nothing is raised during initialization.
   */
  protected void onPropertyChanged(DynamicObject dataEntity, Object newValue, Object oldValue) {
    boolean isChange = false;
    if (dataEntity.isResetDirtyFlag()) {
      isChange = dataEntity.isResetDirtyFlag();// 改变脏标记为系统的操作,那么其他逻辑不调整,只重置脏标记
    } else {
      Object v1 = oldValue == null ? this.getDefaultValue() : oldValue;
      Object v2 = newValue == null ? this.getDefaultValue() : newValue;
      isChange = !dataEntity.isInitializing()
          && !isValueEquals(v1, v2);
    }
    if (isChange) {
      DataEntityPropertyChangedEventArgs e = new DataEntityPropertyChangedEventArgs(this,
          dataEntity, oldValue, newValue);
      dataEntity.OnPropertyChanged(e);
    }

  }

  /**
   * Returns false for the boxed-to-primitive pairs, for a null declared type, and for an exact or
   * subtype match. For example, an Integer into Number needs no conversion, but an Integer into
   * Long does.
   */
  private boolean isTypeNotEquals(Class<?> newValueType, Class<?> pType) {
    if (newValueType.equals(Long.class) && pType.equals(long.class)) {
      return false;
    } else if (newValueType.equals(Boolean.class) && pType.equals(boolean.class)) {
      return false;
    } else if (newValueType.equals(Integer.class) && pType.equals(int.class)) {
      return false;
    } else if (pType == null) {
      return false;
    } else {
      return !(newValueType == pType || pType.isAssignableFrom(newValueType));
    }
  }

  @KSMethod
  public void setValue(Object dataEntity, Object value) {
    DynamicObject obj = this.convertToDynamicObject(dataEntity);
    setDTValue(obj, value);
  }

  @KSMethod
  public void setValueFast(Object dataEntity, Object value) {
    DynamicObject obj = this.convertToDynamicObject(dataEntity);
    setDTValueFast(obj, value);
  }

  /**
   * The message names the dotted parent path and this property's name.
   */
  private DynamicObject convertToDynamicObject(Object dataEntity) {
    if (dataEntity == null) {
      throw new ORMArgInvalidException(STRING,
          MessageFormat.format(ResManager.loadKDString(
              "给字段【%1$s.%2$s】取值或赋值失败：传入的父实体值为空。", "DynamicProperty_6",
              BOS_DATAENTITY), this.buildFullParentName(), this.getName()));
    } else if (!(dataEntity instanceof DynamicObject)) {
      throw new ORMArgInvalidException(STRING,
          MessageFormat.format(
              ResManager.loadKDString(
                  "给字段【%1$s.%2$s】取值或赋值失败：传入的父实体值【%3$s】不是DynamicObject类型。",
                  "DynamicProperty_7",
                  BOS_DATAENTITY),
              this.buildFullParentName(), this.getName(), dataEntity.toString()));
    }
    return (DynamicObject) dataEntity;
  }

  /**
   * Walks parent links upward collecting names innermost first, then joins them in reverse. For
   * example, parents entry then bill give "bill.entry"; no parent gives "", and one parent gives
   * its name.
   */
  private String buildFullParentName() {
    List<String> parentNames = new ArrayList<>(1);
    for (IDataEntityType parent = this.getParent(); parent != null; parent = parent.getParent()) {
      parentNames.add(parent.getName());
    }
    if (parentNames.isEmpty()) {
      return "";
    }
    if (parentNames.size() == 1) {
      return parentNames.get(0);
    }
    StringBuilder sb = new StringBuilder();
    for (int i = parentNames.size(); i > 0; --i) {
      sb.append(parentNames.get(i - 1));
      if (i > 1) {
        sb.append(".");
      }
    }
    return sb.toString();
  }

  @Override
  public Object clone()
      throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  protected boolean isEquals(Object obj) {
    // Adds the name, the identical type class and the ordinal to the base comparison.
    DynamicProperty other = (DynamicProperty) obj;
    return super.isEquals(obj)
        && StringUtils.equals(other._name, this._name)
        && (other._propertyType == this._propertyType)
        && (other._ordinal == this._ordinal);
  }

  /**
   * Null equals only null; otherwise v1.equals decides, so BigDecimal 1.0 and 1.00 are unequal and
   * cause a write.
   */
  protected boolean isValueEquals(Object v1, Object v2) {
    if (v1 == null
        && v2 == null) {
      return true;
    }
    if (v1 == null) {
      return false;
    }
    return v1.equals(v2);
  }

  @Override
  public int createHashCode() {
    // Uses the name, type and ordinal, so descriptors equal under isEquals get the same hash.
    return _name.hashCode() ^ (getPropertyType().hashCode()) ^ _ordinal;
  }

  public IDataEntityType getParent() {
    return _parent;
  }

  // 为DynamicPropertyCollection服务
  void setParent(IDataEntityType parent) {
    // A change on an unmodifiable type is only logged at debug level and then applied.
    if (isUnmodifiable()
        && _parent != parent) {
      logger.debug(getClass().getSimpleName() + " parent is changed. old parent :" + _parent.getName() + " new parent:" + (parent == null ? "" : parent.getName()));
    }

    this._parent = parent;
  }

  @Override
  public String toString() {
    return this._name;
  }

  @Override
  public boolean isEmpty(Object dataEntity) {
    // Always throws; this descriptor offers no emptiness test.
    throw new OrmException("####", "not support!!!");
  }

  /**
   * 克隆之后的行为
   */
  protected void afterClone() {

  }

  /**
   * Defers to the parent only when this exact instance is in the parent's list; a detached or
   * copied descriptor reports modifiable.
   */
  private boolean isUnmodifiable() {
    if (containsProperties()) {
      return _parent.isUnmodifiable();
    }

    return false;
  }

  /**
   * Follows the same membership rule as isUnmodifiable before delegating to the parent's check.
   */
  protected void checkUnmodifiable() {
    if (containsProperties()) {
      _parent.checkUnmodifiable();
    }
  }

  /**
   * Scans the parent's list linearly by identity, not by name or equals.
   */
  private boolean containsProperties() {
    if (_parent == null
        || _parent.getProperties() == null) {
      return false;
    }

    for (IDataEntityProperty property : _parent.getProperties()) {
      if (property == this) {
        return true;
      }
    }

    return false;
  }

  /**
   * A ConcurrentHashMap, so putting a null key or value throws NullPointerException.
   */
  private Map<String, Object> customProperties = new ConcurrentHashMap<>();

  public Object getCustomProperty(String key) {
    return customProperties.get(key);
  }

  /**
   * Returns the map's live key view, so later puts show up in it.
   */
  public Set<String> getCustomPropertyKeys() {
    return customProperties.keySet();
  }

  /**
   * The guard applies only while this instance is listed in its parent's properties.
   */
  public void setCustomProperty(String key, Object value) {
    this.checkUnmodifiable();
    this.customProperties.put(key, value);
  }


}
