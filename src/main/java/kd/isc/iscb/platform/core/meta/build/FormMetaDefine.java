/*
 * A plain holder of an intermediate table's definition: FormMetaDefineUtil fills it and
 * FormMetaDesign reads it. The top-level field list and each field's children list are mutable,
 * returned as they are, and filled after construction. FormMetaDesign reads FieldDefine's
 * package-private fields directly rather than through getters.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What an intermediate table (isc_buildmeta) defines: the form's number and name, its table, its
 * app, and its fields; a field of type "entries" holds the fields of an entry.
 */
public class FormMetaDefine {
    private final String number;
    private final String name;
    private final String tableName;
    /**
     * Held exactly as read from the record's bizapp property.
     */
    private final Object bizApp;
    /**
     * getFields returns this list itself, and the reader appends the top-level fields to it.
     */
    private final List<FieldDefine> fields = new ArrayList<FieldDefine>();

    public FormMetaDefine(String number, String name, String tableName, Object bizApp) {
        this.number = number;
        this.name = name;
        this.tableName = tableName;
        this.bizApp = bizApp;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public Object getBizApp() {
        return bizApp;
    }

    public List<FieldDefine> getFields() {
        return fields;
    }

    /** A field: key, name, type, column (or an entry's table), flags and settings (length, items). */
    public static class FieldDefine {
        final String key;
        final String name;
        final String type;
        final String tableField;
        final boolean inList;
        final boolean inSearch;
        final boolean required;
        /**
         * When built by FormMetaDefineUtil this is never null; it is an empty map when the JSON is
         * not an object. FormMetaDesign reads "length" from it for varchar fields.
         */
        final Map<String, Object> settings;
        /**
         * FormMetaDesign uses these only for top-level "entries" fields. A child whose own type is
         * "entries" hits its unsupported-type error.
         */
        final List<FieldDefine> children = new ArrayList<FieldDefine>();

        public FieldDefine(String key, String name, String type, String tableField, boolean inList, boolean inSearch,
                boolean required, Map<String, Object> settings) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.tableField = tableField;
            this.inList = inList;
            this.inSearch = inSearch;
            this.required = required;
            this.settings = settings;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public List<FieldDefine> getChildren() {
            return children;
        }
    }
}
