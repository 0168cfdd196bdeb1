package kd.isc.iscb.platform.core.api.webapi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * A registered web API (an isc_apic_webapi record): its method and URL, the URL parameters,
 * headers and body with their example values, and the script that invokes it.
 */
public class WebApi implements Const {
    /** The request script when none is written: it sends the request as built from the entries. */
    static final String DEFAULT_INVOKE_SCRIPT = "// request: {method, url, query, headers, body}\nsend(request)";

    private final DynamicObject obj;
    private final String method;
    private final String url;

    public WebApi(DynamicObject obj) {
        this(null, null, obj);
    }

    /** A request being tried out: its method and URL, and the entries of the form it is built on. */
    public WebApi(String method, String url, DynamicObject obj) {
        this.method = method;
        this.url = url;
        this.obj = obj;
    }

    public static WebApi get(long id) {
        DynamicObject obj = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, WEB_API_ENTITY);
        if (obj == null) {
            throw new IscBizException("WebAPI（id=" + id + "）不存在或已被删除。");
        }
        return new WebApi(obj);
    }

    public DynamicObject getObj() {
        return obj;
    }

    /** The web API's record (isc_apic_webapi). */
    public DynamicObject getCfg() {
        return obj;
    }

    public long getId() {
        return D.l(obj.getPkValue());
    }

    public String getNumber() {
        return obj.getString("number");
    }

    public String getMethod() {
        String m = method != null ? method : D.s(obj.get("method"));
        return m == null ? "GET" : m.toUpperCase();
    }

    /** url_prefix and url_path joined; the path may hold #{var} placeholders. */
    public String getUrlTemplate() {
        if (url != null) {
            return url;
        }
        String prefix = D.s(obj.get("url_prefix"));
        String path = D.s(obj.get("url_path"));
        prefix = prefix == null ? "" : prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        path = path == null ? "" : path.startsWith("/") || path.isEmpty() ? path : "/" + path;
        return prefix + path;
    }

    public boolean reqBodyRootTypeIsArrays() {
        return "array".equals(D.s(obj.get("req_body_root_type")));
    }

    public boolean isScriptMode() {
        return D.x(obj.get("script_mode"));
    }

    public boolean needFormatResult() {
        return D.x(obj.get("need_format_result"));
    }

    public Map<String, Object> getUrlParamsExample() {
        return pairs(WEB_URL_PARAMS, "url_param_name", "url_param_value");
    }

    public Map<String, Object> getHeaderExample() {
        return pairs(WEB_REQ_HEADER, "req_h_param_name", "req_h_param_value");
    }

    private Map<String, Object> pairs(String entry, String name, String value) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicObject row : rows(entry)) {
            String n = D.s(row.get(name));
            if (n != null) {
                map.put(n, row.get(value));
            }
        }
        return map;
    }

    /** The body rows as an example object (WebReqBody). */
    public Map<String, Object> getBodyExample() {
        return new WebReqBody(rows(WEB_REQ_BODY)).getExampleParamMap();
    }

    public List<Map<String, Object>> getBodyExampleList() {
        return Collections.singletonList(getBodyExample());
    }

    private List<DynamicObject> rows(String entry) {
        DynamicObjectCollection c = obj.containsProperty(entry) ? obj.getDynamicObjectCollection(entry) : null;
        return c == null ? Collections.emptyList() : c;
    }

    /** The script that invokes the API: the one written in script mode, else the default one. */
    public String getInvokeScript() {
        String script = D.s(obj.get("invoke_script_tag"));
        return isScriptMode() && script != null ? script : DEFAULT_INVOKE_SCRIPT;
    }

    /** The request being tried out, with the body text as given (none for GET). */
    public HttpItem generateTestHttpItem(String bodyText) {
        HttpItem item = generateHttpItemByExampleData();
        item.setData("GET".equals(getMethod()) || bodyText == null || bodyText.isEmpty() ? null : bodyText);
        return item;
    }

    /** A curl-equivalent request built from the example data. */
    public HttpItem generateHttpItemByExampleData() {
        HttpItem item = new HttpItem();
        item.setHttpMethod(getMethod());
        StringBuilder url = new StringBuilder(getUrlTemplate());
        char sep = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, Object> e : getUrlParamsExample().entrySet()) {
            url.append(sep).append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
            sep = '&';
        }
        item.setUrlItem(new kd.isc.iscb.platform.core.api.quick.UrlItem(url.toString()));
        for (Map.Entry<String, Object> e : getHeaderExample().entrySet()) {
            item.getHeaders().put(e.getKey(), D.s(e.getValue()));
        }
        if (!"GET".equals(getMethod())) {
            item.setData(Json.toString(reqBodyRootTypeIsArrays() ? getBodyExampleList() : getBodyExample()));
        }
        return item;
    }
}
