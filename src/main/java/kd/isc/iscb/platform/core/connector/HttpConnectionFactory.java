/*
 * Builds the base URL of an HTTP system from its connection record and gives it to
 * HttpConnectionWrapper; connect opens nothing, so a test's ping is the first request made.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * Systems reached over HTTP at their server address and web application:
 * http_protocal://server_ip:server_port/web_app.
 */
public class HttpConnectionFactory implements ConnectionFactory {

    @Override
    public ConnectionWrapper connect(DynamicObject config) {
        return new HttpConnectionWrapper(this, config, getHttpURL(config));
    }

    /** The base URL of the system; protocol http when none is set. */
    public String getHttpURL(DynamicObject config) {
        String protocol = D.s(config.get("http_protocal"));
        StringBuilder url = new StringBuilder(protocol == null ? "http" : protocol).append("://")
                .append(D.s(config.get("server_ip")));
        String port = D.s(config.get("server_port"));
        // With no port the URL carries none and the protocol's default port applies.
        if (port != null) {
            url.append(':').append(port);
        }
        String app = D.s(config.get("web_app"));
        url.append('/');
        if (app != null) {
            url.append(app.startsWith("/") ? app.substring(1) : app);
        }
        return url.toString();
    }

    @Override
    public void test(ConnectionWrapper cn) {
        ((HttpConnectionWrapper) cn).ping();
    }
}
