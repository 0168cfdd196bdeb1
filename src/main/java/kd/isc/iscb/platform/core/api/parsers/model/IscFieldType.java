/*
 * Each constant carries the type name stored for it, and fromTypeName maps a stored name back to
 * its constant.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

/**
 * The field types of the integration's parameter models, by the type name stored in the entries.
 */
public enum IscFieldType {
    STRING("string"), STRING2("string2"), INT("int"), LONG("long"), DECIMAL("decimal"), DOUBLE("double"), BOOLEAN("boolean"),
    /**
     * STRUCT's name is upper case, unlike the rest; fromTypeName ignores case, so struct matches
     * too.
     */
    DATETIME("datetime"), DATE("date"), STRUCT("STRUCT"), IERP_FILE("ierp_file"), UNKNOWN("unknown");

    private final String typeName;

    IscFieldType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The type of a type name; an unknown name gives UNKNOWN. */
    public static IscFieldType fromTypeName(String name) {
        // The scan follows declaration order and the first match wins; null never matches.
        for (IscFieldType t : values()) {
            if (t.typeName.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
