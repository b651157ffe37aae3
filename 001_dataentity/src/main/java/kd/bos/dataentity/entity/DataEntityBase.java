/*
 * Base for entities. Its state object is created lazily and records per-property dirty bits
 * through OnPropertyChanged. An init counter lets callers bracket bulk assignment. The parent link
 * is set by DataEntityCollection when the entity is added to one.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;

/**
 * 数据实体基类：持有实体状态（脏标记、装载标识、主键快照、分页信息），初始化计数与所属父实体。
 */
public abstract class DataEntityBase implements IDataEntityBase, ISupportInitialize, Serializable {

	private static final long serialVersionUID = -4425079370612689021L;

	/**
	 * Null until first requested, then created by getDataEntityState.
	 */
	private DataEntityState dataEntityState;
	/**
	 * Transient, so a deserialized entity always starts outside initialization.
	 */
	private transient int initDepth;
	/**
	 * Serialized with the entity, unlike the init counter.
	 */
	private Object parent;

	@Override
	public abstract IDataEntityType getDataEntityType();

	/**
	 * 实体状态，首次访问时创建
	 */
	public DataEntityState getDataEntityState() {
		if (dataEntityState == null) {
			// The default state keeps one dirty bit per property ordinal.
			dataEntityState = new EntityState(this);
		}
		return dataEntityState;
	}

	/**
	 * 属性值改变：记录该属性的脏标记
	 */
	public void OnPropertyChanged(PropertyChangeEvent e) {
		// Marks the property named in the event dirty. The event must be a
		// DataEntityPropertyChangedEventArgs, or the cast in EntityState fails.
		getDataEntityState().setPropertyChanged(e);
	}

	@Override
	public void beginInit() {
		// A counter, not a flag, so nested begin/end pairs work. Two beginInit calls need two
		// endInit calls.
		initDepth++;
	}

	@Override
	public void endInit() {
		// Extra endInit calls are ignored, so the counter never goes below zero.
		if (initDepth > 0) {
			initDepth--;
		}
	}

	/**
	 * 是否处于 beginInit 与 endInit 之间
	 */
	public boolean isInitializing() {
		return initDepth > 0;
	}

	/**
	 * 是否为系统重置脏标记的赋值（此时每次赋值都视为改变）；本库中没有开启它的调用方
	 */
	public boolean isResetDirtyFlag() {
		// Always false here, so every assignment is compared as usual.
		return false;
	}

	/**
	 * 所属父实体（分录行所在的实体），由集合在加入时设置
	 */
	public Object getParent() {
		return parent;
	}

	/**
	 * Package-private: only code in this package, such as DataEntityCollection, can reparent an
	 * entity.
	 */
	void setParent(Object parent) {
		this.parent = parent;
	}

	/**
	 * 主键值，类型无主键时为 null
	 */
	public Object getPkValue() {
		ISimpleProperty pk = getDataEntityType().getPrimaryKey();
		// Reads the key through the property, so it reflects the current value, not a snapshot.
		return pk == null ? null : pk.getValue(this);
	}

	/**
	 * 按属性序号记录脏标记的实体状态
	 */
	private static final class EntityState extends DataEntityState {

		private static final long serialVersionUID = 2094216447717284551L;
		/**
		 * Back reference, used to enumerate the entity type's properties.
		 */
		private final DataEntityBase entity;
		/**
		 * Bit i is set when the property with ordinal i has changed.
		 */
		private BitSet dirty = new BitSet();

		EntityState(DataEntityBase entity) {
			this.entity = entity;
		}

		@Override
		public void setPropertyChanged(PropertyChangeEvent args) {
			dirty.set(((DataEntityPropertyChangedEventArgs) args).getProperty().getOrdinal());
		}

		@Override
		public boolean getDataEntityDirty() {
			// Dirty if any bit is set, regardless of which property.
			return !dirty.isEmpty();
		}

		@Override
		public List<IDataEntityProperty> GetDirtyProperties() {
			return GetDirtyProperties(false);
		}

		/**
		 * @param includehasDefualt 同时列出有默认值的属性（默认值不存入实体，新增时也要保存）
		 */
		@Override
		public List<IDataEntityProperty> GetDirtyProperties(boolean includehasDefualt) {
			List<IDataEntityProperty> list = new ArrayList<>();
			for (IDataEntityProperty p : entity.getDataEntityType().getProperties()) {
				// Example: with ordinals 0 and 2 dirty and property 1 having a default, the list
				// is [p0, p2] without the flag and [p0, p1, p2] with it. Result order follows
				// getProperties.
				if (dirty.get(p.getOrdinal()) || (includehasDefualt && p.hasDefaultValue())) {
					list.add(p);
				}
			}
			return list;
		}

		@Override
		public long[] getDirtyFlags() {
			// Returned as a long array, which is how CloneUtils carries dirty bits between
			// entities.
			return dirty.toLongArray();
		}

		@Override
		public void setDirtyFlags(long[] value) {
			// A null array clears all bits instead of failing.
			dirty = BitSet.valueOf(value == null ? new long[0] : value);
		}

		@Override
		public void setDirty(boolean value) {
			// Clears first, so setDirty(false) leaves nothing dirty and setDirty(true) sets
			// exactly the current properties.
			dirty.clear();
			if (value) {
				for (IDataEntityProperty p : entity.getDataEntityType().getProperties()) {
					dirty.set(p.getOrdinal());
				}
			}
		}
	}
}
