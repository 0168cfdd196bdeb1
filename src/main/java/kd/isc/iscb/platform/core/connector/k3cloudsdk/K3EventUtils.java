package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;

/** The event bindings the connector on a K3Cloud system keeps for this platform. */
public final class K3EventUtils {

    private K3EventUtils() {
    }

    /** A page of the event bindings of this platform's isc hub, one row of texts each. */
    public static List<List<String>> queryEventBnd(ConnectionWrapper cn, int start, int limit) {
        Object rows = K3CloudWebApiFactory.get(cn, "isc/connector/eventBindings?isc_hub="
                + java.net.URLEncoder.encode(ConnectorUtil.getIscHub(cn.getConfig()), java.nio.charset.StandardCharsets.UTF_8)
                + "&start=" + start + "&limit=" + limit);
        List<List<String>> out = new ArrayList<>();
        if (rows instanceof List) {
            for (Object row : (List<?>) rows) {
                List<String> r = new ArrayList<>();
                for (Object v : (List<?>) row) {
                    r.add(D.s(v));
                }
                out.add(r);
            }
        }
        return out;
    }
}
