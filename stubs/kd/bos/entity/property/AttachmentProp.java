// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** An attachment field (its control in the entity's form description is typed "AttachmentEdit"). */
public class AttachmentProp extends IDataEntityProperty {
    public AttachmentProp(String name) {
        super(name, Object.class);
    }
}
