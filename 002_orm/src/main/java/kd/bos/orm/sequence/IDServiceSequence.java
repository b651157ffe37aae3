/*
 * Hands out blocks of ids from the DB id service instead of a database sequence object, through
 * one shared instance. Repair is switched off: repairMaxSeq reports false and repairMaxValue does
 * nothing, so callers skip the repair path.
 */
package kd.bos.orm.sequence;

import kd.bos.db.DB;

/**
 * 单实例，通过id-service生成序列
 */
public class IDServiceSequence extends Sequence {

    /**
     * id-service开关
     */
    final static boolean enableIDService = true;

    final static IDServiceSequence instance = new IDServiceSequence();

    /**
     * Passes a null route, because ids come from DB.genIntIds and DB.genLongIds rather than from
     * queries on a route.
     */
    private IDServiceSequence() {
        super(null);
    }

    @Override
    public <T> T[] getSequence(T[] emptyArrayForType, String tableName, int count) {
        // Only an Integer element type takes the int path; every other element type gets Long
        // values.
        Class<?> type = emptyArrayForType.getClass().getComponentType();
        if (type == Integer.class) {
            int[] ids = DB.genIntIds(tableName, count);
            Integer[] ret = new Integer[count];
            for (int i = 0; i < count; i++) {
                ret[i] = ids[i];
            }
            return (T[]) ret;
        }
        else {
            long[] ids = DB.genLongIds(tableName, count);
            Long[] ret = new Long[count];
            for (int i = 0; i < count; i++) {
                ret[i] = ids[i];
            }
            return (T[]) ret;
        }
    }

    @Override
    public boolean repairMaxSeq() {
        return false;
    }

    @Override
    public void repairMaxValue(String seqName, String tableName, long seqValue) {
        // do nothing
        return;
    }

}
