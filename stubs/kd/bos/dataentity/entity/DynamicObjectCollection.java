// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry entity, or the records of a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final DynamicObject parent;
    private java.util.Map<String, Object> rowDefaults = java.util.Collections.emptyMap();

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }

    /** A row added to an entry knows the record it belongs to. */
    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        if (row != null) {
            row.seq = size() + 1;
        }
        return super.add(row);
    }

    /** The values a new row's fields start with (the form's defaults of this entry's fields). */
    public void setRowDefaults(java.util.Map<String, Object> defaults) {
        rowDefaults = defaults;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        rowDefaults.forEach(row::set);
        add(row);
        return row;
    }
}
