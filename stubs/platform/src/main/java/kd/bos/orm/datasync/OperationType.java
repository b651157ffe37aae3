// Stand-in for the data-sync service's operation kinds.
package kd.bos.orm.datasync;

public enum OperationType {
	INSERT, UPDATE, DELETE
}
