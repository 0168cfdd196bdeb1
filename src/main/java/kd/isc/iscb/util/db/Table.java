/*
 * Holds a table's name and its columns, which can be read by position.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A table with its columns in database order.
 */
public class Table {

    private final String name;
    private final List<Column> fields;

    public Table(String name, List<Column> fields) {
        this.name = name;
        // Copied so later changes to the given list don't alter the table; getField throws
        // IndexOutOfBoundsException outside 0 to getFieldCount() - 1.
        this.fields = new ArrayList<>(fields);
    }

    public String getName() {
        return name;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Column getField(int index) {
        return fields.get(index);
    }
}
