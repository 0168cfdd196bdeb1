/*
 * Every public call goes through query, which builds the address with url and sends one GET. The
 * same limit bounds both connecting and the whole request, and the JSON envelope is unwrapped to
 * its data field. queryDataByGet requires data to be an object, while queryListByGet accepts an
 * array or an object's "rows" and turns a missing value into an empty list. Each failure
 * (transport, a non-2xx status, a body that is not an object, or a false status) is raised as
 * IscBizException. A new HttpClient is built per call, so calls share no connection state.
 */
package kd.isc.iscb.platform.core.solution;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Settings;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Queries of the public resource service (solutions, new features, robots, ...) by HTTP GET. The
 * service's base URL is the setting public.resource.url; the api path is put after it and the
 * parameters are added as the query string. The service answers JSON of the form
 * {"status": true|false, "message": ..., "data": ...}; a false status is an error with its message.
 */
public final class PublicResourceUtil {

    /**
     * In milliseconds; it is used by the overloads without a timeout and whenever a caller passes
     * zero or a negative value.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private PublicResourceUtil() {
    }

    public static Map<String, Object> queryDataByGet(String api, Map<String, Object> params) {
        return queryDataByGet(api, params, DEFAULT_TIMEOUT);
    }

    /** The answer's data object, asked for within timeout milliseconds. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryDataByGet(String api, Map<String, Object> params, int timeout) {
        Object data = query(api, params, timeout);
        // Null data, an array or a scalar all fail here, so callers get a map they can use
        // directly.
        if (!(data instanceof Map)) {
            throw new IscBizException(String.format(ResManager.loadKDString("公共资源服务%s返回的数据不是对象。",
                    "PublicResourceUtil_0", "isc-iscb-platform-core"), api));
        }
        return (Map<String, Object>) data;
    }

    /** The answer's data as a list: the data array itself, or the "rows" of a data object. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> params) {
        Object data = query(api, params, DEFAULT_TIMEOUT);
        if (data instanceof Map) {
            // An object without "rows" gives null, and so an empty list below.
            data = ((Map<String, Object>) data).get("rows");
        }
        if (data == null) {
            return new ArrayList<>();
        }
        if (!(data instanceof List)) {
            throw new IscBizException(String.format(ResManager.loadKDString("公共资源服务%s返回的数据不是列表。",
                    "PublicResourceUtil_1", "isc-iscb-platform-core"), api));
        }
        return (List<Map<String, Object>>) data;
    }

    @SuppressWarnings("unchecked")
    private static Object query(String api, Map<String, Object> params, int timeout) {
        String url = url(api, params);
        // Non-positive timeouts fall back to the default: a timeout of 0 gives 10000 ms.
        Duration limit = Duration.ofMillis(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
        HttpClient client = HttpClient.newBuilder().connectTimeout(limit).build();
        // The request timeout bounds the wait for the response in addition to the connect timeout
        // set on the client.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(limit).header("Accept", "application/json")
                .GET().build();
        HttpResponse<String> response;
        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IscBizException(e);
        } catch (java.io.IOException e) {
            // Falls back to toString when the exception has no message, so the error text always
            // names the exception.
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            throw new IscBizException(String.format(ResManager.loadKDString("访问公共资源服务%1$s失败：%2$s",
                    "PublicResourceUtil_2", "isc-iscb-platform-core"), url, reason), e);
        }
        // Integer division accepts only 200 to 299: 204 / 100 is 2, while 302 or 404 fail with the
        // body in the message.
        if (response.statusCode() / 100 != 2) {
            throw new IscBizException(String.format(ResManager.loadKDString("公共资源服务%1$s返回HTTP %2$s：%3$s",
                    "PublicResourceUtil_3", "isc-iscb-platform-core"), url, response.statusCode(), response.body()));
        }
        Object body = Json.toObject(response.body());
        if (!(body instanceof Map)) {
            throw new IscBizException(String.format(ResManager.loadKDString("公共资源服务%s的返回不是JSON对象。",
                    "PublicResourceUtil_4", "isc-iscb-platform-core"), url));
        }
        Map<String, Object> result = (Map<String, Object>) body;
        // A missing status counts as success; only a present status whose D.x is false throws, and
        // that message names the api rather than the full address.
        if (result.containsKey("status") && !D.x(result.get("status"))) {
            throw new IscBizException(String.format(ResManager.loadKDString("公共资源服务%1$s返回失败：%2$s",
                    "PublicResourceUtil_5", "isc-iscb-platform-core"), api, D.s(result.get("message"))));
        }
        // A missing data key gives null, which the two public callers handle differently.
        return result.get("data");
    }

    static String url(String api, Map<String, Object> params) {
        // The setting is read on every call and falls back to a built-in default address when
        // absent.
        String base = Settings.get("public.resource.url", "http://localhost:8090/");
        StringBuilder url = new StringBuilder(base);
        // Exactly one slash joins base and api: a base ending in "/" with api "/a/b", and a base
        // without it with api "a/b", both end in "/a/b".
        if (!base.endsWith("/")) {
            url.append('/');
        }
        url.append(api.startsWith("/") ? api.substring(1) : api);
        if (params != null && !params.isEmpty()) {
            // If the api already has a query string, the parameters continue it: api "x?a=1" with
            // {b: 2} gives "x?a=1&b=2".
            char sep = api.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object v = e.getValue();
                // Strings, numbers and booleans are sent as their text, null as empty, and
                // anything else as JSON. A list [1,2] is sent as %5B1%2C2%5D, and URLEncoder's
                // form encoding turns a space into "+".
                String text = v == null ? "" : v instanceof String || v instanceof Number || v instanceof Boolean
                        ? String.valueOf(v) : Json.toString(v);
                url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(text, StandardCharsets.UTF_8));
                sep = '&';
            }
        }
        return url.toString();
    }
}
