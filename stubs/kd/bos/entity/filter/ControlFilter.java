// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.filter;

import java.util.List;

/** A filter a list's filter panel holds on one field: its compare type and values. */
public class ControlFilter {
    private final String fieldName;
    private final String compareType;
    private final List<Object> value;

    public ControlFilter(String fieldName, String compareType, List<Object> value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public List<Object> getValue() {
        return value;
    }
}
