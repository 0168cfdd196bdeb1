/*
 * Calls one platform open API as a flow node. The API is looked up by the node's URL, and a
 * request map is built from the request rows. The API is invoked by its number, and the response
 * rows then copy parts of the reply into the flow's variables. Request and reply are addressed by
 * each row's full path through WebApiNodes.setPath and getPath, and the only state is the
 * variables map passed in.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The OpenAPI node: the platform's open API with the node's URL is called through the platform's
 * open API service (as the scripts' OpenAPI.invoke does) with a request built from the node's
 * rows (a fixed value, typed, or an expression over the flow's variables, at the row's full path);
 * the reply's values at the response rows' full paths ("$result": the whole reply) go into their
 * variables.
 */
final class OpenApiNode {
    /**
     * A response row whose path equals this marker receives the whole reply rather than a value
     * inside it.
     */
    private static final String RESULT = "$result";

    private OpenApiNode() {
    }

    static void execute(Map<String, Object> node, Map<String, Object> vars) {
        String url = D.s(node.get("api_urlformat"));
        // A missing URL skips the query and fails with the same error as a URL that no API has.
        DynamicObject api = url == null ? null : QueryServiceHelper.queryOne("openapi_apilist", "id,number",
                new QFilter[]{new QFilter("urlformat", "=", url)});
        if (api == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("URL为%s的OpenAPI不存在或已被删除。",
                    "OpenApiNode_0", "isc-iscb-platform-core"), url));
        }
        Map<String, Object> request = new LinkedHashMap<>();
        for (Map<String, Object> row : rows(node.get("req_info"))) {
            String fixed = D.s(row.get("req_body_p_fixed_value"));
            String expr = D.s(row.get("req_body_p_var"));
            // A fixed value wins over an expression; fixed text is converted by the row's declared
            // type, while an expression is compiled and evaluated over the flow's variables.
            Object value = fixed != null ? WebReqBody.typed(fixed, D.s(row.get("req_body_p_type")))
                    : expr == null ? null : Script.compileSimpleScript(expr).eval(vars);
            // A null value leaves its path out of the request, so a row with neither a fixed value
            // nor an expression adds nothing.
            if (value != null) {
                WebApiNodes.setPath(request, D.s(row.get("fullName")), value);
            }
        }
        // The API is invoked by its number from the lookup, not by its URL.
        Object reply = new OpenAPIToolKit().invoke(api.getString("number"), request);
        for (Map<String, Object> row : rows(node.get("resp_info"))) {
            String target = D.s(row.get("resp_var"));
            String path = D.s(row.get("fullName"));
            // Rows without a target variable are skipped; targets are written in row order, so a
            // later row naming the same variable overwrites an earlier one.
            if (target != null) {
                vars.put(target, RESULT.equals(path) ? reply : WebApiNodes.getPath(reply, path));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object rows) {
        // Anything that is not a list, null included, counts as no rows.
        return rows instanceof List ? (List<Map<String, Object>>) rows : Collections.emptyList();
    }
}
