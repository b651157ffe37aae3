/*
 * Holds the binder and the locale-output switch shared by concrete serializers. The binder is
 * fixed at construction and never null, while localeValueFull stays false until set.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 序列化器基类：持有绑定器与共用的选项
 */
public abstract class DcSerializer {

	private final DcBinder binder;
	private boolean localeValueFull;

	protected DcSerializer(DcBinder binder) {
		// A null binder is rejected here rather than failing on first use.
		if (binder == null) {
			throw new IllegalArgumentException("binder");
		}
		this.binder = binder;
	}

	/** 用按类型名绑定的默认绑定器 */
	protected DcSerializer(Iterable<IDataEntityType> dts) {
		this(new DefaultDcBinder(dts));
	}

	public DcBinder getBinder() {
		return binder;
	}

	/** 是否输出复杂（引用）属性：是 */
	public boolean getSerializeComplexProperty() {
		return true;
	}

	/** 多语言值是否完整输出（全部语言，JSON），否则只输出绑定器区域的值 */
	public boolean isLocaleValueFull() {
		return localeValueFull;
	}

	public void setLocaleValueFull(boolean value) {
		this.localeValueFull = value;
	}
}
