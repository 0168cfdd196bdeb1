/*
 * Answers HTTP calls to the integration's custom APIs. doMicroService reads an entity and a number
 * from the path after PATH, checks an optional caller, loads the API record and passes the request
 * to the script, open or flow handler chosen by that entity. Every refusal, and every
 * RuntimeException a handler throws, comes back as a failed ApiResult rather than an exception.
 * The class keeps no state between calls, and getUrl builds the same address shape that
 * doMicroService parses.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * Serves the custom APIs at DOMAIN/kapi/isc/apic/ENTITY/NUMBER. A script API (isc_apic_script)
 * runs its script with the input fields as variables, "params" (the input) and "request" (data,
 * requestURL); its result is the answer. An open API (isc_apic_for_external_api) calls the
 * platform's open API of its service with the input; the data it replies is the answer. A flow API
 * (isc_apic_by_sf) starts the newest release of its flow with the input's fields as the flow's input variables: an async one answers {id} (the
 * instance, running on); otherwise the instance must complete and the answer is {id, output} with
 * the output variables, or the output alone when the API gives the original result. A caller named in the query (caller=NUMBER) must be a
 * registered, enabled API caller.
 */
public class CommonApiDispatcher {
    /**
     * Shared by getUrl and doMicroService, so a URL built by getUrl is one the parser splits into
     * entity and number.
     */
    static final String PATH = "/kapi/isc/apic/";
    private static final String FLOW_API = "isc_apic_by_sf";

    public static String getUrl(String entity, String number) {
        return UrlService.getDomainContextUrl() + PATH + entity + "/" + number;
    }

    public ApiResult doMicroService(WebApiContext ctx) {
        String url = ctx.getRequestURL();
        // A null URL counts as not found, so it ends in the same failure as a URL without PATH.
        int at = url == null ? -1 : url.indexOf(PATH);
        if (at < 0) {
            return ApiResult.fail("不是集成API的地址：" + url);
        }
        // Everything after PATH must split into exactly two segments:
        // .../kapi/isc/apic/isc_apic_script/A01 gives [isc_apic_script, A01]. String.split drops a
        // trailing empty segment, so A01/ also passes, while one segment or three fail.
        String[] parts = url.substring(at + PATH.length()).split("/");
        if (parts.length != 2) {
            return ApiResult.fail("不是集成API的地址：" + url);
        }
        // The caller check runs only when the query string names a caller; without that parameter
        // it is skipped entirely.
        Object caller = ctx.getQueryString() == null ? null : ctx.getQueryString().get("caller");
        if (caller != null) {
            DynamicObject c = BusinessDataServiceHelper.loadSingle("isc_apic_caller", "id,enable",
                    new QFilter[]{new QFilter("number", "=", D.s(caller))});
            if (c == null || !D.x(c.get("enable"))) {
                return ApiResult.fail("API调用方“" + caller + "”不存在或未启用。");
            }
        }
        // The first segment is the entity to load from and the second is its number. Only id and
        // enable are read here; the flow handler reloads the full record.
        DynamicObject api = BusinessDataServiceHelper.loadSingle(parts[0], "id,enable",
                new QFilter[]{new QFilter("number", "=", parts[1])});
        if (api == null || !D.x(api.get("enable"))) {
            return ApiResult.fail("API“" + parts[1] + "”不存在或未启用。");
        }
        // Existence and enable are checked for any entity, so an enabled record of an unhandled
        // entity reaches the final failure below. Each handler gets the record's primary key.
        try {
            if (ScriptApiMeta.ENTITY.equals(parts[0])) {
                return ApiResult.success(runScriptApi(ScriptApiMeta.get(D.l(api.getPkValue())), ctx));
            }
            if (ExternalApiMeta.ENTITY.equals(parts[0])) {
                return ApiResult.success(ExternalApiMeta.get(D.l(api.getPkValue())).invoke(ctx.getData()));
            }
            if (FLOW_API.equals(parts[0])) {
                return ApiResult.success(runFlowApi(D.l(api.getPkValue()), ctx.getData()));
            }
            return ApiResult.fail("不支持在此调用该类型的API：" + parts[0]);
        } catch (RuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    private static Object runScriptApi(ScriptApiMeta meta, WebApiContext ctx) {
        return meta.invoke(ctx.getData(), ctx.getRequestURL());
    }

    private static Object runFlowApi(long apiId, Map<String, Object> input) {
        // The full flow API record is loaded here for service_flow_id, asyn, original_data and
        // number.
        DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId, FLOW_API);
        long releasedId = ServiceFlowParser.findReleasedFlowId(D.l(api.get("service_flow_id")));
        // A result of 0 from findReleasedFlowId means no release; the exception becomes a failed
        // result in doMicroService.
        if (releasedId == 0) {
            throw new IllegalStateException("API“" + api.getString("number") + "”的服务流程未发布。");
        }
        Flow flow = ServiceFlowParser.getFlow(releasedId);
        // Arguments are positional, in the order of the flow's input variables. For variables [a,
        // b] and input {b: 2, c: 3} the args are [null, 2]; extra keys are dropped, and a null
        // input gives all nulls.
        Map<String, Object> data = input == null ? Collections.<String, Object>emptyMap() : input;
        List<Object> args = new ArrayList<>();
        for (Variable v : flow.getInputVariables()) {
            args.add(data.get(v.getName()));
        }
        boolean async = D.x(api.get("asyn"));
        Map<String, Object> properties = new HashMap<>();
        // The API record's asyn flag reaches the engine as the #ASYNC property.
        properties.put("#ASYNC", async);
        long inst = ServiceFlowEngine.createAndStart(releasedId, args.toArray(), new HashMap<>(), properties);
        // A LinkedHashMap keeps id ahead of output in the answer.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", inst);
        if (async) {
            return result;
        }
        FlowRuntime rt = ProcessRuntime.loadRuntime(inst);
        DynamicObject proc = ProcessRuntime.getProcessObj(rt);
        // The state is read right after createAndStart returns. Any state but Complete fails, and
        // the process message is appended after a colon when there is one.
        if (!"Complete".equals(proc.getString("state"))) {
            throw new IllegalStateException("流程实例" + proc.getString("number") + "的状态为" + proc.getString("state")
                    + (proc.getString("message") == null ? "。" : "：" + proc.getString("message")));
        }
        Map<String, Object> output = new LinkedHashMap<>();
        for (Variable v : flow.getOutputVariables()) {
            output.put(v.getName(), rt.get(v.getName()));
        }
        // With original_data set, the instance id is left out and only the output map is returned.
        if (D.x(api.get("original_data"))) {
            return output;
        }
        result.put("output", output);
        return result;
    }
}
