package kd.bos.orm.query.oql.g.expr;

/**
 * Capture segment type from OQL
 *
 */
public enum SegmentType {
    /**
     * One value per OQL clause kind: select, where, order by, group by.
     */
    select_fields,
    where_filters,
    orderbys,
    groupbys
}
