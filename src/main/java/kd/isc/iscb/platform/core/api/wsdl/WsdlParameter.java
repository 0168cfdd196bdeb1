/*
 * A node of the parameter tree WsdlUtil builds from XML schema: its name, documentation text,
 * field type and occurrence flags, with child nodes for STRUCT types. The type starts as STRING,
 * so a parameter whose type is never resolved reads as text. array is set for maxOccurs above 1 or
 * unbounded; nullable is set for minOccurs 0 or nillable true.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import java.util.List;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

/** An element of a WSDL message (XML schema element); a complex type holds its child elements. */
public class WsdlParameter {
    private String name;
    private String desc;
    private IscFieldType iscFieldType = IscFieldType.STRING;
    private boolean array;
    private boolean nullable;
    /**
     * Null unless a complex type was expanded; it also stays null for a STRUCT cut off at the
     * depth limit.
     */
    private List<WsdlParameter> childParams;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public IscFieldType getIscFieldType() {
        return iscFieldType;
    }

    public void setIscFieldType(IscFieldType iscFieldType) {
        this.iscFieldType = iscFieldType;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public List<WsdlParameter> getChildParams() {
        return childParams;
    }

    public void setChildParams(List<WsdlParameter> childParams) {
        this.childParams = childParams;
    }
}
