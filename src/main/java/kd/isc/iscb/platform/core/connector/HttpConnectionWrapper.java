/*
 * Holds the base URL of an HTTP system and offers ping as its liveness check. No socket is kept
 * between calls, so each ping opens and closes its own connection. Any status below 500 counts as
 * an answer and is returned to the caller.
 */
package kd.isc.iscb.platform.core.connector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/** A connection to a system over HTTP: the base URL its requests go to. */
public class HttpConnectionWrapper extends ConnectionWrapper {
    private final String url;

    public HttpConnectionWrapper(ConnectionFactory factory, DynamicObject config, String url) {
        super(factory, config);
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    /**
     * Sends a GET to the base URL and gives the status code; a system that doesn't answer, or
     * answers with a server error, raises IscBizException.
     */
    public int ping() {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and thirty to read bound how long a connection test can hang.
            http.setConnectTimeout(10000);
            http.setReadTimeout(30000);
            try {
                int code = http.getResponseCode();
                // Only 5xx fails; for example 403 or 404 still proves the server is up and is
                // returned as is.
                if (code >= 500) {
                    throw new IscBizException(String.format(ResManager.loadKDString("服务器（%1$s）返回错误：HTTP %2$s。",
                            "HttpConnectionWrapper_0", "isc-iscb-platform-core"), url, code));
                }
                return code;
            } finally {
                // disconnect runs in finally, so it also runs when the 5xx exception is thrown.
                http.disconnect();
            }
        } catch (IOException e) {
            // e.toString keeps the exception class, such as UnknownHostException, whose message
            // alone may be just the host name.
            throw new IscBizException(String.format(ResManager.loadKDString("无法访问服务器（%1$s）：%2$s",
                    "HttpConnectionWrapper_1", "isc-iscb-platform-core"), url, e.toString()), e);
        }
    }

    @Override
    public void close() {
        // nothing is held open between requests
    }
}
