// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The metadata of an entity: its name and its fields with their value types. */
public class MainEntityType extends DynamicObjectType {

    private String displayName;
    private kd.bos.dataentity.metadata.ISimpleProperty primaryKey;

    public MainEntityType(String name) {
        super(name);
    }

    /** An entity's type with its display name and its primary key. */
    public MainEntityType(String name, String displayName, kd.bos.dataentity.metadata.ISimpleProperty primaryKey) {
        super(name);
        this.displayName = displayName;
        this.primaryKey = primaryKey;
    }

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName == null ? super.getDisplayName() : new kd.bos.dataentity.entity.LocaleString(displayName);
    }

    @Override
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    /** Every field by name. */
    public java.util.Map<String, IDataEntityProperty> getAllFields() {
        java.util.Map<String, IDataEntityProperty> m = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            m.put(p.getName(), p);
        }
        return m;
    }

    /** The entity itself and each of its entries, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> m = new java.util.LinkedHashMap<>();
        m.put(getName(), new EntityType(getName()));
        if (kd.bos.host.Store.isEntity(getName())) {
            java.util.Set<String> columns = kd.bos.host.Store.fieldTypes(getName()).keySet();
            for (String f : kd.bos.host.Store.fields(getName())) {
                if (!columns.contains(f)) {
                    m.put(f, new EntityType(f));
                }
            }
        }
        return m;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType t = new MainEntityType(getName(), displayName, primaryKey);
        for (IDataEntityProperty p : getProperties()) {
            t.getProperties().add(p);
        }
        return t;
    }

    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty p) {
        register(p);
    }

    public void registerComplexProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p) {
        register(p);
    }

    private void register(IDataEntityProperty p) {
        if (!getProperties().containsKey(p.getName())) {
            getProperties().add(p);
        }
    }
}
