// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.property;

/** An entry entity of a form, known by its key: the property of a record that holds its rows. */
public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {

    public EntryProp(String name) {
        super(name);
    }
}
