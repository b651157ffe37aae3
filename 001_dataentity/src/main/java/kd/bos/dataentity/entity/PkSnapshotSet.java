package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 实体装载时各表的主键快照
 */
public class PkSnapshotSet implements Serializable {

	private static final long serialVersionUID = 6017338431582306713L;

	/**
	 * One entry per table. CloneUtils hands it on to a copy that keeps keys.
	 */
	public List<PkSnapshot> Snapshots;
}
