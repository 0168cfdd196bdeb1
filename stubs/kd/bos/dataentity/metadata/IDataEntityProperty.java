// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.metadata;

/** A field of an entity: its name and (when known from its column) the type of its values. */
public class IDataEntityProperty {
    private final String name;
    private final Class<?> type;

    public IDataEntityProperty(String name) {
        this(name, Object.class);
    }

    public IDataEntityProperty(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /** The Java type of the field's values. */
    public Class<?> getPropertyType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
