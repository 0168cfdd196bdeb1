// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.entity;

/** An item of an entity's metadata: a field or an entry, with its key and name. */
public class EntityItem<T> {
    private String key;
    private String name;
    private String parentEntry;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The key of the entry the item belongs to, null for a head item. */
    public String getParentEntry() {
        return parentEntry;
    }

    public void setParentEntry(String parentEntry) {
        this.parentEntry = parentEntry;
    }
}
