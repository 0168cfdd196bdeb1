// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The stored values of a record. */
public interface IDataStorage {
    Object getLocalValue(IDataEntityProperty property);
}
