/*
 * Gives the access key for connections to another platform instance through the shared key
 * builder, so both ends agree on its format.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import kd.bos.dataentity.entity.DynamicObject;

/** Connections to another platform instance. */
public final class IerpUtil {

    private IerpUtil() {
    }

    /** The access key the remote platform is given to call this one back. */
    public static String getIerpAccessKey(DynamicObject cfg) {
        return kd.isc.iscb.platform.core.connector.eas.Util.accessKey(cfg);
    }
}
