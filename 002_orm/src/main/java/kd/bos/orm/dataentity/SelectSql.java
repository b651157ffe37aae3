/*
 * Holds the pieces of a select query and of its matching count query side by side: SQL text, where
 * clause, parameter list and builder for each. It has no behaviour; the package-visible fields are
 * set and read directly.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.SqlBuilder;

public class SelectSql {
	/**
	 * sql语句
	 */
	String SelectSqlStr;

	/**
	 * 查询where部分
	 */
	String SelectWhere;

	/**
	 * 参数列表
	 */
	List<SqlParameter> SelectParams = new ArrayList<SqlParameter>();

	/**
	 * sql语句
	 */
	String CountSql; 
	/**
	 * 查询where部分
	 */
	String CountWhere;
	/**
	 * sql group by 语句部分
	 */
	String CountGroupBySqlpart;

	/**
	 * 参数列表
	 */
	List<SqlParameter> CountParams = new ArrayList<>();

	SqlBuilder SelectSqlBuild;

	SqlBuilder CountSqlBuild;
}
