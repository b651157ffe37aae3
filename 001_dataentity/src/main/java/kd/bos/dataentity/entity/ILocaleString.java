package kd.bos.dataentity.entity;

/**
 * 多语言文本
 */
public interface ILocaleString extends ILocaleValue<String> {
}
