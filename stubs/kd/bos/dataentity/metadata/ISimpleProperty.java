// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.metadata;

/** A simple (non-entry, non-reference) field. */
public class ISimpleProperty extends IDataEntityProperty {
    public ISimpleProperty(String name) {
        super(name);
    }
}
