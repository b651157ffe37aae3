package kd.bos.dataentity.serialization;

import kd.bos.dataentity.serialization.args.EditElementArgs;
import kd.bos.dataentity.serialization.args.EditPropertyArgs;
import kd.bos.dataentity.serialization.args.RemoveElementArgs;

/**
 * 差异描述插件：读取差异 XML 时，对每个实体元素、变化的属性、删除的集合行回调，描述写入参数中的 StringBuilder
 */
public interface IDcDescReadPlugin {

	/** 进入一个实体元素（新增或修改）；可改写参数中的类型与基准实体 */
	void editElement(EditElementArgs args);

	/** 一个属性被修改（含 setnull、reset） */
	void editProperty(EditPropertyArgs args);

	/** 集合中的一行被删除 */
	void removeElement(RemoveElementArgs args);
}
