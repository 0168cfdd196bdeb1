/*
 * Reads the version a remote connector reports: one HTTP GET as UTF-8, the trimmed reply parsed as
 * a double, and any reply that isn't a number turned into IscBizException.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

/** The version of the connector installed on a remote system, as it tells it. */
public final class ConnectorVersion {

    private ConnectorVersion() {
    }

    /** Gets the URL and reads the answer as a version number such as 4.2. */
    public static double get(String url) {
        String text = NetUtil.httpGet(url, "UTF-8", null).trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            // The reply text goes into the message, so the caller sees what the system actually
            // answered when it wasn't a number such as 4.2.
            throw new IscBizException(String.format(ResManager.loadKDString("无法识别连接器版本：%s",
                    "ConnectorVersion_0", "isc-iscb-platform-core"), text), e);
        }
    }
}
