package kd.bos.dataentity.entity;

/**
 * DataEntityWalkerListner
 * 
 * <p>
 * DataEntity 通过递归遍历元数据调用实体类型时触发的事件监听
 * </p>
 */
public interface DataEntityWalkerListner
{
	/**
	 * 实体类型递归遍历时触发的事件
	 * 
	 * @param args  DataEntityWalkerEventArgs对象
	 */
	public void callback(DataEntityWalkerEventArgs args);
	
}
