/*
 * Describes a dynamic entity type: a named, ordered collection of dynamic properties that creates
 * DynamicObject instances bound to itself. Properties are added through the register methods and
 * looked up by name. Values derived from them are computed on first request and then cached in
 * fields: the primary key, the audit properties, the JSON-serialized properties and the estimated
 * row length. Properties added after those calls are not reflected until the caches are cleared.
 * Per-instance queries such as dirtiness, primary key snapshots and loaded-from-database flags are
 * delegated to the DynamicObject's data entity state. Cloning and extraction build new types whose
 * copied properties belong to the new type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.CustomRouteMap;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.ICreateTimeProperty;
import kd.bos.dataentity.metadata.ICreatedByProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

@KSObject
@SdkPublic
public class DynamicObjectType extends DynamicMetadata implements IDataEntityType, Serializable, Cloneable {
    /**
     * Used as both the name and the default column basis of the locale id property that
     * getOrCreateLocaleType adds to the locale item type.
     */
    public static final String LOCALEID = "localeid";
    private static final long serialVersionUID = 6866356868144388975L;
    /**
     * Name under which getOrCreateLocaleType registers the multilingual collection property, and
     * under which getLocaleProperty and later getOrCreateLocaleType calls look it up.
     */
    public static final String LocalePropertyName = "multilanguagetext";
    /**
     * Passed as the first argument of every ORMArgInvalidException thrown in this class.
     */
    private static final String STRING = "??????";
    private static final String BOS_DATAENTITY = "bos-dataentity";

    /**
     * DataEntityReferenceSchema元数据对象
     */
    private transient Object dataEntityReferenceSchema;

    /**
     * The name goes through setName, so a null or empty name throws before the empty property
     * collection is created.
     */
    public DynamicObjectType(String name) {
        this.setName(name);
        _properties = new DynamicPropertyCollection(new ArrayList<IDataEntityProperty>(), this);
    }

    @SimplePropertyAttribute
    @Override
    @KSMethod
    public String getName() {
        return _name;
    }

    /**
     * 获取数据库链接参数，如有自定义路由映射则优先使用
     */
    @SimplePropertyAttribute
    @Override
    @KSMethod
    public final String getDBRouteKey() {
        // A route key found in the custom route mapping for this type's name takes precedence. The
        // stored dbRouteKey, which defaults to "", is used only when that lookup yields null.
        String result = CustomRouteMap.getDBRouteKey(this._name);
        return result == null ? dbRouteKey : result;
    }

    /**
     * 设置数据库链接参数
     *
     * @param val 数据库链接参数
     */
    public void setDBRouteKey(String val) {
        this.dbRouteKey = val;
    }

    /**
     * 数据库链接参数
     */
    private String dbRouteKey = "";

    private LocaleString displayName;

    /**
     * 获取实体元数据的名称
     *
     * @return 名称
     */
    @SimplePropertyAttribute
    @Override
    @KSMethod
    public LocaleString getDisplayName() {
        return this.displayName;
    }

    /**
     * 设置动态对象显示名称
     *
     * @param name 显示名称
     */
    public void setDisplayName(LocaleString name) {
        this.displayName = name;
    }

    @Override
    protected boolean isEquals(Object obj) {
        // Extends the base equality with the extend name. The cast is reached only when the base
        // comparison already returned true, because && short-circuits.
        return super.isEquals(obj) && StringUtils.equals(_extendName, ((DynamicObjectType) obj)._extendName);
    }

    @Override
    public int createHashCode() {
        // XORs the extend name's hash (0 when null) into the base hash, keeping hashing consistent
        // with isEquals, which also compares _extendName.
        return super.createHashCode() ^ (_extendName == null ? 0 : _extendName.hashCode());
    }

    public void setName(String value) {

        // A rejected name throws and leaves the current _name unchanged.
        if (!IsValidIdentifier(value)) {
            throw new ORMArgInvalidException(STRING, String.format(
                    ResManager.loadKDString("设置动态实体类型%s的名称失败,名称不规范", "DynamicObjectType_0", "bos-dataentity"),
                    value));
        } else {
            this._name = value;
        }
    }

    /**
     * 动态实体名称保存变量
     */
    private String _name;

    /**
     * 获取扩展名称，若为空则返回名称
     *
     * @return 名字
     */
    @Override
    @SimplePropertyAttribute
    public final String getExtendName() {
        // Falls back to the base name when the extend name is blank by StringUtils.isBlank;
        // toString relies on this too.
        if (StringUtils.isBlank(_extendName))
            return _name;
        return _extendName;
    }

    /**
     * 扩展名称保存变量
     */
    private String _extendName;

    @SdkInternal
    public final void setExtendName(String value) {
        _extendName = value;
    }

    /**
     * 获取缓存类型
     *
     * @return 缓存类型
     */
    @Override
    @SdkInternal
    public final DataEntityCacheType getCacheType() {
        return this._cacheType;
    }

    /**
     * 设置缓存类型
     *
     * @param value 缓存类型
     */
    @SdkInternal
    public final void setCacheType(DataEntityCacheType value) {
        _cacheType = value;
    }

    @SimplePropertyAttribute
    public final int getCacheTypeId() {
        // Exposes the cache type as an integer, the same form setCacheTypeId converts back through
        // DataEntityCacheType.forValue.
        return _cacheType.getValue();
    }

    @SdkInternal
    public final void setCacheTypeId(int value) {

        _cacheType = DataEntityCacheType.forValue(value);
    }

    /**
     * 缓存类型变量
     */
    private DataEntityCacheType _cacheType = DataEntityCacheType.Share;
    /**
     * 数据库表名称变量
     */
    private String _tableName;

    /**
     * 获取映射到数据库表名
     *
     * @return 数据库表名
     */
    @SimplePropertyAttribute
    @Override
    public String getAlias() {
        return _tableName;
    }

    /**
     * 设置映射数据库表名
     *
     * @param value 数据库表名
     */
    @Override
    public void setAlias(String value) {
        this._tableName = value;
    }

    /**
     * 判断名称是否合法，仅要求名称非空
     *
     * @param name 需要判定的名字
     * @return 判定结果
     */
    private static boolean IsValidIdentifier(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        return true;
    }

    private Class<?> _clrType;

    /**
     * Returns DynamicObject.class while _clrType is null. In this class the field is written only
     * by Extract, which copies it from the source type.
     */
    public final Class<?> getClrType() {
        if (_clrType == null) {
            return DynamicObject.class;
        }
        return _clrType;
    }

    public final DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue,
                                                  boolean isReadonly) {
        // A null property type is rejected with a message naming this entity and the property.
        if (propertyType == null) {
            throw new ORMArgInvalidException(STRING,
                    String.format(ResManager.loadKDString("对实体类型%1$s注册简单属性%2$s失败,属性类型propertyType不能为空！",
                            "DynamicObjectType_1", "bos-dataentity"), this.getName(), name));
        }
        //处理基础类型默认值问题
        if (propertyType.isPrimitive() && defaultValue == null) {
            // A primitive type must not end up with a null default. Boolean gets false; other
            // primitives get 0 converted by ConvertUtils, for example int.class gives 0 and
            // long.class gives 0L.
            if (propertyType == boolean.class) {
                defaultValue = false;
            } else {
                defaultValue = ConvertUtils.convert(0, propertyType);
            }
        }
        DynamicProperty property = new DynamicProperty(name, propertyType, defaultValue, isReadonly);
        addProperty(property);
        return property;
    }

    /**
     * Adds directly to the collection without clearing any cached values (primary key, JSON
     * properties, audit properties, estimated length). Register properties before those getters
     * are first called.
     */
    public void addProperty(DynamicProperty property) {
        _properties.add(property);
    }

    public final DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        this.addProperty(property);
        return property;
    }

    /**
     * 获取多语言文本属性
     *
     * @return 多语言文本属性
     */
    public DynamicCollectionProperty getLocaleProperty() {
        // Returns null when no property has this name. If a property of another kind holds the
        // name, the cast throws ClassCastException.
        return (DynamicCollectionProperty) this.getProperty(LocalePropertyName);
    }

    /**
     * 获取或者创建多语言文本类型，若实体有多语言文本则返回，没有则创建并返回。 创建步骤： | 创建动态实体类型，并设置数据库表名为实体表名+"_L"； |
     * 给该类型加上两个简单属性pkid（主键）和localeid； | 创建多语言文本属性并加入当前实体。
     *
     * @return 多语言文本类型
     */
    @SdkInternal
    public DynamicObjectType getOrCreateLocaleType() {
        // Idempotent: once the locale collection property exists, its item type is returned, so
        // repeated calls share one locale type.
        DynamicCollectionProperty cp =
                (DynamicCollectionProperty) this.getProperty(LocalePropertyName);
        if (cp != null) {
            return (DynamicObjectType) cp.getItemType();
        }
        // The child table name is the entity alias plus "_L"; for example, alias T_ORDER gives
        // T_ORDER_L.
        String tableName = this.getAlias() + "_L";

        DynamicObjectType localeDt = new DynamicObjectType("locale");
        localeDt.setAlias(tableName);

        String pkName = "pkid";
        // The property comes from an overridable factory method. Its name, primary-key flag and
        // alias are then set here, overriding whatever the factory gave.
        DynamicSimpleProperty prop = createLocaleTypePkProperty();
        prop.setName(pkName);
        prop.setPrimaryKey(true);
        prop.setAlias("F" + pkName);
        localeDt.registerSimpleProperty(prop);

        prop = createLocaleTypeLocaleProperty();
        prop.setName(LOCALEID);
        prop.setAlias("FLocaleId");
        localeDt.registerSimpleProperty(prop);

        // Registering the collection under LocalePropertyName makes the lookup at the top of this
        // method find it on later calls.
        cp = new DynamicLocaleProperty(LocalePropertyName, localeDt);
        this.addProperty(cp);
        return localeDt;
    }

    protected DynamicSimpleProperty createLocaleTypePkProperty() {
        // The default locale key property is a String with no default value.
        return new DynamicSimpleProperty("pkid", String.class, null);
    }

    protected DynamicSimpleProperty createLocaleTypeLocaleProperty() {
        // The default locale id property is a String that defaults to "zh_CN".
        return new DynamicSimpleProperty(LOCALEID, String.class, "zh_CN");
    }

    /**
     * 注册动态复杂属性
     *
     * @param property 动态复杂属性
     * @return 注册的动态复杂属性
     */
    public final DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        // A complex property without a complex type is rejected before it is added.
        if (property.getComplexType() == null) {
            throw new ORMArgInvalidException(STRING,
                    String.format(ResManager.loadKDString("对实体类型%1$s注册复杂属性%2$s失败,属性类型dataEntityType不能为空！",
                            "DynamicObjectType_2", "bos-dataentity"), this.getName(), property.getName()));
        }
        addProperty(property);
        return property;
    }

    /**
     * 注册动态单据体属性
     *
     * @param property 动态单据体属性
     * @return 注册的单据体属性
     */
    public final DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        // A collection property without an item type is rejected before it is added.
        if (property.getDynamicCollectionItemPropertyType() == null) {
            throw new ORMArgInvalidException(STRING,
                    String.format(ResManager.loadKDString("对实体类型%1$s注册复杂属性%2$s失败,属性类型itemDataEntityType不能为空！",
                            "DynamicObjectType_3", "bos-dataentity"), this.getName(), property.getName()));
        }
        addProperty(property);
        return property;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) this._properties.get(propertyName);
    }

    /**
     * 只读属性集合
     */
    @Override
    @CollectionPropertyAttribute(collectionItemPropertyType = DynamicProperty.class)
    @KSMethod
    public DataEntityPropertyCollection getProperties() {
        return _properties;
    }

    /**
     * Replaced as a whole, not mutated, by resetProperties and Extract; the getters that scan
     * properties read whichever collection is current.
     */
    private DynamicPropertyCollection _properties;

    @Override
    public final Object createInstance() {
        // The new DynamicObject is bound to this type; the overload below also passes the
        // query-object flag that isQueryObj later reads.
        return new DynamicObject(this);
    }

    @Override
    public Object createInstance(boolean isQueryObj) {
        return new DynamicObject(this, isQueryObj);
    }

    @Override
    public final ISimpleProperty getPrimaryKey() {
        // Lazily finds the first simple property flagged as primary key and caches it. If none
        // exists the field stays null, and every call scans again.
        if (_primaryKey == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof ISimpleProperty) {
                    ISimpleProperty sp = (ISimpleProperty) prop;
                    if (sp.isPrimaryKey()) {
                        _primaryKey = sp;
                        break;
                    }
                }
            }
        }

        return _primaryKey;
    }

    /**
     * 主键的简单属性变量
     */
    private ISimpleProperty _primaryKey;

    /**
     * 转换字符串
     *
     * @return 字符串
     */
    @Override
    public String toString() {
        // Uses the extend name, which falls back to the plain name.
        return getExtendName();
    }

    /**
     * 获取实体类型标志
     */
    @Override
    public final DataEntityTypeFlag getFlag() {
        return _flag;
    }

    private DataEntityTypeFlag _flag = DataEntityTypeFlag.Class;

    @Override
    public boolean isDirty(Object dataEntity) {

        // ConvertToDynamicObject throws for null or non-DynamicObject arguments; the same guard
        // applies to the other delegating state methods.
        return ConvertToDynamicObject(dataEntity).getDataEntityState().getDataEntityDirty();

    }

    @Override
    public java.util.List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
        return ConvertToDynamicObject(dataEntity).getDataEntityState().GetDirtyProperties();
    }

    @Override
    public List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefualt) {
        return ConvertToDynamicObject(dataEntity).getDataEntityState().GetDirtyProperties(includehasDefualt);
    }

    @Override
    public boolean isEmpty(Object dataEntity) {
        // A null entity counts as empty. Otherwise the result is true only when every property
        // reports empty, so a type with no properties treats any entity as empty.
        if (dataEntity == null) {
            return true;
        }
        for (IDataEntityProperty prop : this.getProperties()) {
            if (!prop.isEmpty(dataEntity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDirty(Object dataEntity, boolean newValue) {
        ConvertToDynamicObject(dataEntity).getDataEntityState().setDirty(newValue);
    }

    @Override
    public PkSnapshotSet getPkSnapshot(Object dataEntity) {
        return ConvertToDynamicObject(dataEntity).getDataEntityState().getPkSnapshotSet();
    }

    @Override
    public boolean isQueryObj(Object dataEntity) {
        // Casts directly instead of going through ConvertToDynamicObject. A wrong type raises
        // ClassCastException, and null raises NullPointerException.
        return ((DynamicObject) dataEntity).isQueryObj();
    }

    @Override
    public void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {
        ConvertToDynamicObject(dataEntity).getDataEntityState().setPkSnapshotSet(pkSnapshotSet);
    }

    @Override
    public void setFromDatabase(Object dataEntity) {

        DynamicObject dynamicObject = ConvertToDynamicObject(dataEntity);

        dynamicObject.getDataEntityState().setFromDatabase(true);

    }

    /**
     * 标记为从库中加载
     *
     * @param dataEntity 数据对象
     * @param clearDirty 是否清除脏标记
     */
    @Override
    public void setFromDatabase(Object dataEntity, boolean clearDirty) {

        DynamicObject dynamicObject = ConvertToDynamicObject(dataEntity);

        // The two-argument form also tells the state whether to clear dirty flags while marking
        // the entity as loaded.
        dynamicObject.getDataEntityState().setFromDatabase(true, clearDirty);

    }

    /**
     * 转换为动态实体
     *
     * @param dataEntity 数据对象
     * @return 结果
     */
    private static DynamicObject ConvertToDynamicObject(Object dataEntity) {
        // The two checks produce different messages; the second one includes
        // dataEntity.toString().
        if (dataEntity == null) {
            throw new ORMArgInvalidException(STRING, ResManager
                    .loadKDString("转换对象为动态实体失败，要转换的对象不能为空！", "DynamicObjectType_4", "bos-dataentity"));
        }
        if (!(dataEntity instanceof DynamicObject)) {
            throw new ORMArgInvalidException(STRING, String.format(ResManager.loadKDString(
                    "转换对象%s为动态实体失败，该对象必须是DynamicObject类型！", "DynamicObjectType_5", "bos-dataentity"),
                    dataEntity.toString()));
        }
        return (DynamicObject) dataEntity;
    }

    @Override
    public IDataEntityType getParent() {
        // _parent is package-visible and is not assigned in this class; checkUnmodifiable walks up
        // through it.
        return _parent;
    }

    IDataEntityType _parent;

    @Override
    public Object getParent(Object dataEntity) {
        // Returns the instance's parent object, and null for any argument that is not a
        // DynamicObject, including null.
        if (dataEntity instanceof DynamicObject)
            return ((DynamicObject) dataEntity).getParent();
        return null;
    }

    private List<ISimpleProperty> sortProperties;

    @Override
    public List<ISimpleProperty> getSortProperties() {
        // Creates an empty list on first access and returns the same mutable list, so callers add
        // sort properties to it directly.
        if (sortProperties == null) {
            sortProperties = new ArrayList<>();
        }
        return sortProperties;
    }

    /**
     * 修改时间属性
     */
    private IModifyTimeProperty modifyTimeProperty;

    /**
     * 修改人属性
     */
    private IModifierProperty modifierProperty;

    /**
     * 创建时间属性
     */
    private ICreateTimeProperty createTimeProperty;

    /**
     * 创建人属性
     */
    private ICreatedByProperty createdByProperty;

    /**
     * Returns false for every argument in this class.
     */
    public boolean isInheritFrom(String entityNumber) {
        return false;
    }

    @Override
    @KSMethod
    public synchronized List<IDataEntityProperty> getJsonSerializerProperties() {
        if (jsonSerializerProperties == null) {
            jsonSerializerProperties = new ArrayList<IDataEntityProperty>();
            for (IDataEntityProperty prop : this.getProperties()) {
                if (prop.isJsonSerialize()) {
                    jsonSerializerProperties.add(prop);
                }
            }
        }
        return jsonSerializerProperties;
    }

    private List<IDataEntityProperty> jsonSerializerProperties;

    /**
     * 重置属性集合，并按顺序设置各属性的序号
     *
     * @param newProperties 新的属性集
     */
    protected void resetProperties(List<IDataEntityProperty> newProperties) {
        // Clears the JSON cache before swapping in the new collection, then assigns ordinals by
        // list position. For example, [id, name, entries] gets 0, 1 and 2. Every element must be a
        // DynamicProperty or the cast fails.
        jsonSerializerProperties = null;
        _properties = new DynamicPropertyCollection(newProperties, this);
        int i = 0;
        for (IDataEntityProperty prop : newProperties) {
            DynamicProperty p = (DynamicProperty) prop;
            p.setOrdinal(i);
            i++;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The reference schema is cleared on the copy. Properties are first copied into a separate
        // list, then each is cloned and pointed at cloneDT, so the source properties keep their
        // original parent.
        DynamicObjectType cloneDT = (DynamicObjectType) super.clone();
        cloneDT.setDataEntityReferenceSchema(null);
        List<IDataEntityProperty> cloneProperties = new ArrayList<>();
        cloneProperties.addAll(this.getProperties());
        List<IDataEntityProperty> newProperties = new ArrayList<>(this.getProperties().size());
        for (IDataEntityProperty property : cloneProperties) {
            DynamicProperty cloneProp = (DynamicProperty) property.clone();
            cloneProp.setParent(cloneDT);
            newProperties.add(cloneProp);
        }
        // Rebuilds the clone's collection, renumbers ordinals and drops the JSON property cache.
        cloneDT.resetProperties(newProperties);

        // Property afterClone hooks run only after every cloned property belongs to the new
        // collection.
        for (IDataEntityProperty property : cloneDT.getProperties()) {
            DynamicProperty cloneProp = (DynamicProperty) property;
            cloneProp.afterClone();
        }

        // Runs last so cached references picked up from the source type are cleared.
        cloneDT.afterClone();

        return cloneDT;
    }

    /**
     * 克隆出对象后的特别处理
     */
    protected void afterClone() {
        // Clearing these cached references makes the getters scan the cloned properties again.
        // Resetting unmodifiable lets a clone of a locked type be changed.
        _primaryKey = null;
        createdByProperty = null;
        createTimeProperty = null;
        modifierProperty = null;
        modifyTimeProperty = null;
        unmodifiable = false;
    }

    @Override
    @SdkInternal
    public boolean isUnmodifiable() {
        return unmodifiable;
    }


    protected void setUnmodifiable(boolean unmodifiable) {
        this.unmodifiable = unmodifiable;
    }


    /**
     * Transient, so a Java-deserialized type starts as modifiable (false).
     */
    private transient boolean unmodifiable;

    @Override
    public void checkUnmodifiable() {
        // Ancestors are checked first, so a locked parent throws even when this type itself is not
        // locked.
        if (this.getParent() != null)
            this.getParent().checkUnmodifiable();
        if (isUnmodifiable())
            throw new RuntimeException(ResManager.loadKDString("实体元数据是单例对象，不允许修改！",
                    "DynamicObjectType_6", "bos-dataentity"));
    }

    @Override
    public Set<String> getFullIndexFields() {
        // Returns a new empty set on every call; the full-index sync check below reports false.
        return new HashSet<String>();
    }

    @Override
    public boolean isFullIndexDataSynced() {
        return false;
    }

    @Override
    public Object getDataEntityReferenceSchema() {
        // Transient, so it is not carried through Java serialization; clone also resets it to
        // null.
        return dataEntityReferenceSchema;
    }

    @Override
    public void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
        this.dataEntityReferenceSchema = dataEntityReferenceSchema;
    }

    @Override
    public IModifyTimeProperty getModifyTimeProperty() {
        // Same lazy scan as the primary key: the first property implementing the interface is
        // cached, and a null result rescans on every call.
        if (modifyTimeProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof IModifyTimeProperty) {
                    this.modifyTimeProperty = (IModifyTimeProperty) prop;
                    break;
                }
            }
        }
        return this.modifyTimeProperty;
    }

    @Override
    public IModifierProperty getModifierProperty() {
        // Lazily caches the first modifier property; stays null and rescans when none exists.
        if (modifierProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof IModifierProperty) {
                    this.modifierProperty = (IModifierProperty) prop;
                    break;
                }
            }
        }
        return this.modifierProperty;
    }

    @Override
    public ICreateTimeProperty getCreateTimeProperty() {
        // Lazily caches the first create-time property; stays null and rescans when none exists.
        if (createTimeProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof ICreateTimeProperty) {
                    this.createTimeProperty = (ICreateTimeProperty) prop;
                    break;
                }
            }
        }
        return this.createTimeProperty;
    }

    @Override
    public ICreatedByProperty getCreatedByProperty() {
        // Lazily caches the first created-by property; stays null and rescans when none exists.
        if (createdByProperty == null) {
            for (IDataEntityProperty prop : this._properties) {
                if (prop instanceof ICreatedByProperty) {
                    this.createdByProperty = (ICreatedByProperty) prop;
                    break;
                }
            }
        }
        return this.createdByProperty;
    }

    public final DynamicObjectType Extract(ExtractOption option) {
        // A null option returns this same instance unchanged.
        if (option == null)
            return this;

        return Extract(this, option);
    }

    private static DynamicObjectType Extract(DynamicObjectType sourceDt, ExtractOption option) {
        // Properties are selected by this type's own name. A null selection keeps the whole type,
        // returning the source instance itself rather than a copy.
        Set<String> selectedProperties = option.GetExtractedProperties(sourceDt.getName());
        if (selectedProperties == null) {
            return sourceDt;
        }

        // Only the class type, flag and name are copied; the name is assigned directly, bypassing
        // setName. Alias, extend name, route key, display name and cache type keep their defaults
        // on the extracted type.
        DynamicObjectType cloneDt = new DynamicObjectType();
        cloneDt._clrType = sourceDt._clrType;
        cloneDt._flag = sourceDt._flag;
        cloneDt._name = sourceDt._name;
        // Reads the cached field rather than calling getPrimaryKey. If the source never resolved
        // its key, pk is null, and the extracted type falls back to its own lazy scan.
        String pk = sourceDt._primaryKey == null ? null : sourceDt._primaryKey.getName();
        List<IDataEntityProperty> newProperties = new ArrayList<IDataEntityProperty>();
        for (IDataEntityProperty property : sourceDt.getProperties()) {
            String currentPropertyName = property.getName();
            // Keeps only properties whose names are in the selected set, preserving source order.
            if (exists(selectedProperties, currentPropertyName)) {
                try {
                    DynamicProperty cloneProperty = (DynamicProperty) property.clone();

                    // Collection item types and complex types are extracted recursively with the
                    // same option, using their own type names. The cloned property's type field is
                    // replaced by the result.
                    DynamicCollectionProperty colp = cloneProperty instanceof DynamicCollectionProperty ?
                            (DynamicCollectionProperty) cloneProperty : null;
                    if (colp != null) {
                        DynamicObjectType tempDt = Extract(colp.getDynamicCollectionItemPropertyType(), option);
                        colp._collectionItemPropertyType = tempDt;
                    } else {
                        DynamicComplexProperty cpx = cloneProperty instanceof DynamicComplexProperty ?
                                (DynamicComplexProperty) cloneProperty : null;
                        if (cpx != null) {
                            DynamicObjectType tempDt = Extract(cpx.getDynamicComplexPropertyType(), option);
                            cpx._dynamicComplexPropertyType = tempDt;
                        }
                    }
                    newProperties.add(cloneProperty);
                } catch (CloneNotSupportedException e) {
                }
            }
        }

        // The collection is built directly rather than through resetProperties, so ordinals are
        // not renumbered here.
        cloneDt._properties = new DynamicPropertyCollection(newProperties, cloneDt);
        DynamicProperty newPk = null;
        // RefObject acts as an out-parameter that tryGetValue fills. hasPk is true only when the
        // source key name was known and that property survived the selection.
        RefObject<IDataEntityProperty> newPkRef = new RefObject<IDataEntityProperty>(newPk);
        boolean hasPk = pk != null && cloneDt.getProperties().tryGetValue(pk, newPkRef);
        newPk = (DynamicProperty) newPkRef.argvalue;
        if (hasPk) {
            cloneDt._primaryKey = (DynamicSimpleProperty) newPk;
        }
        return cloneDt;
    }


    /**
     * Null-safe membership test; a null set selects nothing.
     */
    private static boolean exists(Set<String> array, String str) {
        if (array != null) {
            return array.contains(str);
        } else {
            return false;
        }
    }

    /**
     * Zero means not yet computed.
     */
    private long estimatedLen;

    /**
     * 估算行长度
     *
     * @return 行的估算总长度
     */
    @SdkInternal
    public final long getEstimatedRowLen() {
        // The result is cached only once it is non-zero, so a type whose total is 0 recomputes on
        // each call. Passing false leaves complex properties out.
        if (estimatedLen == 0) {
            estimatedLen = this.getEstimatedLen(_properties, false);
        }
        return estimatedLen;
    }

    /**
     * Sums simple property estimates. Collection item types are always summed recursively; complex
     * types only when includeComplexProp is true. For example, simple lengths 8 and 20 plus a
     * collection whose items total 15 give 43, while a complex property whose type sums to 30 adds
     * nothing when the flag is false.
     */
    private long getEstimatedLen(DataEntityPropertyCollection props, boolean includeComplexProp) {
        long len = 0;
        for (IDataEntityProperty prop : props) {
            if (prop instanceof ISimpleProperty) {
                ISimpleProperty sp = (ISimpleProperty) prop;
                len += sp.getEstimatedLen();
            } else if (includeComplexProp && (prop instanceof IComplexProperty)) {
                len += this.getEstimatedLen(((IComplexProperty) prop).getComplexType().getProperties(),
                        includeComplexProp);
            } else if (prop instanceof ICollectionProperty) {
                len += this
                        .getEstimatedLen(((ICollectionProperty) prop).getItemType().getProperties(), includeComplexProp);
            }
        }
        return len;
    }


    /**
     * Leaves _name null; Extract uses this constructor and assigns the name afterwards.
     */
    public DynamicObjectType() {
        _properties = new DynamicPropertyCollection(new ArrayList<IDataEntityProperty>(), this);
    }

}
