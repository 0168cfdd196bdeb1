/*
 * Drives the connector installed on a remote system by sending JSON POSTs to paths under the
 * connection's HTTP address. connect builds a wrapper that holds that address. deploy, undeploy
 * and callbackTest each build an ordered map body and send it through post, which needs that
 * wrapper type because it reads the base URL from it. deploy gives the remote side this hub, the
 * server URL, the permission mode and an access key for calling back. undeploy takes the hub as a
 * parameter instead of reading it from the configuration.
 */
package kd.isc.iscb.platform.core.connector.eas;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.connector.HttpConnectionWrapper;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * EAS systems over HTTP with this platform's connector installed on them: deployed from here,
 * they push events, and their database is queried through the connector.
 */
public class EasConnectionFactory extends HttpConnectionFactory {

    @Override
    public ConnectionWrapper connect(DynamicObject config) {
        return new EasConnectionWrapper(this, config, getHttpURL(config));
    }

    @Override
    public boolean supportsRemoteDeploy() {
        return true;
    }

    @Override
    public boolean supportsEvent() {
        return true;
    }

    @Override
    public void deploy(ConnectionWrapper cn, String serverURL, String adminPassword, PermissionMode mode) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", ConnectorUtil.getIscHub(cn.getConfig()));
        body.put("server_url", serverURL);
        // String.valueOf turns a null mode into the text "null" instead of throwing.
        body.put("permission_mode", String.valueOf(mode));
        body.put("admin_password", adminPassword);
        // Building the access key throws when the configuration has no proxy user, so deploy fails
        // before anything is posted.
        body.put("access_key", Util.getEasAccessKey(cn.getConfig()));
        post(cn, "isc/connector/deploy", body);
    }

    @Override
    public void undeploy(ConnectionWrapper cn, String iscHub, String serverURL, String adminPassword) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", iscHub);
        body.put("server_url", serverURL);
        body.put("admin_password", adminPassword);
        post(cn, "isc/connector/undeploy", body);
    }

    /** The connector on the EAS system calls this server back at the address it was deployed with. */
    @Override
    public void callbackTest(ConnectionWrapper cn) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", ConnectorUtil.getIscHub(cn.getConfig()));
        post(cn, "isc/connector/callbackTest", body);
    }

    private static void post(ConnectionWrapper cn, String path, Object body) {
        String base = ((HttpConnectionWrapper) cn).getURL();
        NetUtil.readText(NetUtil.httpPost(base + (base.endsWith("/") ? "" : "/") + path, Json.toString(body), "UTF-8", null));
    }
}
