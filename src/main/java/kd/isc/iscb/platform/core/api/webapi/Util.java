package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.platform.core.api.quick.FormItem;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/** Helpers of the web API screens: example data to maps, value types, multipart content types. */
public class Util {

    /**
     * JSON text as a map: an object, or the first object of an array; blank text, other JSON and
     * text that is not JSON give null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDataMap(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Object o;
        try {
            o = Json.toObject(text);
        } catch (RuntimeException e) {
            return null;
        }
        if (o instanceof List && !((List<?>) o).isEmpty()) {
            o = ((List<?>) o).get(0);
        }
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** The field type of an example value. */
    public static IscFieldType getIscFieldTypeFromValue2(Object value) {
        if (value instanceof Boolean) {
            return IscFieldType.BOOLEAN;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IscFieldType.INT;
        }
        if (value instanceof Long || value instanceof BigInteger) {
            return IscFieldType.LONG;
        }
        if (value instanceof BigDecimal) {
            return IscFieldType.DECIMAL;
        }
        if (value instanceof Double || value instanceof Float) {
            return IscFieldType.DOUBLE;
        }
        if (value instanceof Date) {
            return IscFieldType.DATETIME;
        }
        if (value instanceof Map) {
            return IscFieldType.STRUCT;
        }
        return value == null ? IscFieldType.UNKNOWN : IscFieldType.STRING;
    }

    public static String newBoundary() {
        return "----IscFormBoundary" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateMultipartContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** Whether web APIs may be tried out from their screens: the app parameter webapi_debug, on unless set false. */
    public static boolean isDebugMode() {
        Object v = AppParameterServiceHelper.getParameterFromCache("webapi_debug");
        return v == null || D.x(v);
    }

    /** The connection type (isc_connection_type) of a system connection, by its database_type number. */
    public static DynamicObject queryConnTypeByConn(DynamicObject cn) {
        return BusinessDataServiceHelper.loadSingle("isc_connection_type", "id,number,name",
                new QFilter[]{new QFilter("number", "=", cn.getString("database_type"))});
    }

    /**
     * The request an integration script sends: the script runs with a send(request) that keeps
     * the request instead of sending it. A script that sends nothing is an error.
     */
    @SuppressWarnings("unchecked")
    public static HttpItem generateHttpItemFromIscScript(String script) {
        Object[] sent = new Object[1];
        Map<String, Object> ctx = new java.util.LinkedHashMap<>();
        ctx.put("send", new NativeFunction() {
            @Override
            public String name() {
                return "send";
            }

            @Override
            public Object call(javax.script.ScriptContext c, Object[] args) {
                sent[0] = args.length > 0 ? args[0] : null;
                return null;
            }
        });
        Script.compile(script).eval(ctx);
        if (!(sent[0] instanceof Map)) {
            throw new IscBizException("集成云脚本中没有用send(request)发送请求。");
        }
        Map<String, Object> req = (Map<String, Object>) sent[0];
        HttpItem item = new HttpItem();
        String method = D.s(req.get("method"));
        item.setHttpMethod(method == null ? "GET" : method.toUpperCase());
        UrlItem url = new UrlItem(D.s(req.get("url")));
        if (req.get("query") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) req.get("query")).entrySet()) {
                url.getQueryParamMap().put(e.getKey(), D.s(e.getValue()));
            }
        }
        item.setUrlItem(url);
        if (req.get("headers") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) req.get("headers")).entrySet()) {
                item.getHeaders().put(e.getKey(), D.s(e.getValue()));
            }
        }
        if (req.get("form") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) req.get("form")).entrySet()) {
                item.getFormItemList().add(new FormItem(e.getKey() + "=" + D.s(e.getValue())));
            }
        }
        Object body = req.get("body");
        if (body != null) {
            item.setData(body instanceof String ? (String) body : Json.toString(body));
        }
        return item;
    }
}
