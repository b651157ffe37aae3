/*
 * Pairs two property metadata objects, returned by getFKProperty and getJoinProperty.
 */
package kd.bos.dataentity.metadata;

public interface IJoinProperty {
    IDataEntityProperty getFKProperty();

    IDataEntityProperty getJoinProperty();
}
