/*
 * Modifier-user property that, at save time, may write the current user id from the operation
 * options into the entity and then hands over to the ordinary save value.
 */
package kd.bos.dataentity.metadata;

import java.sql.Types;

import kd.bos.dataentity.DynamicObjectParamUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IModifierProperty extends ISimpleProperty {
    @Override
    @SdkInternal
    default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType type) {
        // Each switch defaults to "true", and any text other than "true" (case ignored) turns that
        // switch off.
        boolean updateModify = Boolean.parseBoolean(option.getVariableValue("updateModifyDate", "true"));
        boolean enableUpdateModifierNew = Boolean.parseBoolean(option.getVariableValue("enableUpdateModifierNew", "true"));
        boolean enableUpdateModifierAudit = Boolean.parseBoolean(option.getVariableValue("enableUpdateModifierAudit", "true"));
        if (updateModify && DynamicObjectParamUtils.isEnableUpdateModify()) {
            // New DynamicObject entities, not loaded from the database, keep their value when
            // enableUpdateModifierNew is false; other entity kinds skip this check.
            if (dataEntity instanceof DynamicObject && !((DynamicObject) dataEntity).getDataEntityState().getFromDatabase() && !enableUpdateModifierNew) {
                return ISimpleProperty.super.getSaveValue(dataEntity, option, type);
            }
            if ("audit".equals(option.getVariableValue("operateKey", ""))) {
                if (!enableUpdateModifierAudit) {
                    return ISimpleProperty.super.getSaveValue(dataEntity, option, type);
                }
            }

            // BIGINT columns get the id parsed as a Long. A currentUserId of "1001" stores 1001L,
            // "0" leaves the value unchanged, and non-numeric text throws NumberFormatException.
            if (getDbType() == Types.BIGINT) {
                Long userId = Long.parseLong(option.getVariableValue("currentUserId", "0"));
                if (userId != 0) {
                    this.setValue(dataEntity, userId);
                }
                return ISimpleProperty.super.getSaveValue(dataEntity, option, type);
            }
            Object userId = option.getVariableValue("currentUserId", null);
            if (userId != null) {
                this.setValue(dataEntity, userId);
            }
            return ISimpleProperty.super.getSaveValue(dataEntity, option, type);
        } else {
            return ISimpleProperty.super.getSaveValue(dataEntity, option, type);
        }
    }
}
