/*
 * Calls a web API for a flow node and maps its reply into variables. The node's webapi_config
 * holds the API alias and row maps for URL parameters, headers, request body and response body.
 * rows and values turn these row maps into plain maps before WebApiDispatcher makes the call.
 * setPath builds nested body objects for WebApiNew, and getPath reads nested or list-valued reply
 * fields for both node types.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.n.WebApiInvokerNewParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The web API nodes: the web API a flow resource names is called over HTTP (WebApiDispatcher)
 * with the node's URL parameters, headers and body, each a fixed value or the value of a variable
 * (an expression over the flow's variables; a leading "$" is dropped); the reply's fields go into
 * the variables the response rows name ("$result": the whole reply). The flat node (WebApi) binds
 * top-level body fields; the nested one (WebApiNew) names fields by their full path ("a.b").
 */
final class WebApiNodes {
    private static final String RESULT = "$result";

    private WebApiNodes() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, NodeCategory category, Map<String, Object> node, Map<String, Object> vars) {
        Map<String, Object> config = (Map<String, Object>) node.get("webapi_config");
        String alias = config == null ? null : D.s(config.get("webapi"));
        long id = ServiceFlowParser.getResourceId(rt.flow, alias);
        // An id of 0 means the alias is not a resource of the flow, so the node fails before any
        // request.
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("节点的WebAPI%s不是流程的资源。",
                    "WebApiNodes_0", "isc-iscb-platform-core"), alias));
        }
        WebApi api = WebApi.get(id);
        Map<String, Object> query = values(rows(config, "urlParams"), "param", vars);
        Map<String, Object> head = values(rows(config, "reqHeader"), "header", vars);
        Map<String, Object> body = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : rows(config, "reqBody").entrySet()) {
            Map<String, Object> row = (Map<String, Object>) e.getValue();
            Object value = value(row, "body", vars);
            // A row without a value is left out of the body instead of being sent as null.
            if (value == null) {
                continue;
            }
            if (category == NodeCategory.WebApiNew) {
                // The key "a.b" with the value 5 gives {a: {b: 5}}, and rows sharing a prefix
                // merge into the same object.
                setPath(body, e.getKey(), value);
            } else {
                // a fixed value (text) takes its field's type; a variable's value is sent as it is
                body.put(e.getKey(), D.s(row.get("body_fixed_value")) != null ? WebReqBody.typed(value, D.s(row.get("body_data_type"))) : value);
            }
        }
        // When the API's body root is an array, the body is sent as a one-element list even when
        // it is empty; otherwise an empty body is sent as null.
        Object request = api.reqBodyRootTypeIsArrays() ? Collections.singletonList(body) : body.isEmpty() ? null : body;
        Object result = WebApiDispatcher.execute(api, request, head, query);
        for (Map.Entry<String, Object> e : rows(config, "respBody").entrySet()) {
            String target = D.s(((Map<String, Object>) e.getValue()).get("resp_body_var"));
            if (target != null) {
                // "$result" takes the whole reply; any other key is read as a path, so a flat
                // node's plain field name reads a top-level field.
                vars.put(target, RESULT.equals(e.getKey()) ? result : getPath(result, e.getKey()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> rows(Map<String, Object> config, String key) {
        Object rows = config.get(key);
        // A missing or non-map section counts as having no rows.
        return rows instanceof Map ? (Map<String, Object>) rows : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> values(Map<String, Object> rows, String prefix, Map<String, Object> vars) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : rows.entrySet()) {
            Object value = value((Map<String, Object>) e.getValue(), prefix, vars);
            // Rows without a value are dropped, so no parameter or header is sent for them.
            if (value != null) {
                map.put(e.getKey(), value);
            }
        }
        return map;
    }

    /** A row's fixed value (PREFIX_fixed_value), else the value of its variable (PREFIX_var). */
    private static Object value(Map<String, Object> row, String prefix, Map<String, Object> vars) {
        String fixed = D.s(row.get(prefix + "_fixed_value"));
        if (fixed != null) {
            return fixed;
        }
        String var = D.s(row.get(prefix + "_var"));
        if (var == null) {
            return null;
        }
        // With the "$" dropped, "$amount" and "amount" evaluate the same expression.
        return Script.compileSimpleScript(var.startsWith("$") ? var.substring(1) : var).eval(vars);
    }

    @SuppressWarnings("unchecked")
    static void setPath(Map<String, Object> body, String path, Object value) {
        // The separator is quoted, so it is matched literally and never as a regular expression.
        String[] names = path.split(java.util.regex.Pattern.quote(WebApiInvokerNewParser.PATH_SEPARATOR));
        Map<String, Object> map = body;
        for (int i = 0; i < names.length - 1; i++) {
            Object child = map.get(names[i]);
            // A missing entry or a non-map value is replaced by a new map: with {a: "x"}, setting
            // "a.b" makes a = {b: value}.
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                map.put(names[i], child);
            }
            map = (Map<String, Object>) child;
        }
        // The last name overwrites whatever that field held.
        map.put(names[names.length - 1], value);
    }

    /** The value at a path of the reply: maps by name; over a list, the list of its elements' values. */
    static Object getPath(Object result, String path) {
        Object value = result;
        // For the reply {items: [{id: 1}, {id: 2}]}, the path "items.id" gives [1, 2]; an element
        // that is not a map gives null in its place.
        for (String name : path.split(java.util.regex.Pattern.quote(WebApiInvokerNewParser.PATH_SEPARATOR))) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(name);
            } else if (value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object o : (List<?>) value) {
                    list.add(o instanceof Map ? ((Map<?, ?>) o).get(name) : null);
                }
                value = list;
            } else {
                // A scalar or null met before the path ends makes the whole value null.
                return null;
            }
        }
        return value;
    }
}
