/*
 * A connection factory for HTTP systems: connect builds the site address from the connection's
 * parameters and wraps it in an HttpConnectionWrapper. A parameter comes from the connection's own
 * field of that name. When that field is absent or has no value, the parameter is taken from the
 * JSON in attr_e1. The login script and the extensions map belong to the factory instance and are
 * shared by every connection it makes.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.connector.HttpConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * Web API systems: reached at http_protocal://server_ip:server_port (port 443 for https and 80
 * for http when none is set); the default factory of custom connection types.
 */
public class WebApiConnectionFactory extends ExtensibleConnectionFactory {
    /**
     * volatile so that a script set by one thread is seen by other threads that read it for a
     * login.
     */
    private volatile String loginScript;
    /**
     * A concurrent map that is handed to callers directly, so they add entries to it in place.
     */
    private final java.util.Map<String, Object> extensions = new java.util.concurrent.ConcurrentHashMap<>();

    /** The session login script of this factory's connection type; null: the system needs no login. */
    public String getLoginScript() {
        return loginScript;
    }

    public void setLoginScript(String loginScript) {
        this.loginScript = loginScript;
    }

    /** Values and functions the connection type's scripts may use besides the connection's own. */
    public java.util.Map<String, Object> getExtensions() {
        return extensions;
    }

    @Override
    public ConnectionWrapper connect(DynamicObject config) {
        return new HttpConnectionWrapper(this, config, getWebsite(config));
    }

    /** protocol://ip:port/ of the system. */
    public String getWebsite(DynamicObject config) {
        String protocol = param(config, "http_protocal");
        // With no protocol set, http is used, which in turn makes 80 the default port.
        if (protocol == null) {
            protocol = "http";
        }
        String port = param(config, "server_port");
        if (port == null) {
            port = "https".equalsIgnoreCase(protocol) ? "443" : "80";
        }
        // The address always ends with a slash after the port.
        return protocol + "://" + param(config, "server_ip") + ":" + port + "/";
    }

    /**
     * A connection parameter: the connection's field, or for a connection of a custom type the
     * value kept in its parameters (attr_e1, JSON keyed by parameter number).
     */
    @SuppressWarnings("unchecked")
    public static String param(DynamicObject config, String name) {
        // A field that exists on the entity takes priority. attr_e1 is consulted only when that
        // field is absent or its text is null.
        String value = config.getDataEntityType().getProperties().containsKey(name) ? D.s(config.get(name)) : null;
        String json = config.getDataEntityType().getProperties().containsKey("attr_e1") ? D.s(config.get("attr_e1")) : null;
        if (value == null && json != null) {
            // attr_e1 is parsed on every call. JSON that does not parse to a map leaves the value
            // null.
            Object params = kd.isc.iscb.util.misc.Json.toObject(json);
            if (params instanceof java.util.Map) {
                value = D.s(((java.util.Map<String, Object>) params).get(name));
            }
        }
        return value;
    }

    /** The system answers when a GET of its website gets any reply but a server error. */
    @Override
    public void test(ConnectionWrapper cn) {
        ((HttpConnectionWrapper) cn).ping();
    }
}
