// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/** An entity's metadata: its key, name, table and items (fields and entries). */
public class EntityMetadata {
    private String key;
    private String name;
    private String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void addItem(EntityItem<?> item) {
        items.add(item);
    }
}
