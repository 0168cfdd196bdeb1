/*
 * Holds one property of an integration object as read from its schema row. For properties that
 * hold another object, it also holds that object's properties keyed by their full names.
 * getDetailedDesc turns the flags and remark into a one-line text.
 */
package kd.isc.iscb.platform.core.mapping.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/** A property of an integration object, with the properties of the object it holds (for STRUCT and ENTRIES). */
public class PropertyModel {
    private final String name;
    private final String fullName;
    private final String label;
    private final String dataType;
    private final boolean primaryKey;
    private final boolean required;
    private final String remark;
    /**
     * Mutable and filled by callers after construction. Insertion order is kept, so child
     * properties keep their schema order.
     */
    private final Map<String, PropertyModel> childProps = new LinkedHashMap<>();

    public PropertyModel(String name, String fullName, String label, String dataType, boolean primaryKey, boolean required,
            String remark) {
        this.name = name;
        this.fullName = fullName;
        this.label = label;
        this.dataType = dataType;
        this.primaryKey = primaryKey;
        this.required = required;
        this.remark = remark;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDataType() {
        return dataType;
    }

    public Map<String, PropertyModel> getChildProps() {
        return childProps;
    }

    /** "label(type, primary key, required) remark", the parts a property has. */
    public String getDetailedDesc() {
        // Example: label null, name code, type string, primary key and required, remark "Code of
        // the item" gives "code(string, primary key, required) Code of the item". A null or empty
        // remark adds nothing after the parenthesis.
        StringBuilder sb = new StringBuilder(label == null ? name : label).append('(').append(dataType);
        if (primaryKey) {
            sb.append(", primary key");
        }
        if (required) {
            sb.append(", required");
        }
        sb.append(')');
        if (remark != null && !remark.isEmpty()) {
            sb.append(' ').append(remark);
        }
        return sb.toString();
    }
}
