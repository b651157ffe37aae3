/*
 * Checks full-text filters on a table with name and note columns where only name is declared as
 * indexed. Without the engine property the filters match by text. With the engine on and the
 * entity listed, saves and deletes keep t_fulltext_value up to date, and the query SQL filters on
 * the ids taken from it. The AfterEach hook clears both properties.
 */
package kd.bos.orm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.query.ORMEntityInvokerImpl;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;

/** full-text match filters, by LIKE without an engine and by the engine's ids with one, whose index saves keep. */
class FullTextJobTest {
	private static final DBRoute ROUTE = new DBRoute("test");

	@AfterEach
	void turnOff() {
		System.clearProperty("elasticsearch.server.quicksearch");
		System.clearProperty("fulltext.custsync.entities");
	}

	@Test
	void withoutAnEngineMatchesByLikeOnTheFields() {
		ORM orm = createAndSave("job_ft");
		// "apple" appears in the names of rows 1 and 2.
		assertEquals("[1, 2]", ids(orm, "job_ft", QFilter.ftlike("apple", "name")));
		// "green" matches only row 2, across name and note.
		assertEquals("[2]", ids(orm, "job_ft", QFilter.match("green", "name", "note")));
		// Row 1 has "red", and row 3 has "red" and "sweet", so the result is rows 1 and 3.
		assertEquals("[1, 3]", ids(orm, "job_ft", QMatches.ftlike(new String[] { "red", "sweet" }, "name", "note")));
		// Only row 3's name holds both words.
		assertEquals("[3]", ids(orm, "job_ft", QFilter.ftlikeMultiValue("red cherry", "name")));
	}

	@Test
	void withAnEngineSavesKeepTheIndexAndFiltersQueryItsIds() {
		System.setProperty("elasticsearch.server.quicksearch", "enable=true");
		System.setProperty("fulltext.custsync.entities", "job_ft2");
		ORM orm = createAndSave("job_ft2");
		// Only name is indexed, so each row's index value is its name.
		assertEquals("[1|red apple, 2|green apple, 3|red cherry]",
				JobTables.rows("SELECT fid, fvalue FROM t_fulltext_value WHERE findex = 'job_ft2' ORDER BY fid"));
		DynamicObject third = orm.getById("job_ft2", 3L);
		third.set("name", "apple pie");
		// Saving again replaces row 3's indexed value with "apple pie", so "apple" now matches all
		// three rows.
		orm.save(third);
		assertEquals("[1, 2, 3]", ids(orm, "job_ft2", QFilter.ftlike("apple", "name")));
		// With the engine on, the WHERE clause becomes the id list found through the index.
		assertTrue(orm.getQuerySql("job_ft2", "id", QFilter.ftlike("apple", "name").toArray(), null, 0, -1).getValue().getSql()
				.endsWith("WHERE A.fid in (1,2,3)"));
		// Deleting row 1 also removes its index row.
		orm.delete("job_ft2", 1L);
		assertEquals("[2|green apple, 3|apple pie]", JobTables.rows("SELECT fid, fvalue FROM t_fulltext_value WHERE findex = 'job_ft2' ORDER BY fid"));
	}

	private static ORM createAndSave(String name) {
		DB.execute(ROUTE, "DROP TABLE IF EXISTS t_" + name, null);
		DB.execute(ROUTE, "CREATE TABLE t_" + name + " (fid BIGINT PRIMARY KEY, fname VARCHAR(50), fnote VARCHAR(50))", null);
		// The anonymous subtype declares name as the only full-text field.
		DynamicObjectType dt = Jobs.type(new DynamicObjectType(name) {
			@Override
			public Set<String> getFullIndexFields() {
				return Set.of("name");
			}
		}, "t_" + name, ROUTE.getRouteKey());
		dt.registerSimpleProperty(Jobs.simple("name", String.class, "fname", Types.VARCHAR, false));
		dt.registerSimpleProperty(Jobs.simple("note", String.class, "fnote", Types.VARCHAR, false));
		ORMEntityInvokerImpl.register(dt);
		ORM orm = ORM.create();
		// Becomes ids 1 to 3 in this order, each with its name and note.
		String[][] rows = { { "red apple", "crisp" }, { "green apple", "sour" }, { "red cherry", "sweet" } };
		for (int i = 0; i < rows.length; i++) {
			DynamicObject obj = orm.newDynamicObject(name);
			obj.set("id", i + 1L);
			obj.set("name", rows[i][0]);
			obj.set("note", rows[i][1]);
			orm.save(obj);
		}
		return orm;
	}

	/**
	 * Returns the ids that match, ordered by id, as a list string such as "[1, 2]".
	 */
	private static String ids(ORM orm, String entityName, QFilter filter) {
		List<Object> ids = new ArrayList<>();
		orm.query(entityName, "id", filter.toArray(), "id").forEach(o -> ids.add(o.get("id")));
		return ids.toString();
	}
}
