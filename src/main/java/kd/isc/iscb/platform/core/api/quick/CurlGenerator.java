/*
 * Builds the command from an HttpItem: the URL with its encoded query, then headers, form fields
 * and body, each option on a continued line.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

/** Writes an HTTP request as a curl command, one option a line. */
public class CurlGenerator {

    public String generate(HttpItem item) {
        StringBuilder sb = new StringBuilder("curl -X ").append(item.getHttpMethod()).append(' ');
        UrlItem url = item.getUrlItem();
        StringBuilder u = new StringBuilder(url.getUrlPrefix()).append(url.getPath());
        // The first query pair joins with ? and later ones with &. Keys and values are
        // form-encoded, so {a: 1, b: "x y"} gives ?a=1&b=x+y, and a null value becomes empty.
        char sep = '?';
        for (Map.Entry<String, String> q : url.getQueryParamMap().entrySet()) {
            u.append(sep).append(java.net.URLEncoder.encode(q.getKey(), java.nio.charset.StandardCharsets.UTF_8)).append('=')
                    .append(java.net.URLEncoder.encode(q.getValue() == null ? "" : q.getValue(), java.nio.charset.StandardCharsets.UTF_8));
            sep = '&';
        }
        sb.append(quote(u.toString()));
        for (Map.Entry<String, String> h : item.getHeaders().entrySet()) {
            // A backslash and newline continue the shell command; a null header value leaves
            // "Name: ".
            sb.append(" \\\n  -H ").append(quote(h.getKey() + ": " + (h.getValue() == null ? "" : h.getValue())));
        }
        for (FormItem f : item.getFormItemList()) {
            sb.append(" \\\n  -F ").append(quote(f.getKey() + "=" + (f.isFile() ? "@" + f.getFilePath() : f.getValue())));
        }
        if (item.getData() != null) {
            sb.append(" \\\n  -d ").append(quote(item.getData()));
        }
        return sb.toString();
    }

    /** In single quotes; a single quote inside becomes '\''. */
    private static String quote(String s) {
        // For example, it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
