package kd.bos.orm.query.crud.read;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

/**
 * The select list of all persisted fields of an entity, for queries that name none: simple
 * fields, references as "prop.id", the fields of the multi-language table and, when asked, the
 * entries with their fields (each level with its primary key).
 */
public class SelectFieldBuilder {

	private final String entityName;
	private final Map<String, IDataEntityType> entityTypeCache;

	public SelectFieldBuilder(String entityName, Map<String, IDataEntityType> entityTypeCache) {
		this.entityName = entityName;
		this.entityTypeCache = entityTypeCache;
	}

	/**
	 * Fields are joined by commas; duplicates are dropped and the first-seen order is kept.
	 */
	public String buildSelectFields(boolean withEntries) {
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
		Set<String> fields = new LinkedHashSet<>();
		collect("", dt.getProperties(), withEntries, fields);
		return String.join(",", fields);
	}

	/**
	 * prefix is the dotted path of the enclosing entries, "" at the root.
	 */
	private void collect(String prefix, DataEntityPropertyCollection ps, boolean withEntries, Set<String> fields) {
		for (IDataEntityProperty dp : ps) {
			if (dp instanceof DynamicLocaleProperty) {
				// the language table's own keys are not fields of the entity
				for (IDataEntityProperty p : ((DynamicLocaleProperty) dp).getDynamicCollectionItemPropertyType().getProperties()) {
					String name = p.getName().toLowerCase();
					// The key names are compared in lower case.
					if (!name.equals("pkid") && !name.equals("localeid") && !ORMUtil.isDbIgnore(p)) {
						fields.add(prefix + p.getName());
					}
				}
			} else if (dp instanceof ICollectionProperty) {
				// Multi-basedata collections are never expanded. Once one entry level is taken,
				// nested entries are always taken too.
				if (withEntries && !ORMConfiguration.isMulBasedataProp(dp)) {
					collect(prefix + dp.getName() + '.', ((ICollectionProperty) dp).getItemType().getProperties(), true, fields);
				}
			} else if (dp instanceof IComplexProperty) {
				if (!dp.isDbIgnore()) {
					// A reference selects its entity's primary key. A reference "customer" with
					// key "id" under entry "entryentity" gives "entryentity.customer.id".
					fields.add(prefix + dp.getName() + '.' + ((IComplexProperty) dp).getComplexType().getPrimaryKey().getName());
				}
			} else if (!ORMUtil.isDbIgnore(dp)) {
				fields.add(prefix + dp.getName());
			}
		}
	}
}
