/*
 * Holds, for one table with privacy columns, the alias of its key column and two maps from column
 * name to TempField: one for plain columns and one for multi-language columns. PrivacyDataSetIter
 * reads pkAlias and both maps to build its per-table lookups. The root-table key alias and table
 * name are only stored and returned here.
 */
package kd.bos.orm.query.privacy;

import java.util.Map;

public class PrivacyFieldInfo {

		//根表主键别名
		private String rootTablePkAlias;

		//本级表名
		private String tableName;

		//本级表主键别名
		private String pkAlias;

		private Map<String, TempField> columnToField;

		private Map<String, TempField> multiLangColumnToField;

		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getPkAlias() {
			return pkAlias;
		}

		public void setPkAlias(String pkAlias) {
			this.pkAlias = pkAlias;
		}

		public String getRootTablePkAlias() {
			return rootTablePkAlias;
		}

		public void setRootTablePkAlias(String rootTablePkAlias) {
			this.rootTablePkAlias = rootTablePkAlias;
		}

		public Map<String, TempField> getColumnToField() {
			return columnToField;
		}

		public void setColumnToField(Map<String, TempField> columnToField) {
			this.columnToField = columnToField;
		}

		public Map<String, TempField> getMultiLangColumnToField() {
			return multiLangColumnToField;
		}

		public void setMultiLangColumnToField(Map<String, TempField> multiLangColumnToField) {
			this.multiLangColumnToField = multiLangColumnToField;
		}

	}
