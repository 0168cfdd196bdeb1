/*
 * Asks a remote web application for its data centers and returns the parsed JSON as it arrives.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/** Metadata of a K3Cloud system, asked from its web application. */
public final class K3CloudUtil {

    private K3CloudUtil() {
    }

    /** The data centers of the system: a list of codes or a map of code to name, as it answers. */
    public static Object getDataCenterList(String protocol, String ip, String port, String webApp) {
        String app = webApp == null ? "" : webApp.startsWith("/") ? webApp : "/" + webApp;
        return Json.toObject(NetUtil.httpGet((protocol == null ? "http" : protocol) + "://" + ip + ":" + port + app
                + "/isc/dataCenters", "UTF-8", null));
    }
}
