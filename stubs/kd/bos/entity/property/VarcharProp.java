// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** A text field. */
public class VarcharProp extends ISimpleProperty {
    public VarcharProp(String name) {
        super(name);
    }
}
