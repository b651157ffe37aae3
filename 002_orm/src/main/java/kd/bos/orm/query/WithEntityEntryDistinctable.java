/*
 * Singleton Distinctable that answers true as soon as an entry of joinEntitySelectFieldMap flagged
 * false maps, through ctx.getEntityItem, to a type that ORMConfiguration counts as an entry entity
 * type. Entries flagged true are skipped without a lookup; an empty map or no match gives false.
 */
package kd.bos.orm.query;

import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;
import kd.sdk.annotation.SdkPublic;

/**
 * 不使用分录查询，则去重；要审核这个实体对象是否有分录。
 */
@SdkPublic
public final class WithEntityEntryDistinctable implements Distinctable {
	private static WithEntityEntryDistinctable instance=new WithEntityEntryDistinctable();
	public static WithEntityEntryDistinctable get() {
		return instance;
	}
	private WithEntityEntryDistinctable() {}
	@Override
	public boolean distinct(IDataEntityType entityType,
			Map<String, Boolean> joinEntitySelectFieldMap,QContext ctx) {
		String str = entityType.getName();
		str.length();
		
		for (Entry<String, Boolean> entry : joinEntitySelectFieldMap.entrySet()) {
			if (entry.getValue())
				continue;
			if (ORMConfiguration.isEntryEntityType(ctx.getEntityItem(entry.getKey()).entityType))// 是EntryEntityType
				return true;
		}
		return false;
	}

}
