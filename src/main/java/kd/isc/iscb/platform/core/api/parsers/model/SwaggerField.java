/*
 * Filled by SwaggerApiParser.field, one per parameter or property, forming a tree through
 * properties.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;

/** A parameter or a schema property of a Swagger (OpenAPI 3) operation. */
public class SwaggerField {
    private String name;
    /**
     * One of int, long, double, date-time or object, string when the schema is missing, or
     * otherwise the raw OpenAPI type, which may be null.
     */
    private String type;
    private String description;
    /**
     * Default and example stay null when the schema gives none.
     */
    private Object defaultValue;
    private Object exampleValue;
    /**
     * Set only for parameters; for a property, the parent's requiredProperties lists the required
     * names.
     */
    private boolean required;
    /**
     * When true, type and properties describe one element of the array.
     */
    private boolean array;
    /**
     * Null for a schema without properties.
     */
    private List<SwaggerField> properties;
    /**
     * Names of required properties: empty when the schema lists none, null when there are no
     * properties.
     */
    private List<String> requiredProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getExampleValue() {
        return exampleValue;
    }

    public void setExampleValue(Object exampleValue) {
        this.exampleValue = exampleValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public List<SwaggerField> getProperties() {
        return properties;
    }

    public void setProperties(List<SwaggerField> properties) {
        this.properties = properties;
    }

    public List<String> getRequiredProperties() {
        return requiredProperties;
    }

    public void setRequiredProperties(List<String> requiredProperties) {
        this.requiredProperties = requiredProperties;
    }
}
