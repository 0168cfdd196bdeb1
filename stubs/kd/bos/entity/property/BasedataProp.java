// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.property;

/** A reference field: it holds a record of another entity. */
public class BasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, kd.bos.dataentity.entity.DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
