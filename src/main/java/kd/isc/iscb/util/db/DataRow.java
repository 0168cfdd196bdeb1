/*
 * Wraps a copy of one row's label-to-value map and reads it by label or by position. An exact
 * label match is tried before a case-insensitive scan. Every change through the Map view is
 * refused, while toMap gives a changeable copy with the same lookup.
 */
package kd.isc.iscb.util.db;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One read-only result row: column labels, as the database reports them, mapped to values in
 * column order. get and getValue also find a column whose label differs only in case.
 */
public class DataRow extends AbstractMap<String, Object> {

    private final Map<String, Object> values;

    public DataRow(Map<String, Object> values) {
        // Copying keeps the row independent of the caller's map, and LinkedHashMap keeps the
        // column order that getValue(int) relies on.
        this.values = new LinkedHashMap<>(values);
    }

    public Object getValue(String column) {
        return get(column);
    }

    /**
     * The value of the column at the 0-based position.
     */
    public Object getValue(int index) {
        // A position is found by walking the values in order, so the cost grows with the index; a
        // negative or too large index throws.
        int i = 0;
        for (Object value : values.values()) {
            if (i++ == index) {
                return value;
            }
        }
        throw new IndexOutOfBoundsException("Column " + index + " of " + values.size());
    }

    @Override
    public Object get(Object column) {
        // When two labels differ only in case, an exact match wins; otherwise the first in column
        // order does.
        String key = findKey(column);
        return key == null ? null : values.get(key);
    }

    @Override
    public boolean containsKey(Object column) {
        return findKey(column) != null;
    }

    /**
     * A modifiable copy with the labels as the database reports them; like the row, its get also
     * finds a label that differs only in case.
     */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<String, Object>(values) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object get(Object column) {
                // Exact keys, and non-string keys such as null, use the plain lookup.
                if (super.containsKey(column) || !(column instanceof String)) {
                    return super.get(column);
                }
                for (Map.Entry<String, Object> e : entrySet()) {
                    if (e.getKey().equalsIgnoreCase((String) column)) {
                        return e.getValue();
                    }
                }
                return null;
            }
        };
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Wrapped as unmodifiable, so setValue or removing through the iterator throws; put is
        // refused by AbstractMap itself.
        return Collections.unmodifiableMap(values).entrySet();
    }

    @Override
    public int size() {
        return values.size();
    }

    private String findKey(Object column) {
        // A non-string column, null included, is never found.
        if (!(column instanceof String)) {
            return null;
        }
        if (values.containsKey(column)) {
            return (String) column;
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase((String) column)) {
                return key;
            }
        }
        return null;
    }
}
