package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IBillNoProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Maps an entity type to its tables. The type's table is its alias; each simple property that the
 * database does not ignore is a column named by its alias (else its name); an encrypted one's column,
 * {@code <name>_enp} as queries read it, holds the encoded text. Each entry is a child
 * table (the item type's alias) whose foreign key column is named like the parent's primary key
 * column; the locale rows of multilingual fields are such a child table, {@code <table>_L}.
 * References map to the referenced type's own tables.
 */
public class DataEntityTypeMap extends DataEntityMetadataMapBase<IDataEntityType> {

	private final DbMetadataTable dbTable;
	private final List<SimplePropertyMap> simpleProperties = new ArrayList<>();
	private final List<ComplexPropertyMap> complexProperties = new ArrayList<>();
	private final List<CollectionPropertyMap> collectionProperties = new ArrayList<>();

	public DataEntityTypeMap(IDataEntityType dt) {
		this(dt, null, null, false);
	}

	/**
	 * parent and fkColumnName are null only for a root type; locale marks the item table of a
	 * locale property.
	 */
	private DataEntityTypeMap(IDataEntityType dt, DataEntityTypeMap parent, String fkColumnName, boolean locale) {
		super(dt);
		dbTable = new DbMetadataTable(dt.getAlias(), locale, this);
		for (ISimpleProperty sp : dt.getProperties().getSimpleProperties(true)) {
			DbMetadataColumn column = sp.createDBColumn();
			// For example, property "price" with alias "fprice" and encryption on maps to column
			// "fprice_enp". An encrypted column's type is String, since it holds encoded text.
			column.setName((StringUtils.isBlank(sp.getAlias()) ? sp.getName() : sp.getAlias()) + (sp.isEncrypt() ? "_enp" : ""));
			column.setDbType(sp.getDbType());
			column.setClrType(sp.isEncrypt() ? String.class : sp.getPropertyType());
			column.setEnableNull(sp.isEnableNull());
			column.setEncrypt(sp.isEncrypt());
			column.setTableGroup(sp.getTableGroup());
			if (sp instanceof DynamicProperty) {
				column.setDefaultValue(((DynamicProperty) sp).getDefaultValue());
			}
			dbTable.addColumn(column);
			// If several properties are primary keys, the last one mapped wins.
			if (sp.isPrimaryKey()) {
				dbTable.setPrimaryKey(column);
			}
			// Only the first bill number property is recorded.
			if (sp instanceof IBillNoProperty && dbTable.getBillNo() == null) {
				dbTable.setBillNo(sp.getName());
			}
			simpleProperties.add(new SimplePropertyMap(sp, column));
		}
		if (parent != null) {
			// An item type may declare the foreign key column itself; otherwise one is added with
			// the parent key's types. The parent's key exists here because simple properties are
			// mapped before collections.
			DbMetadataColumn childColumn = dbTable.getColumn(fkColumnName);
			if (childColumn == null) {
				DbMetadataColumn parentPk = parent.getDbTable().getPrimaryKey();
				childColumn = new DbMetadataColumn(fkColumnName, parentPk.getDbType(), parentPk.getClrType());
				dbTable.addColumn(childColumn);
			}
			dbTable.setParentRelation(new DbMetadataRelation(parent.getDbTable(), childColumn));
		}
		// A locale table takes its index name and fields from its owning type, where the
		// multilingual fields are declared.
		IDataEntityType indexType = locale ? parent.getDataEntityType() : dt;
		dbTable.setFullIndexName(indexType.getName());
		Set<String> fullIndexFields = indexType.getFullIndexFields();
		for (SimplePropertyMap map : simpleProperties) {
			if (fullIndexFields.contains(map.getName())) {
				dbTable.getFullIndexProperties().put(map.getDbColumn().getName(), map.getDataEntityProperty());
			}
		}
		// Reference maps are not built here; each builds its type map on first use.
		for (IComplexProperty cp : dt.getProperties().getComplexProperties(true)) {
			complexProperties.add(new ComplexPropertyMap(cp));
		}
		for (ICollectionProperty cp : dt.getProperties().getCollectionProperties(true)) {
			// Without a declared foreign key name, the child column reuses the parent's primary
			// key column name, so the parent needs a primary key.
			String fk = StringUtils.isBlank(cp.getFkFieldName()) ? dbTable.getPrimaryKey().getName() : cp.getFkFieldName();
			DataEntityTypeMap itemMap = new DataEntityTypeMap(cp.getItemType(), this, fk, cp instanceof DynamicLocaleProperty);
			collectionProperties.add(new CollectionPropertyMap(cp, itemMap));
		}
	}

	public IDataEntityType getDataEntityType() {
		return metadata;
	}

	public DbMetadataTable getDbTable() {
		return dbTable;
	}

	public List<SimplePropertyMap> getSimpleProperties() {
		return simpleProperties;
	}

	public List<ComplexPropertyMap> getComplexProperties() {
		return complexProperties;
	}

	public List<CollectionPropertyMap> getCollectionProperties() {
		return collectionProperties;
	}
}
