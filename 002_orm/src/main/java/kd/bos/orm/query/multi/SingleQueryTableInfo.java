/*
 * Describes one table of a single query, either the FROM table or a joined table, with its entity
 * type, alias and full object name. Instances come from the two static factories. A joined table
 * copies all of these from the JoinTableInfo and its entity item. A FROM table uses the full
 * object name as its alias, or the entity type's name when that full name has zero length.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;

class SingleQueryTableInfo {
    /**
     * fromTable is true only for the FROM table, and joinTable is then null.
     */
    boolean fromTable;
    JoinTableInfo joinTable;
    IDataEntityType entityType;
    String tableAlias;
    String fullObjectName;

    static SingleQueryTableInfo createSingleQueryTableInfoByJoinTable(JoinTableInfo joinTable) {
        SingleQueryTableInfo ti = new SingleQueryTableInfo();
        ti.fromTable = false;
        ti.joinTable = joinTable;
        ti.entityType = joinTable.getEntityItem().entityType;
        ti.tableAlias = joinTable.getTableAlias();
        ti.fullObjectName = joinTable.getEntityItem().getFullObjectName();

        return ti;
    }

    static SingleQueryTableInfo createSingleQueryTableInfoByFromTable(IDataEntityType entityType, String fullObjName) {
        SingleQueryTableInfo ti = new SingleQueryTableInfo();
        ti.fromTable = true;
        ti.joinTable = null;
        ti.entityType = entityType;
        ti.tableAlias = 0 == fullObjName.length() ? entityType.getName() : fullObjName;
        ti.fullObjectName = fullObjName;
        return ti;
    }

    boolean isFromTable() {
        return fromTable;
    }

    String getTableAlias() {
        return tableAlias;
    }

    String getFullObjectName() {
        return fullObjectName;
    }

}
