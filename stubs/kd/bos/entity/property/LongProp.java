// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** A whole-number field. */
public class LongProp extends ISimpleProperty {
    public LongProp(String name) {
        super(name);
    }
}
