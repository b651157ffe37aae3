package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * 多语言值：区域标识 → 本地化值
 */
public interface ILocaleValue<T> extends Map<String, T> {

	/**
	 * Single-locale lookup. OrmLocaleValue implements it by delegating to get.
	 */
	T getItem(String localeId);
}
