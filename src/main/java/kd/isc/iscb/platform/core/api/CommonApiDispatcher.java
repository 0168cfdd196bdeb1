package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.util.dt.D;

/**
 * Serves the custom APIs at DOMAIN/kapi/isc/apic/ENTITY/NUMBER. A script API (isc_apic_script)
 * runs its script with the input fields as variables, "params" (the input) and "request" (data,
 * requestURL); its result is the answer. A caller named in the query (caller=NUMBER) must be a
 * registered, enabled API caller.
 */
public class CommonApiDispatcher {
    static final String PATH = "/kapi/isc/apic/";

    public static String getUrl(String entity, String number) {
        return UrlService.getDomainContextUrl() + PATH + entity + "/" + number;
    }

    public ApiResult doMicroService(WebApiContext ctx) {
        String url = ctx.getRequestURL();
        int at = url == null ? -1 : url.indexOf(PATH);
        if (at < 0) {
            return ApiResult.fail("不是集成API的地址：" + url);
        }
        String[] parts = url.substring(at + PATH.length()).split("/");
        if (parts.length != 2) {
            return ApiResult.fail("不是集成API的地址：" + url);
        }
        Object caller = ctx.getQueryString() == null ? null : ctx.getQueryString().get("caller");
        if (caller != null) {
            DynamicObject c = BusinessDataServiceHelper.loadSingle("isc_apic_caller", "id,enable",
                    new QFilter[]{new QFilter("number", "=", D.s(caller))});
            if (c == null || !D.x(c.get("enable"))) {
                return ApiResult.fail("API调用方“" + caller + "”不存在或未启用。");
            }
        }
        DynamicObject api = BusinessDataServiceHelper.loadSingle(parts[0], "id,enable",
                new QFilter[]{new QFilter("number", "=", parts[1])});
        if (api == null) {
            return ApiResult.fail("API“" + parts[1] + "”不存在。");
        }
        try {
            if (ScriptApiMeta.ENTITY.equals(parts[0])) {
                return ApiResult.success(runScriptApi(ScriptApiMeta.get(D.l(api.getPkValue())), ctx));
            }
            return ApiResult.fail("不支持在此调用该类型的API：" + parts[0]);
        } catch (RuntimeException e) {
            return ApiResult.fail(e.getMessage());
        }
    }

    private static Object runScriptApi(ScriptApiMeta meta, WebApiContext ctx) {
        return meta.invoke(ctx.getData(), ctx.getRequestURL());
    }
}
