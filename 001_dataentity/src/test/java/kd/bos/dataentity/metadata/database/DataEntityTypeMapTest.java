/*
 * Tests how DataEntityTypeMap turns a dynamic type into table metadata. Property aliases become
 * column names, and dbIgnore properties are left out. Collection item types become child tables
 * keyed to the parent, and a locale type becomes a locale table. A table group splits the root
 * table into column groups that each repeat the primary key.
 */
package kd.bos.dataentity.metadata.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.SqlParameter;

class DataEntityTypeMapTest {

	/**
	 * Registers a simple property whose alias serves as its column name. It returns the property
	 * so the caller can chain setPrimaryKey, setTableGroup or setDbIgnore.
	 */
	private static DynamicSimpleProperty prop(DynamicObjectType dt, String name, Class<?> type, String alias) {
		DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
		p.setAlias(alias);
		dt.registerSimpleProperty(p);
		return p;
	}

	/**
	 * Collects column names in array order, so tests can compare column order.
	 */
	private static List<String> names(DbMetadataColumn[] columns) {
		List<String> names = new ArrayList<>();
		for (DbMetadataColumn c : columns) {
			names.add(c.getName());
		}
		return names;
	}

	@Test
	void tablesOfATypeWithEntryLocaleRowsAndTableGroup() {
		DynamicObjectType customer = new DynamicObjectType("customer");
		customer.setAlias("t_customer");
		prop(customer, "id", Long.class, "fid").setPrimaryKey(true);
		DynamicObjectType entry = new DynamicObjectType("entry");
		entry.setAlias("t_bill_entry");
		prop(entry, "id", Long.class, "fentryid").setPrimaryKey(true);
		prop(entry, "qty", BigDecimal.class, "fqty");
		DynamicObjectType bill = new DynamicObjectType("bill");
		bill.setAlias("t_bill");
		prop(bill, "id", Long.class, "fid").setPrimaryKey(true);
		prop(bill, "billno", String.class, "fbillno");
		prop(bill, "note", String.class, "fnote").setTableGroup("a");
		prop(bill, "customer_id", Long.class, "fcustomerid");
		prop(bill, "temp", String.class, "ftemp").setDbIgnore(true);
		bill.registerComplexProperty(new DynamicComplexProperty("customer", "customer_id", customer, false));
		bill.registerCollectionProperty(new DynamicCollectionProperty("entries", entry));
		// The locale type's name property becomes a column of the locale table.
		prop(bill.getOrCreateLocaleType(), "name", String.class, "fname");

		DataEntityTypeMap map = new DataEntityTypeMap(bill);

		DbMetadataTable root = map.getDbTable();
		assertEquals("t_bill", root.getName());
		assertEquals("fid", root.getPrimaryKey().getName());
		assertNull(root.getParentRelation());
		assertFalse(root.isLocale());
		// Columns follow registration order. temp is left out because it is dbIgnore, and the
		// complex and collection properties add no root columns.
		assertEquals(List.of("fid", "fbillno", "fnote", "fcustomerid"), names(root.getColumns().toArray(new DbMetadataColumn[0])));
		List<Tuple<String, DbMetadataColumn[]>> groups = root.getColumnsByTableGroup();
		// Group "" holds the ungrouped columns and group "a" holds fnote. Both start with the key
		// fid.
		assertEquals(2, groups.size());
		assertEquals("", groups.get(0).item1);
		assertEquals(List.of("fid", "fbillno", "fcustomerid"), names(groups.get(0).item2));
		assertEquals("a", groups.get(1).item1);
		assertEquals(List.of("fid", "fnote"), names(groups.get(1).item2));

		DbMetadataTable entryTable = map.getCollectionProperties().get(0).getCollectionItemPropertyTypeMap().getDbTable();
		assertEquals("t_bill_entry", entryTable.getName());
		// The child table keeps its own columns first and appends fid, the parent key column.
		assertEquals(List.of("fentryid", "fqty", "fid"), names(entryTable.getColumns().toArray(new DbMetadataColumn[0])));
		assertSame(root, entryTable.getParentRelation().getParentTable());
		assertEquals("fid", entryTable.getParentRelation().getChildColumn().getName());
		// The child column takes the parent key's Long type.
		assertEquals(Long.class, entryTable.getParentRelation().getChildColumn().getClrType());
		// a column binds the value at its index in the row array
		List<SqlParameter> params = new ArrayList<>();
		// Column 1 is fqty, so it binds the array element at index 1, BigDecimal.TEN.
		entryTable.getColumns().get(1).addSqlParameter(params, new Object[] { 5L, BigDecimal.TEN, 1L });
		assertEquals(BigDecimal.TEN, params.get(0).getValue());

		DbMetadataTable localeTable = map.getCollectionProperties().get(1).getCollectionItemPropertyTypeMap().getDbTable();
		// The locale table is named after the root alias with "_L" appended. It comes second among
		// the collection maps, after entries.
		assertEquals("t_bill_L", localeTable.getName());
		assertTrue(localeTable.isLocale());
		// The locale table starts with its own key and locale id columns, then fname, then the
		// parent key fid.
		assertEquals(List.of("Fpkid", "FLocaleId", "fname", "fid"), names(localeTable.getColumns().toArray(new DbMetadataColumn[0])));

		assertEquals("t_customer", map.getComplexProperties().get(0).getComplexPropertyTypeMap().getDbTable().getName());
	}
}
