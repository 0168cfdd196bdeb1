/*
 * A mutable node in a parameter tree: name, description, type, array and required flags, and child
 * parameters held by reference.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;

/** One parameter of an API description; a struct holds its child parameters. */
public class ApiParam {
    private String name;
    private String desc;
    /**
     * Defaults to STRING, so a parameter whose type is never set reads as a string.
     */
    private IscFieldType iscFieldType = IscFieldType.STRING;
    /**
     * Both flags are false until set.
     */
    private boolean array;
    private boolean required;
    /**
     * Null until set; the children list is returned as stored, not copied.
     */
    private List<ApiParam> childParams;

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

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<ApiParam> getChildParams() {
        return childParams;
    }

    public void setChildParams(List<ApiParam> childParams) {
        this.childParams = childParams;
    }
}
