package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>表示元数据中的复合类型属性，complex type与primitive（简单类型）相对。</p>
 * <p>Metadata property metadata that represent complex data entity type property.</p>
 */
@SdkPublic
public interface IComplexProperty extends IDataEntityProperty {
    /**
     * <p>复合类型, 表示复合属性的实际实例化类型，可以是复合类型的子类。</p>
     * <p>Actual instance type of the property value, can be sub-type of complex type.</p>
     *
     * @return .
     */
    IDataEntityType getComplexType();

    /**
     * <p>最快速加载属性值,不做任何额外的处理.</p>
     * <p>Quickly load property value without any extra process.</p>
     */
    default void loadValue(Object dataEntity, Object value) {
        // This bypasses setValue, so any checks or side effects that setValue performs are
        // skipped.
        setValueFast(dataEntity, value);
    }

    default IDataEntityType getComplexType(Object dataEntity) {
        return getComplexType();
    }

    /**
     * <p>返回引用id属性名称,若此复合属性不是引用类型,返回空</p>
     * @return .
     */
    String getRefIdPropName();

    /**
     * Collects the non-null values of this property from the given data entities,
     * keyed by this property and its complex type.
     * @return walker items
     */
    default Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(List<Object> dataEntities) {
        // The result always holds exactly one key. It is present even when the input is empty, in
        // which case the list is empty.
        Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> mapItems = new HashMap<>(1);
        List<Object> temp = new ArrayList<>(10);
        for (Object item: dataEntities) {
            // This uses getValue, not getValueFast. Null values are dropped, so the list size can
            // be smaller than the input size.
            Object value = getValue(item);
            if (value != null) {
                temp.add(value);
            }
        }
        // The key uses the declared complex type, not the per-entity getComplexType(dataEntity).
        mapItems.put(new Tuple<>(this, getComplexType()), temp);
        return mapItems;
    }
}
