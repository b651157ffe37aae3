/*
 * An AutoCloseable with an extra onQueried hook, whose close throws no checked exception.
 */
package kd.bos.orm.query.hugein;

public interface AutoRelease extends AutoCloseable {
    void onQueried();

    void close();
}
