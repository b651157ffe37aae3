package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * 用户自定义是否需要distinct<br>
 *
 */
@FunctionalInterface
@SdkPublic
public interface Distinctable {

	/**
	 * 
	 * @param entityType 逻辑视图类型. 不要存储该值
	 * @param props map的key为属性名
	 * @param ctx 查询上下文
	 * @return 是否需要distinct
	 */
	boolean distinct(IDataEntityType entityType, Map<String, Boolean> props, QContext ctx);

}
