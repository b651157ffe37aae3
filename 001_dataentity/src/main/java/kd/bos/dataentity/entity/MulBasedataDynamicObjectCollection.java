/*
 * A dynamic-object collection for multi-select basedata fields that reports removals to its owner.
 * A collection directly on the bill head (no parent, or a parent with no parent) marks the
 * parent's matching property as business-changed when it is cleared. A collection inside a child
 * entry instead sets the parent's removed-items flag on clear, and resets it after any successful
 * add. Rows being cleared are first copied into the delete-row list, and nothing is recorded while
 * the collection is initializing.
 */
package kd.bos.dataentity.entity;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础数据类型字段集合
 *
 */
@SdkPublic
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = -7067755235889995925L;

    @SdkInternal
    @Override
    protected void recordClearAction() {
        // 如果是头上的集合，单独设置BizChanged状态；
        // 如果是子集数据，设置父级的RemovedItem标识
        if (!this.isInitializing()) {

            // Every current row is recorded as deleted before the caller clears the collection.
            for (DynamicObject o : this) {
                getDeleteRows().add(o);
            }

            // An empty collection records nothing, so clearing it changes no state.
            if (getDeleteRows().size() > 0) {
                recordRemovedItems();
            }
        }

    }

    /**
     * 记录删除来设置状态
     */
    private void recordRemovedItems() {
        // 执行删除后的行为
        DynamicObject parent = (DynamicObject)this.getParent();
        // Head case: the parent's property is looked up by this collection's item type name, so
        // the parent type must have a property with that name.
        if (isHeadField() && parent != null) {
            // 单独设置父级单据头标识
            parent.getDataEntityState().setBizChanged(
                    parent.getDynamicObjectType().getProperty(this.getDynamicObjectType().getName()).getOrdinal(),
                    true);
        } else if (parent != null && parent.getParent() != null) {
            // 设置父级标识
            parent.getDataEntityState().setRemovedItems(true);
        }
    }

    /**
     * 判断当前集合是否是单据头上的基础资料集合
     * 
     * @return
     */
    private boolean isHeadField() {
        // True also when there is no parent, so callers that reach the else branches always have a
        // parent.
        return this.getParent() == null || ((DynamicObject)this.getParent()).getParent() == null;
    }

    @Override
    public boolean add(DynamicObject item) {
        boolean r = super.add(item);

        // 清空删除状态，当新增加数据的时候，如果状态是清空状态，需要将状态清空
        if (r && !isHeadField()) {
            DynamicObject parent = (DynamicObject)this.getParent();
            parent.getDataEntityState().setRemovedItems(false);
        }

        return r;
    }


    /**
     * 创建一个基础资料集合。
     *
     * @param dt 集合中动态对象的类型
     * @param parent 所属父接口
     */
    public MulBasedataDynamicObjectCollection(DynamicObjectType dt, Object parent) {
        super(dt, parent);

    }

    public MulBasedataDynamicObjectCollection() {
        super();
    }


    /**
     * 创建一个动态对象集合。
     *
     * @param dynamicItemPropertyType 集合中动态对象属性的类型
     * @param parent 所属父接口
     * @param list DynamicObject 集合
     */
    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent,
                                             List<DynamicObject> list) {
        super(dynamicItemPropertyType, parent, list);
    }

}
