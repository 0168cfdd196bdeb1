/*
 * Lists the kinds of mapping rule and turns a stored key back into its constant.
 */
package kd.isc.iscb.platform.core.constant;

/**
 * The kind of a mapping rule by the types of its source and target integration objects
 * ("SOURCE_TARGET", as ENTITY_TABLE); UNKNOWN when a side is no base data object.
 */
public enum MappingType {
    ENTITY_ENTITY, ENTITY_TABLE, ENTITY_ENUM, TABLE_ENTITY, TABLE_TABLE, TABLE_ENUM, ENUM_ENTITY, ENUM_TABLE,
    ENUM_ENUM, UNKNOWN;

    /** The value kept in a rule's mapping_type. */
    public String getType() {
        return name();
    }

    /** The mapping type of "SOURCE_TARGET", or UNKNOWN. */
    public static MappingType getType(String key) {
        for (MappingType t : values()) {
            // Letter case is ignored, so "entity_table" gives ENTITY_TABLE. A null or unknown key
            // falls through to UNKNOWN.
            if (t.name().equalsIgnoreCase(key)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
