/*
 * Tests how DataEntityType describes an annotated Java bean. The type attribute gives the entity
 * name and table alias, annotated getters become properties, and complex and collection getters
 * become nested types. The test then reads and writes bean fields through the described
 * properties. Types come from a per-class cache, so each lookup returns the same instance.
 */
package kd.bos.dataentity.metadata.clr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

class DataEntityTypeTest {

	/**
	 * name and tableName come back from getName and getAlias.
	 */
	@DataEntityTypeAttribute(name = "demo_order", tableName = "t_demo_order")
	public static class Order {
		private long id;
		private String name;
		private BigDecimal amount;
		private Customer customer;
		private final List<Line> lines = new ArrayList<>();

		@SimplePropertyAttribute(name = "id", alias = "fid", isPrimaryKey = true)
		public long getId() { return id; }
		public void setId(long id) { this.id = id; }

		@SimplePropertyAttribute(name = "name", alias = "fname")
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		/**
		 * No name is given, so the property is named after the getter, "Amount". The default text
		 * "5" is what resetValue applies.
		 */
		@SimplePropertyAttribute(alias = "famount")
		@DefaultValueAttribute("5")
		public BigDecimal getAmount() { return amount; }
		public void setAmount(BigDecimal amount) { this.amount = amount; }

		@ComplexPropertyAttribute
		public Customer getCustomer() { return customer; }
		public void setCustomer(Customer customer) { this.customer = customer; }

		/**
		 * The getter has no matching setter, so the property is read-only.
		 */
		@CollectionPropertyAttribute
		public List<Line> getLines() { return lines; }

		/**
		 * The getter has no property attribute, so it is not described.
		 */
		public String getNote() { return "not described"; }
	}

	/**
	 * Customer is the complex type behind Order's customer getter. Its primary key is a String.
	 */
	public static class Customer {
		private String number;

		@SimplePropertyAttribute(name = "number", isPrimaryKey = true)
		public String getNumber() { return number; }
		public void setNumber(String number) { this.number = number; }
	}

	/**
	 * Line is the item type of Order's lines collection.
	 */
	public static class Line {
		private int qty;

		@SimplePropertyAttribute(name = "qty")
		public int getQty() { return qty; }
		public void setQty(int qty) { this.qty = qty; }
	}

	@Test
	void describeAnnotatedBeanAndReadWriteThroughIt() {
		IDataEntityType dt = OrmUtils.getDataEntityType(Order.class);
		// The cache returns the same instance both times.
		assertSame(dt, DataEntityType.getDataEntityType(Order.class));
		assertEquals("demo_order", dt.getName());
		assertEquals("t_demo_order", dt.getAlias());
		assertEquals("id", dt.getPrimaryKey().getName());
		// unannotated getters are left out, an unnamed property is named after its getter, ordinals
		// number the described ones
		Set<String> names = new HashSet<>();
		for (int i = 0; i < dt.getProperties().size(); i++) {
			// Ordinals follow the position in the property collection.
			assertEquals(i, dt.getProperties().get(i).getOrdinal());
			names.add(dt.getProperties().get(i).getName());
		}
		assertEquals(Set.of("Amount", "customer", "id", "lines", "name"), names);
		assertEquals("fname", dt.getProperties().get("name").getAlias());

		Order order = (Order) dt.createInstance();
		dt.getProperties().get("name").setValue(order, "first");
		dt.getPrimaryKey().setValue(order, 9L);
		assertEquals("first", order.getName());
		assertEquals(9L, dt.getPrimaryKey().getValue(order));

		// resetValue converts the default "5" to BigDecimal and writes it through setAmount.
		ISimpleProperty amount = (ISimpleProperty) dt.getProperties().get("Amount");
		amount.resetValue(order);
		assertEquals(new BigDecimal("5"), order.getAmount());

		IComplexProperty customer = (IComplexProperty) dt.getProperties().get("customer");
		assertSame(DataEntityType.getDataEntityType(Customer.class), customer.getComplexType());
		ICollectionProperty lines = (ICollectionProperty) dt.getProperties().get("lines");
		assertSame(DataEntityType.getDataEntityType(Line.class), lines.getItemType());
		// The item type of a collection has the owning type as its parent.
		assertSame(dt, lines.getItemType().getParent());
		Line line = (Line) lines.getItemType().createInstance();
		// setValue on the described qty property calls setQty with 3.
		lines.getItemType().getProperties().get("qty").setValue(line, 3);
		((List<Line>) lines.getValue(order)).add(line);
		assertEquals(3, order.getLines().get(0).getQty());
		// a bean without a state property always counts as dirty
		assertTrue(dt.isDirty(order));
	}

	@Test
	void beanPropertyRules() {
		IDataEntityType dt = DataEntityType.getDataEntityType(Order.class);
		// bean types look names up with their case
		assertNull(dt.getProperties().get("NAME"));
		// An empty list counts as empty.
		assertTrue(dt.getProperties().get("lines").isEmpty(new Order()));
		// a property without setter is read-only
		assertTrue(dt.getProperties().get("lines").getReadOnly());
		// Writing a read-only property throws instead of doing nothing.
		assertThrows(OrmException.class, () -> dt.getProperties().get("lines").setValue(new Order(), null));
	}
}
