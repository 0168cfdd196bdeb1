// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.metadata.dynamicobject;

/** A field holding a plain value. */
public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> type) {
        super(name, type);
    }

    /** A field with a default value. */
    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        // The default value is dropped in this stub, unlike the platform, where the field keeps
        // it.
        super(name, type);
    }
}
