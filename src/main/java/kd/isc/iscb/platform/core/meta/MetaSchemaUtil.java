package kd.isc.iscb.platform.core.meta;

import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.misc.Hash;

/**
 * Integration objects (isc_metadata_schema): their ids, and their properties read anew from the
 * system they describe.
 */
public final class MetaSchemaUtil {

    private MetaSchemaUtil() {
    }

    /**
     * The id of the schema of a type, data source and name: the same three always give the same
     * positive id, so a schema published or synchronised again finds its own record.
     */
    public static long getHashId(MetaType type, long group, String name) {
        return Hash.mur(type.name(), group, name) & Long.MAX_VALUE;
    }
}
