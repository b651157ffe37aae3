/*
 * Gives each supported database kind a fixed integer code, which getValue returns.
 */
package kd.bos.orm.sequence;

public enum DBType {
    Oracle(2), SQLServer(3), Postgres(5), MySQL(6), DM(11);

    private int nCode;

    private DBType(int _nCode) {
        this.nCode = _nCode;
    }

    public int getValue() {
        return nCode;
    }
}
