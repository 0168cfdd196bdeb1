package kd.isc.iscb.platform.core.api.webapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Calls a web API: the request is built from the API's URL, URL parameters and headers (the
 * caller's values over the examples) and the given body, then the API's invoke script runs with
 * it as "request" and "send" as the function that sends a request over HTTP. A JSON reply is
 * parsed. Each call is logged in isc_api_call_log.
 */
public class WebApiDispatcher {
    public static final String LOG_ENTITY = "isc_api_call_log";
    private static final int TIMEOUT = 60000;

    public static Object execute(WebApi api, Object body, Map<String, Object> head, Map<String, Object> query) {
        Map<String, Object> vars = new LinkedHashMap<>();
        if (head != null) {
            vars.putAll(head);
        }
        if (query != null) {
            vars.putAll(query);
        }
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("method", api.getMethod());
        request.put("url", Format.parse(api.getUrlTemplate(), vars));
        request.put("query", merge(api.getUrlParamsExample(), query, vars));
        request.put("headers", merge(api.getHeaderExample(), head, vars));
        request.put("body", body);
        long start = System.currentTimeMillis();
        try {
            Object result = Script.compile(api.getInvokeScript()).eval(scriptContext(request));
            log(api, request, result, null, start);
            return result;
        } catch (RuntimeException e) {
            log(api, request, null, e, start);
            throw e;
        }
    }

    private static Map<String, Object> scriptContext(Map<String, Object> request) {
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("request", request);
        ctx.put("send", new NativeFunction() {
            @Override
            public String name() {
                return "send";
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object call(ScriptContext c, Object[] args) {
                if (args.length == 0 || !(args[0] instanceof Map)) {
                    throw new IscBizException("send(request)需要一个请求对象。");
                }
                return send((Map<String, Object>) args[0]);
            }
        });
        return ctx;
    }

    private static Map<String, Object> merge(Map<String, Object> examples, Map<String, Object> given, Map<String, Object> vars) {
        Map<String, Object> map = new LinkedHashMap<>(examples);
        if (given != null) {
            map.putAll(given);
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof String) {
                e.setValue(Format.parse((String) e.getValue(), vars));
            }
        }
        return map;
    }

    /** The send of scripts that run without one: the reply's body, or (full) the whole reply. */
    @SuppressWarnings("unchecked")
    public static java.util.function.Function<Object, Object> sender(boolean full) {
        return r -> {
            Object request = Script.toJava(r);
            if (!(request instanceof Map)) {
                throw new IscBizException("send(request)需要一个请求对象。");
            }
            return full ? sendFull((Map<String, Object>) request) : send((Map<String, Object>) request);
        };
    }

    /** Sends the request; a 2xx reply gives its body (JSON parsed), any other status fails. */
    public static Object send(Map<String, Object> request) {
        Map<String, Object> reply = sendFull(request);
        int status = (Integer) reply.get("responseCode");
        String text = (String) reply.get("result");
        if (status < 200 || status >= 300) {
            throw new IscBizException(String.format("调用WebAPI失败（%s %s），HTTP状态码：%s，响应：%s", reply.get("method"), reply.get("url"), status, text));
        }
        String respType = (String) reply.get("contentType");
        String t = text.trim();
        if ((respType != null && respType.contains("json")) || t.startsWith("{") || t.startsWith("[")) {
            try {
                return Json.toObject(t);
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }

    /** Sends the request; gives the reply: responseCode, headers, cookies, result (the body text). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> sendFull(Map<String, Object> request) {
        String method = D.s(request.get("method"));
        method = method == null ? "GET" : method.toUpperCase();
        StringBuilder url = new StringBuilder(D.s(request.get("url")));
        Object q = request.get("query");
        if (q instanceof Map) {
            char sep = url.indexOf("?") < 0 ? '?' : '&';
            for (Map.Entry<String, Object> e : ((Map<String, Object>) q).entrySet()) {
                if (e.getValue() != null && !"".equals(e.getValue())) {
                    url.append(sep).append(encode(e.getKey())).append('=').append(encode(D.s(e.getValue())));
                    sep = '&';
                }
            }
        }
        Map<String, Object> headers = request.get("headers") instanceof Map ? (Map<String, Object>) request.get("headers") : new LinkedHashMap<>();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            String contentType = null;
            for (Map.Entry<String, Object> h : headers.entrySet()) {
                if (h.getValue() != null) {
                    conn.setRequestProperty(h.getKey(), D.s(h.getValue()));
                    if ("content-type".equalsIgnoreCase(h.getKey())) {
                        contentType = D.s(h.getValue());
                    }
                }
            }
            Object body = request.get("body");
            if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
                byte[] bytes = bodyBytes(body, contentType);
                conn.setDoOutput(true);
                if (contentType == null) {
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            String text = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("method", method);
            reply.put("url", url.toString());
            reply.put("responseCode", status);
            reply.put("contentType", conn.getContentType());
            Map<String, Object> respHeaders = new LinkedHashMap<>();
            Map<String, Object> cookies = new LinkedHashMap<>();
            for (Map.Entry<String, java.util.List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() == null) {
                    continue;
                }
                respHeaders.put(h.getKey(), String.join(",", h.getValue()));
                if ("set-cookie".equalsIgnoreCase(h.getKey())) {
                    for (String c : h.getValue()) {
                        String pair = c.split(";", 2)[0];
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                        }
                    }
                }
            }
            reply.put("headers", respHeaders);
            reply.put("cookies", cookies);
            reply.put("result", text);
            return reply;
        } catch (IscBizException e) {
            throw e;
        } catch (Exception e) {
            throw new IscBizException(String.format("调用WebAPI失败（%s %s）：%s", method, url, e), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static byte[] bodyBytes(Object body, String contentType) {
        if (body instanceof String) {
            return ((String) body).getBytes(StandardCharsets.UTF_8);
        }
        if (contentType != null && contentType.contains("x-www-form-urlencoded") && body instanceof Map) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) body).entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(D.s(e.getValue())));
            }
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        return Json.toString(body).getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream i = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            i.transferTo(buf);
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    private static void log(WebApi api, Map<String, Object> request, Object result, Throwable error, long start) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("api_type", Const.WEB_API_ENTITY);
        log.set("api_id", api.getId());
        log.set("api_number", api.getNumber());
        log.set("state", error == null ? "S" : "F");
        log.set("request", cut(Json.toString(request)));
        log.set("response", cut(error == null ? Json.toString(result) : String.valueOf(error.getMessage())));
        log.set("duration", System.currentTimeMillis() - start);
        log.set("createtime", new Date(start));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static String cut(String s) {
        return s != null && s.length() > 4000 ? s.substring(0, 4000) : s;
    }
}
