package kd.bos.orm.query.multi;

import kd.bos.orm.ORMHint;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;

/**
 * One JOIN of a single query: table tableAlias ON tableAlias.field = joinTableAlias.joinField,
 * plus an optional fixed condition and an ON filter.
 */
public class JoinTableInfo {

	private final EntityItem entityItem;
	private final JoinTableTypeEnum joinTableType;
	private String table;
	private ORMHint.JoinHint join;
	private String tableAlias;
	private String field;
	private String joinField;
	private String joinTableAlias;
	private String andExpress;
	private QFilter joinFilter;
	private Object[] joinParameters;

	public JoinTableInfo(EntityItem entityItem, JoinTableTypeEnum joinTableType) {
		this.entityItem = entityItem;
		this.joinTableType = joinTableType;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	public JoinTableTypeEnum getJoinTableType() {
		return joinTableType;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public ORMHint.JoinHint getJoin() {
		return join;
	}

	public void setJoin(ORMHint.JoinHint join) {
		this.join = join;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getJoinField() {
		return joinField;
	}

	public void setJoinField(String joinField) {
		this.joinField = joinField;
	}

	public String getJoinTableAlias() {
		return joinTableAlias;
	}

	public void setJoinTableAlias(String joinTableAlias) {
		this.joinTableAlias = joinTableAlias;
	}

	/**
	 * A condition ANDed to the ON clause as written (already alias-qualified).
	 */
	public void setAndExpress(String andExpress) {
		this.andExpress = andExpress;
	}

	public void setJoinFilter(QFilter joinFilter) {
		this.joinFilter = joinFilter;
	}

	public QFilter getJoinFilters() {
		return joinFilter;
	}

	/**
	 * The parameters of the ON filter, as rendered by the last toJoinSql; null before or without a
	 * filter.
	 */
	public Object[] getJoinParameters() {
		return joinParameters;
	}

	/**
	 * A shallow copy, so that one use can change join field and alias without touching the shared
	 * info.
	 */
	public JoinTableInfo copy() {
		// Shares entityItem, joinFilter and the joinParameters array with the original. Setting a
		// field on the copy leaves the original alone, but changing the filter affects both.
		JoinTableInfo c = new JoinTableInfo(entityItem, joinTableType);
		c.table = table;
		c.join = join;
		c.tableAlias = tableAlias;
		c.field = field;
		c.joinField = joinField;
		c.joinTableAlias = joinTableAlias;
		c.andExpress = andExpress;
		c.joinFilter = joinFilter;
		c.joinParameters = joinParameters;
		return c;
	}

	public String toJoinSql(String routeKey, boolean crossOr, QContext ctx) {
		// Both sides go through the context's short aliases, so the ON clause names the same
		// aliases as the rest of the SQL.
		String alias = ctx.getSimpleEntityAlias(tableAlias);
		StringBuilder sql = new StringBuilder(128);
		// Only INNER gives an inner join; any other hint, null included, gives LEFT JOIN. The
		// table may come back qualified by its database when it lives on another route.
		sql.append("\r\n").append(join == ORMHint.JoinHint.INNER ? "INNER JOIN " : "LEFT JOIN ")
				.append(TenantAccountCrossDBRuntime.getCrossDBTable(table, routeKey, crossOr)).append(' ').append(alias)
				.append(" ON ").append(alias).append('.').append(field).append('=')
				.append(ctx.getSimpleEntityAlias(joinTableAlias)).append('.').append(joinField);
		// An empty expression adds nothing.
		if (andExpress != null && andExpress.length() > 0) {
			sql.append(" AND ").append(andExpress);
		}
		// Reset on every render, so parameters of an earlier filter never stick. Read
		// getJoinParameters only after this call; they follow the order of the ? in this SQL.
		joinParameters = null;
		if (joinFilter != null) {
			QParameter qp = joinFilter.toQParameter(ctx);
			// Parenthesised so an OR inside the filter stays within the AND.
			sql.append(" AND (").append(qp.getSql()).append(')');
			joinParameters = qp.getParameters();
		}
		return sql.toString();
	}

}
