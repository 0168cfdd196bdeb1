/*
 * Manages the connector on a remote web application through JSON HTTP calls: it deploys and
 * removes this platform's registration, binds and unbinds events, and asks for events to be pushed
 * again. getWebsite adds the web app path to the parent's address. post and get append a path
 * directly to the wrapper's URL, and K3EventUtils calls these two helpers as well.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.HttpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * K3Cloud systems through their web application (http_protocal://server_ip:server_port/web_app/):
 * the connector on them is deployed from here and pushes events to this platform.
 */
public class K3CloudWebApiFactory extends WebApiConnectionFactory {

    @Override
    public String getWebsite(DynamicObject config) {
        String app = D.s(config.get("web_app"));
        // Adds the web app without a leading slash and with one trailing slash: "k3" and "/k3"
        // both add "k3/", and null adds nothing.
        return super.getWebsite(config) + (app == null ? "" : app.startsWith("/") ? app.substring(1) + "/" : app + "/");
    }

    @Override
    public boolean supportsRemoteDeploy() {
        return true;
    }

    @Override
    public boolean supportsEvent() {
        return true;
    }

    /** Registers this platform with the connector on the system: isc hub, server URL, permission mode. */
    @Override
    public void deploy(ConnectionWrapper cn, String serverURL, String adminPassword, PermissionMode mode) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", ConnectorUtil.getIscHub(cn.getConfig()));
        body.put("server_url", serverURL);
        // Unlike the other factory's deploy, this body carries no access key.
        body.put("permission_mode", String.valueOf(mode));
        body.put("admin_password", adminPassword);
        post(cn, "isc/connector/deploy", body);
    }

    /** Removes this platform's registration, permissions and event bindings from the system. */
    @Override
    public void undeploy(ConnectionWrapper cn, String iscHub, String serverURL, String adminPassword) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", iscHub);
        body.put("server_url", serverURL);
        body.put("admin_password", adminPassword);
        post(cn, "isc/connector/undeploy", body);
    }

    /** Asks the connector on the system to push the events with these ids again. */
    @Override
    public void rePushEventData(ConnectionWrapper cn, java.util.List<Object> eventIds) {
        // The ids are sent as given; an empty list is still posted.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ids", eventIds);
        post(cn, "isc/connector/eventLogs/rePush", body);
    }

    @Override
    public void bindEvent(ConnectionWrapper cn, String iscHub, String entity, String triggerType, String triggerId,
            String events, String requiredFields) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", iscHub);
        body.put("entity", entity);
        body.put("trigger_type", triggerType);
        body.put("trigger_id", triggerId);
        // events and requiredFields are sent as single strings, exactly as given.
        body.put("events", events);
        body.put("required_fields", requiredFields);
        post(cn, "isc/connector/eventBindings/attach", body);
    }

    @Override
    public void unbindEvent(ConnectionWrapper cn, String iscHub, String triggerId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("isc_hub", iscHub);
        body.put("trigger_id", triggerId);
        post(cn, "isc/connector/eventBindings/detach", body);
    }

    static Object post(ConnectionWrapper cn, String path, Object body) {
        // No slash is added between the URL and the path, so the wrapper's URL must already end
        // with "/".
        String url = ((HttpConnectionWrapper) cn).getURL() + path;
        // Returns the parsed answer; the operations above discard it, while K3EventUtils reads
        // rows from it.
        return Json.toObject(NetUtil.readText(NetUtil.httpPost(url, Json.toString(body), "UTF-8", null)));
    }

    static Object get(ConnectionWrapper cn, String pathAndQuery) {
        // pathAndQuery must already be URL-encoded; the callers encode the values they add.
        return Json.toObject(NetUtil.httpGet(((HttpConnectionWrapper) cn).getURL() + pathAndQuery, "UTF-8", null));
    }
}
