/*
 * Collects the isc_connector_permit rows of every data source linked to the connection and posts
 * them as JSON, with the connection's isc hub and the admin password, to the remote connector.
 * Only a connection whose factory supports remote deploy and that is an HttpConnectionWrapper is
 * accepted; any other fails before anything is read.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Pushes the connector permissions granted on this platform for a connection
 * (isc_connector_permit of its data sources) to the connector deployed on the remote system.
 */
public final class ConnectorPermissionPusher {

    private ConnectorPermissionPusher() {
    }

    public static void push(ConnectionWrapper cn, String adminPassword) {
        if (!cn.getFactory().supportsRemoteDeploy() || !(cn instanceof HttpConnectionWrapper)) {
            throw new IscBizException(ResManager.loadKDString("该连接不支持远程部署，不能推送授权。",
                    "ConnectorPermissionPusher_0", "isc-iscb-platform-core"));
        }
        List<Map<String, Object>> permits = new ArrayList<>();
        for (DynamicObject p : QueryServiceHelper.query("isc_connector_permit", "id,number,name,user,permit",
                new QFilter[] {new QFilter("data_source.dblink", "=", cn.getConfig().getPkValue())})) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("number", p.get("number"));
            m.put("user", p.get("user"));
            m.put("permit", p.get("permit"));
            permits.add(m);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        // The hub is built the same way as in getThirdLoginInfo, so the remote side can match this
        // push to the logins of the same connection.
        body.put("isc_hub", ConnectorUtil.getIscHub(cn.getConfig()));
        body.put("admin_password", adminPassword);
        body.put("permits", permits);
        // The path is appended directly to getURL's address, and the reply text is read but not
        // used.
        NetUtil.readText(NetUtil.httpPost(((HttpConnectionWrapper) cn).getURL() + "isc/connector/permits",
                Json.toString(body), "UTF-8", null));
    }
}
