// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity or of one of its entries (rows made of it belong there). */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
