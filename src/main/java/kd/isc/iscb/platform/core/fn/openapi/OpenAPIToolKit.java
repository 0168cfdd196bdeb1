/*
 * Forwards a script call to the platform's open API service through the dispatch helper, passing
 * the number and parameters unchanged.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * "OpenAPI" of the scripts: OpenAPI.invoke(apiNumber, params) calls an open API of the platform
 * (openapi_apilist) by its number through the platform's open API service and gives its result.
 */
public class OpenAPIToolKit {

    public Object invoke(String apiNumber, Map<String, Object> params) {
        return DispatchServiceHelper.invokeBizService("bos", "openapi", "OpenApiService", "invoke", apiNumber, params);
    }

    /**
     * The name the toolkit goes by, as the scripts call it.
     */
    @Override
    public String toString() {
        return "OpenAPI";
    }
}
