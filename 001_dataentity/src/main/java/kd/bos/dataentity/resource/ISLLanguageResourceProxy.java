package kd.bos.dataentity.resource;

/** 
 * ISL 国际化文本加载接口
 */
public interface ISLLanguageResourceProxy {

	/**
	 * 加载指定国际化文本信息
	 * @param locale 语言，如zh_CN、zh_TW、en_US 
	 * @param key 资源key
	 * @param value 待国际化文本
	 */
	public String LoadKDString(String locale,String key,String value);
}
