/*
 * Gives the access key for database proxy connections through the shared key builder, so proxies
 * get keys in the same format as the other connection kinds.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import kd.bos.dataentity.entity.DynamicObject;

/** Connections through a database (or SAP, SFTP) proxy installed at the customer's. */
public final class Util {

    private Util() {
    }

    /** The access key the proxy is given to call this platform back. */
    public static String getDbProxyAccessKey(DynamicObject cfg) {
        return kd.isc.iscb.platform.core.connector.eas.Util.accessKey(cfg);
    }
}
