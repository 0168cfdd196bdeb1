// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of a record's type. */
public class DynamicProperty extends IDataEntityProperty {
    public DynamicProperty(String name) {
        super(name);
    }

    public DynamicProperty(String name, Class<?> type) {
        super(name, type);
    }
}
