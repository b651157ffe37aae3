// Stand-in for the platform's privacy-centre read model: the rows (ids) and columns of one table to read.
package kd.bos.db.privacy.model;

import java.util.List;
import java.util.Set;

public class DBIdQueryModel {
	private String tableName;
	private List<Object> ids;
	private Set<String> fields;
	private Set<String> multiField;
	private String localeId;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<Object> getIds() {
		return ids;
	}

	public void setIds(List<Object> ids) {
		this.ids = ids;
	}

	public Set<String> getFields() {
		return fields;
	}

	public void setFields(Set<String> fields) {
		this.fields = fields;
	}

	public Set<String> getMultiField() {
		return multiField;
	}

	public void setMultiField(Set<String> multiField) {
		this.multiField = multiField;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}
}
