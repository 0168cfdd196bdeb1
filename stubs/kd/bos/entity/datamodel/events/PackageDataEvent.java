// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** A list cell (of the column that is the source) of a row is formatted for display. */
public class PackageDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData) {
        super(column);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public void setFormatValue(Object value) {
        this.formatValue = value;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
