package kd.isc.iscb.platform.core.api.quick;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL split into its prefix (protocol://host[:port]), its path and its query parameters, e.g.
 * "http://h:8080/api/orders?id=1" gives "http://h:8080", "/api/orders" and {id=1}.
 */
public class UrlItem {
    private String url;
    private String urlPrefix;
    private String path;
    private Map<String, String> queryParamMap = new LinkedHashMap<>();

    public UrlItem() {
    }

    public UrlItem(String url) {
        this.url = url;
        String rest = url.trim();
        int q = rest.indexOf('?');
        String query = null;
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        int scheme = rest.indexOf("://");
        int slash = rest.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if (scheme < 0 && rest.startsWith("/")) {
            urlPrefix = "";
            path = rest;
        } else if (slash < 0) {
            urlPrefix = rest;
            path = "";
        } else {
            urlPrefix = rest.substring(0, slash);
            path = rest.substring(slash);
        }
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    queryParamMap.put(decode(k), decode(v));
                }
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, String> getQueryParamMap() {
        return queryParamMap;
    }

    public void setQueryParamMap(Map<String, String> queryParamMap) {
        this.queryParamMap = queryParamMap;
    }
}
