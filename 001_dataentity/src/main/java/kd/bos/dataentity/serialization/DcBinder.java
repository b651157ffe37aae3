/*
 * Abstract base that maps entity types to XML element names and back, and gives the XML readers
 * and writers hooks to call while they walk an entity. The hooks cover extra attributes, simple
 * properties the binder writes itself, custom child elements, and child elements that match no
 * property. Subclasses must supply the two name/type bindings, and every other hook defaults to a
 * no-op, false or null. Read and write errors pass through throwException, which by default lets
 * ignorable ones go.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.lang.Lang;

import org.dom4j.Element;

/**
 * XML 序列化绑定器：实体类型与元素名互相映射，并提供读写的扩展点
 */
public abstract class DcBinder {

	/**
	 * Captured once, when the binder is built, so every read and write through this binder uses
	 * the same locale even if the current language changes later.
	 */
	private final String lcid = Lang.get().toString();

	/** 是否只处理数据库属性（跳过 DbIgnore 属性）；默认否，子类可改 */
	public boolean getOnlyDbProperty() {
		return false;
	}

	/** 是否连默认值也输出；默认否，子类可改 */
	public boolean isSerializeDefaultValue() {
		return false;
	}

	/** 非完整多语言输出时读写的区域标识：创建绑定器时的语言 */
	public String getLCId() {
		return lcid;
	}

	/** 实体的类型，未知时返回 null */
	public IDataEntityType getDataEntityType(Object entity) {
		return entity instanceof IDataEntityBase ? ((IDataEntityBase) entity).getDataEntityType() : null;
	}

	/** 类型对应的元素名；dt 为 null 时也须返回合法的元素名 */
	public abstract String bindToName(IDataEntityType dt);

	/** 元素名对应的类型，未知时返回 null */
	public abstract IDataEntityType bindToType(String elementName);

	/** 写在实体元素上的附加属性，可为 null */
	public Map<String, String> getDataEntityAttributes(Object entity) {
		return null;
	}

	/** 自行输出简单属性，返回 true 表示已处理 */
	public boolean writeSimpleProperty(Element serObj, ISimpleProperty property, Object entity) {
		return false;
	}

	/** 输出自定义的子元素 */
	public void writeCustomXmlProperties(Element serObj, Object currentEntity, Object baseEntity) {
	}

	/** 读取不对应任何属性的子元素，返回 true 表示已处理 */
	public boolean readCustomXmlProperty(Element propElement, Object entity) {
		return false;
	}

	/** 读写出错时调用：可忽略的错误默认忽略，其余抛出 */
	public void throwException(SerializationException e) {
		// Ignorable errors, such as a child element with no matching property on reading, are
		// swallowed here, so the reader moves on to the next element; override to raise them as
		// well.
		if (!e.getExceptionData().getCanIgnore()) {
			throw e;
		}
	}
}
