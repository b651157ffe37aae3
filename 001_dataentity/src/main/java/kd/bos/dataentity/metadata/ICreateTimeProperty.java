package kd.bos.dataentity.metadata;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Property which represent created time.
 * value will be set automatically when created.
 * The default data type is <b>DateTime</b>.
 */
@SdkPublic
public interface ICreateTimeProperty extends ISimpleProperty {
    @Override
    @SdkInternal
    default Object getSaveValue(Object dataEntity, OperateOption option, RowOperateType type) {
        // Only inserts get a new timestamp. Updates keep whatever value the entity holds.
        if (type == RowOperateType.Insert) {
            return new Date();
        } else {
            return ISimpleProperty.super.getSaveValue(dataEntity, option, type);
        }
    }
}
