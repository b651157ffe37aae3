/*
 * A database unit of work: execute runs it and returns an int, and getLevel reports its level.
 */
package kd.bos.orm.dataentity;

public interface IDatabaseTask {

    int execute();

    int getLevel();
}
