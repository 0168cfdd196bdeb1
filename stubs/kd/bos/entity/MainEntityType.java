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

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
