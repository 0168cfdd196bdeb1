// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a record: its entity name and the fields it has. */
public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table of the type; the stand-in names it as the type. */
    public String getAlias() {
        return name;
    }

    /** The primary key field, "id". */
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return new kd.bos.dataentity.metadata.ISimpleProperty("id");
    }

    public String getExtendName() {
        return name;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String key) {
        IDataEntityProperty p = properties.get(key);
        return p == null || p instanceof DynamicProperty ? (DynamicProperty) p : new DynamicProperty(p.getName(), p.getPropertyType());
    }

    /** A field that holds entry rows. */
    public void addEntry(String key) {
        IDataEntityProperty p = properties.get(key);
        if (!(p instanceof kd.bos.entity.property.EntryProp)) {
            properties.remove(p);
            properties.add(new kd.bos.entity.property.EntryProp(key));
        }
    }

    public void addField(String key) {
        if (!properties.containsKey(key)) {
            properties.add(new DynamicProperty(key));
        }
    }

    /** A field that holds a record of another entity: the platform's reference (base data) field. */
    public void addReference(String key, String entity) {
        IDataEntityProperty p = properties.get(key);
        if (!(p instanceof kd.bos.entity.property.BasedataProp)) {
            properties.remove(p);
            properties.add(new kd.bos.entity.property.BasedataProp(key, entity));
        }
    }
}
