/*
 * Turns an entity into nested maps and lists, then into JSON text. A new instance is made for each
 * call: writeRow walks the properties in order, recursing into entry rows, while referenced
 * objects are gathered into the shared refs map rather than written inline. The type, the root
 * row, the state flag and the gathered refs are then put together as one map. Reading back is left
 * to DataEntitySerializerReader.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Writes an entity as compact JSON, the form {@link DataEntitySerializerReader} reads:
 * <ul>
 * <li>"data": one row, a list with one slot per property in ordinal order (null = not written),
 * plus a trailing state map when "state" is true;</li>
 * <li>"ref": referenced objects, {extendName: {id as text: row}}; a reference slot holds the id,
 * or the reference's id property does;</li>
 * <li>slot values: dates as epoch milliseconds, decimals as text, enums by name, multilingual
 * values as {locale: text}, entries as lists of rows.</li>
 * </ul>
 */
public final class DataEntitySerializer {

	private final DataEntitySerializerOption option;
	/**
	 * Shared by the whole walk, so an object referenced many times, even from entry rows, is
	 * written once; insertion order is kept.
	 */
	private final Map<String, Map<String, Object>> refs = new LinkedHashMap<>();

	private DataEntitySerializer(DataEntitySerializerOption option) {
		this.option = option;
	}

	/**
	 * The default option writes references, entries and state, but not the type name.
	 */
	public static String serializerToString(Object dataEntity) {
		return serializerToString(dataEntity, new DataEntitySerializerOption());
	}

	public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
		return SerializationUtils.toJsonString(toMap(dataEntity, option));
	}

	public static Object convertMapToDataEntity(IDataEntityType dt, Map<String, Object> mapObj) {
		return new DataEntitySerializerReader().readObject(dt, mapObj);
	}

	static Map<String, Object> toMap(Object dataEntity, DataEntitySerializerOption option) {
		// An entity base reports its own type; any other object's type is derived from its class.
		IDataEntityType dt = dataEntity instanceof IDataEntityBase ? ((IDataEntityBase) dataEntity).getDataEntityType()
				: DataEntityType.getDataEntityType(dataEntity.getClass());
		DataEntitySerializer writer = new DataEntitySerializer(option);
		Map<String, Object> map = new LinkedHashMap<>();
		if (option.isIncludeType()) {
			map.put("type", dt.getName());
		}
		map.put("data", writer.writeRow(dt, dataEntity));
		// Always present, even when false, so the reader knows whether each row has a trailing
		// state slot.
		map.put("state", option.isIncludeDataEntityState());
		// "ref" appears only when at least one reference was written.
		if (!writer.refs.isEmpty()) {
			map.put("ref", writer.refs);
		}
		return map;
	}

	private List<Object> writeRow(IDataEntityType dt, Object dataEntity) {
		int size = dt.getProperties().size();
		// With five properties and state on, the array has six slots and the state goes in slot 5.
		Object[] row = new Object[option.isIncludeDataEntityState() ? size + 1 : size];
		for (IDataEntityProperty p : dt.getProperties()) {
			// A property the binder skips keeps a null slot, just like a null value.
			if (!option.getDataEntityBinder().isSerializProperty(p, option)) {
				continue;
			}
			Object value = p.getValue(dataEntity);
			if (value == null) {
				continue;
			}
			if (p instanceof ICollectionProperty) {
				List<Object> rows = new ArrayList<>();
				// Entry items are written with the item type and share the same refs map.
				for (Object item : (List<?>) value) {
					rows.add(writeRow(((ICollectionProperty) p).getItemType(), item));
				}
				row[p.getOrdinal()] = rows;
			} else if (p instanceof IComplexProperty) {
				IComplexProperty cp = (IComplexProperty) p;
				// The id is read from the value through the referenced type's primary key
				// property.
				Object id = cp.getComplexType().getPrimaryKey().getValue(value);
				// When a reference id property is named, this slot stays null and the id is
				// carried by that property.
				if (StringUtils.isBlank(cp.getRefIdPropName())) {
					row[p.getOrdinal()] = toJsonValue(id);
				}
				// The referenced object is written to refs even when its slot is left null.
				writeRef(cp.getComplexType(), id, value);
			} else {
				row[p.getOrdinal()] = toJsonValue(value);
			}
		}
		if (option.isIncludeDataEntityState()) {
			// A row for an object that is not a DataEntityBase gets a null state slot.
			row[size] = dataEntity instanceof DataEntityBase ? writeState(((DataEntityBase) dataEntity).getDataEntityState()) : null;
		}
		return Arrays.asList(row);
	}

	private void writeRef(IDataEntityType dt, Object id, Object refEntity) {
		// Dynamic types are grouped by extend name, all others by type name.
		String extendName = dt instanceof DynamicObjectType ? ((DynamicObjectType) dt).getExtendName() : dt.getName();
		Map<String, Object> rows = refs.computeIfAbsent(extendName, k -> new LinkedHashMap<>());
		// Ids are keyed by their text, so a Long 1 and a String "1" share one entry, and a null id
		// becomes "null".
		String key = String.valueOf(id);
		if (!rows.containsKey(key)) {
			// the key is taken before the row is written, so objects that refer to each other are written once
			rows.put(key, null);
			rows.put(key, writeRow(dt, refEntity));
		}
	}

	private static Object toJsonValue(Object value) {
		if (value instanceof Date) {
			// Any Date subclass, such as a SQL timestamp, is also written as epoch milliseconds.
			return ((Date) value).getTime();
		} else if (value instanceof BigDecimal) {
			// Written as text to keep precision; toString can give exponent form, such as "1E+3".
			return value.toString();
		} else if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		// Strings, numbers, booleans, maps and lists pass through unchanged.
		return value;
	}

	private static Map<String, Object> writeState(DataEntityState state) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("isfromdb", state.getFromDatabase());
		if (state.getRemovedItems() != null) {
			map.put("rmitems", state.getRemovedItems());
		}
		PkSnapshotSet snapshotSet = state.getPkSnapshotSet();
		if (snapshotSet != null && snapshotSet.Snapshots != null && !snapshotSet.Snapshots.isEmpty()) {
			Map<String, Object> snapshots = new LinkedHashMap<>();
			for (PkSnapshot snapshot : snapshotSet.Snapshots) {
				List<Object> pks = new ArrayList<>(2);
				// A null Oids keeps a null placeholder so that Opids, when present, stays at index
				// 1.
				pks.add(snapshot.Oids == null ? null : Arrays.asList(snapshot.Oids));
				if (snapshot.Opids != null) {
					pks.add(Arrays.asList(snapshot.Opids));
				}
				snapshots.put(snapshot.TableName, pks);
			}
			map.put("pksnapshots", snapshots);
		}
		// The change and dirty flags are written even when they are null.
		map.put("bizchanged", state.getBizChangeFlags());
		map.put("dirtyprops", state.getDirtyFlags());
		Map<String, EntryInfo> entryInfos = state.getEntryInfos();
		if (entryInfos != null && !entryInfos.isEmpty()) {
			Map<String, Object> infos = new LinkedHashMap<>();
			for (Map.Entry<String, EntryInfo> entry : entryInfos.entrySet()) {
				Map<String, Object> info = new HashMap<>();
				EntryInfo ei = entry.getValue();
				// rowCount and pageSize are left out when null, while startRowIndex is always
				// written.
				if (ei.getRowCount() != null) {
					info.put("rowCount", ei.getRowCount());
				}
				info.put("startRowIndex", ei.getStartRowIndex());
				if (ei.getPageSize() != null) {
					info.put("pageSize", ei.getPageSize());
				}
				infos.put(entry.getKey(), info);
			}
			map.put("entryinfos", infos);
		}
		return map;
	}
}
