// Stand-in for the platform's privacy-centre lookup model: a table column, optionally with a value hash and locale.
package kd.bos.db.privacy.model;

public class DBPrivacyDataModel {
	private String tableName;
	private String filedName;
	private String hashValue;
	private String localeId;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public String getHashValue() {
		return hashValue;
	}

	public void setHashValue(String hashValue) {
		this.hashValue = hashValue;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}
}
