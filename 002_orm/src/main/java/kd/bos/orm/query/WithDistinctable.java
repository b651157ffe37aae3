/*
 * Stateless singleton Distinctable whose distinct answer is always true, whatever entity type,
 * join map or context it receives.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkInternal;

/**
 * 总是去重
 */
@SdkInternal
public final class WithDistinctable implements Distinctable {
	private static final WithDistinctable instance=new WithDistinctable();
	public static WithDistinctable get() {
		return instance;
	}
	private WithDistinctable() {}
	@Override
	public boolean distinct(IDataEntityType entityType,
			Map<String, Boolean> joinEntitySelectFieldMap,QContext ctx) {
		return true;
	}

}
