package kd.isc.iscb.platform.core.api.quick;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

/**
 * Writes an HTTP request as an integration script: the request object (method, url, query,
 * headers, body) and a call of send(request): the send of the script's context where it has one
 * (web API scripts), else the HTTP client of WebApiDispatcher. The script gives the reply's body,
 * or, not resultOnly, the whole reply {responseCode, headers, cookies, result}.
 */
public class IscHttpFuncGenerator {

    public String generate(HttpItem item) {
        return generate(item, true);
    }

    public String generate(HttpItem item, boolean resultOnly) {
        Map<String, Object> request = new LinkedHashMap<>();
        UrlItem url = item.getUrlItem();
        request.put("method", item.getHttpMethod());
        request.put("url", url.getUrlPrefix() + url.getPath());
        request.put("query", url.getQueryParamMap());
        request.put("headers", item.getHeaders());
        if (item.bodyIsFormData()) {
            Map<String, Object> form = new LinkedHashMap<>();
            for (FormItem f : item.getFormItemList()) {
                form.put(f.getKey(), f.isFile() ? "@" + f.getFilePath() : f.getValue());
            }
            request.put("form", form);
        } else if (item.getData() != null) {
            Object body;
            try {
                body = Json.toObject(item.getData());
            } catch (RuntimeException e) {
                body = item.getData();
            }
            request.put("body", body == null ? item.getData() : body);
        }
        return "var request = " + Json.toString(request, true) + ";\n"
                + "var send = typeof send == 'function' ? send : Java.type('kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher').sender("
                + !resultOnly + ");\nsend(request);\n";
    }
}
