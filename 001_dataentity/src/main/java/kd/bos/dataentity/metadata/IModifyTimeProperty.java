/*
 * Modify-time property that writes the current time into the entity at save time when both the
 * updateModifyDate option and the global update switch allow it.
 */
package kd.bos.dataentity.metadata;

import java.util.Date;

import kd.bos.dataentity.DynamicObjectParamUtils;
import kd.bos.dataentity.OperateOption;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IModifyTimeProperty extends ISimpleProperty {
    @Override
    @SdkInternal
    default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType type) {
        boolean updateModify = Boolean.parseBoolean(option.getVariableValue("updateModifyDate", "true"));
        if (updateModify && DynamicObjectParamUtils.isEnableUpdateModify()) {
            // Written to the entity itself, so the delegated save value and later reads both see
            // this time.
            setValue(dataEntity, new Date());
        }
        return ISimpleProperty.super.getSaveValue(dataEntity, option, type);
    }
}
