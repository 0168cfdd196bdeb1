/*
 * Keeps a query-parameter map and a header map, and applies them to a request in two steps.
 * decorate(String) rewrites the URL before the connection is opened. decorate(HttpURLConnection)
 * sets the headers on the opened connection before it connects. hasHeader lets a caller skip a
 * default header the maps already give. The maps are held by reference, so changes made to them
 * later show in later calls.
 */
package kd.isc.iscb.util.misc;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Adds query parameters to a request URL and headers to the connection.
 */
public class HttpConnectionDecorator {

    /**
     * Either map may be null; every method treats null as empty.
     */
    private final Map<String, Object> params;
    private final Map<String, Object> headers;

    public HttpConnectionDecorator(Map<String, Object> params, Map<String, Object> headers) {
        this.params = params;
        this.headers = headers;
    }

    /**
     * The URL with the parameters appended as URL-encoded query arguments. Null values are left
     * out.
     */
    public String decorate(String url) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Entries with null values are skipped; the others are appended in the map's iteration
            // order.
            if (e.getValue() == null) {
                continue;
            }
            // Key and value are both form-encoded in UTF-8, and a non-text value such as 5 is
            // written as "5".
            sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            // From now on every parameter is joined with '&'.
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * Sets every header with a non-null value on the connection.
     */
    public void decorate(HttpURLConnection connection) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, Object> e : headers.entrySet()) {
            if (e.getValue() != null) {
                // Must run before the connection connects. A later value of the same header
                // replaces an earlier one.
                connection.setRequestProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    /**
     * Case-insensitive, so a key "content-type" counts as "Content-Type"; a null key never
     * matches.
     */
    public boolean hasHeader(String name) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (key != null && key.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
