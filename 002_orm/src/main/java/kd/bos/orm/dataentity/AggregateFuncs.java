/*
 * Parses aggregate expressions such as "sum(t.amount)" when the object is built, storing three
 * parallel arrays: the lower-cased function name, the field, and a column alias. getSelectFields
 * then renders the field and alias pairs as a comma-separated select list. Only sum and count are
 * accepted. An unsupported function or malformed text ends in a KDException with the SQL error
 * code.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class AggregateFuncs {

	private static final String[] supportFuncsArr = new String[] { "sum", "count" };

	private static final Set<String> supportFuncs = new HashSet<>(Arrays.asList(supportFuncsArr));

	/**
	 * Read from the system property orm.field.alias.maxlength, default 22; a longer generated
	 * alias is replaced by a numbered one.
	 */
	private static final int maxLength = Integer.getInteger("orm.field.alias.maxlength", 22);

	private String[] funcs;

	private String[] fields;

	private String[] aliasFields;

	public AggregateFuncs(String... functions) {
		analyseFuncs(functions);
	}

	public String[] getFuncs() {
		return this.funcs;
	}

	public String[] getFields() {
		return this.fields;
	}

	public String[] getAliasFields() {
		return this.aliasFields;
	}

	public String getSelectFields() {
		// The set removes repeated "field alias" pairs, so passing "sum(a)" twice yields one
		// entry, and HashSet order means the output need not follow the input order.
		Set<String> selectFields = new HashSet<>(this.fields.length);
		for (int i = 0; i < this.fields.length; i++) {
			selectFields.add(this.fields[i] + " " + aliasFields[i]);
		}
		StringBuilder selectFieldsBuilder = new StringBuilder(this.fields.length * 8);
		for (String field : selectFields) {
			selectFieldsBuilder.append(field).append(',');
		}
		// Drops the trailing comma. With no functions the builder is empty and substring(0, -1)
		// throws StringIndexOutOfBoundsException.
		return selectFieldsBuilder.substring(0, selectFieldsBuilder.length() - 1);
	}

	private void analyseFuncs(String[] functions) {
		try {
			List<String> fieldList = new ArrayList<>(functions.length);
			List<String> funcList = new ArrayList<>(functions.length);
			List<String> aliasFieldList = new ArrayList<>(functions.length);
			// 递增序列，用作分割别名
			int sizeFlag = 0;
			for (String func : functions) {
				// Text before the first '(' is the function name. With no '(' indexOf returns -1,
				// substring throws, and the catch below wraps the error.
				String funcType = func.substring(0, (func.indexOf('('))).toLowerCase();
				if (!supportFuncs.contains(funcType)) {
					throw new KDException(
							"aggregate func not support func=" + func + "the support funcs is " + Arrays.toString(supportFuncsArr));
				}
				String fieldName = func.substring(func.indexOf('(') + 1, func.indexOf(')'));
				funcList.add(funcType);
				// Only the first word inside the parentheses is kept, so "sum( amount desc )"
				// gives the field "amount".
				String[] strArr = fieldName.trim().split(" ");
				fieldName = strArr[0];
				fieldList.add(fieldName);
				// Example: "sum(t.amount)" gives "sum_t_amount" (12 characters).
				// "count(entryentity.materialqty)" gives 29 characters, over 22, so as the first
				// function it becomes "count_alias_0".
				String alais = funcType + "_" + fieldName.replaceAll("\\.", "_");
				if (alais.length() > maxLength) {
					alais = funcType + "_alias_" + sizeFlag;
				}
				aliasFieldList.add(alais);
				// Counts every function processed, so numbered aliases follow input positions
				// rather than only the renamed ones.
				sizeFlag++;
			}

			this.fields = fieldList.toArray(new String[0]);
			this.funcs = funcList.toArray(new String[0]);
			this.aliasFields = aliasFieldList.toArray(new String[0]);
		} catch (Exception e) {
			// Also catches the KDException thrown for an unsupported function, so that message
			// arrives as the cause of this one.
			throw new KDException(e, BosErrorCode.sQL, "param funcs error funcs=" + Arrays.toString(functions));
		}
	}

}
