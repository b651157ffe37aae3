package kd.bos.orm.datamanager;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

@SuppressWarnings("all")
public interface IDataEntityCacheManager {

	public IDataEntityType getDataEntityType();
	
	public Map<Object, Object> get(Object[] pks);

	/**
	 * 判断是否确定不存在
	 *
	 * @param pk pk
	 * @return  true  确定不存在 false 不确定
	 */
	default boolean isNotExistPK(Object pk){
		return false;
	}
}
