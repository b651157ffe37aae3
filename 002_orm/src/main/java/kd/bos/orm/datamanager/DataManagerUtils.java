/*
 * Static helpers that create a DataManagerImplement for an entity type and report fixed
 * data-manager settings.
 */
package kd.bos.orm.datamanager;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.dataentity.DataManagerImplement;

/**
 * 获取DataManager实例对象的帮助类
 */
public final class DataManagerUtils {
    
    /**
     * 获取等于给定dt的DataManger
     * @param dt 实体类型
     * @return DataManager实例对象
     */
	public static IDataManager getDataManager(IDataEntityType dt)
	{
		// A null type is rejected before construction.
		if (dt == null)
			throw new ORMArgInvalidException("??????", BosRes.get("bos-ormengine", "DataManagerUtils_0", "创建一个数据管理器DataManager失败,实体类型IDataEntityType不能为空！", new Object[] {null}));
		return new DataManagerImplement(dt);
	}
	
	public static int getBatchSize()
	{
		// Integer.getInteger reads the system property and falls back to 5000 when it is absent or
		// not an integer.
		return Integer.getInteger("orm.datamanager.batchsize", 5000);
	}
	
	public static boolean getAlwaysReturnArray()
	{
		return true;
	}
	
	public static boolean getCacheMetadata()
	{
		return true;
	}
	
	public static boolean getThrowExceptionWhenNotFind()
	{
		return true;
	}
	
	public static boolean getBulkCopy()
	{
		return false;
	}
	
}
