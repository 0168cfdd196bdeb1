/*
 * Wraps a loaded isc_apic_for_external_api record. get loads it by id through ScriptApiMeta.load,
 * and the schema getters read its inputs and outputs entries through IscApicUtil. invoke checks
 * the required inputs before handing the call to OpenAPIToolKit under the service number.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * An open API (isc_apic_for_external_api): the service it exposes and its parameters. The service
 * is the number of the platform's open API (openapi_apilist) that serves it.
 */
public class ExternalApiMeta {
    public static final String ENTITY = "isc_apic_for_external_api";
    private final DynamicObject obj;

    private ExternalApiMeta(DynamicObject obj) {
        this.obj = obj;
    }

    public static ExternalApiMeta get(long id) {
        return new ExternalApiMeta(ScriptApiMeta.load(id, ENTITY));
    }

    public DynamicObject getObj() {
        return obj;
    }

    /**
     * Returns the same record as getObj.
     */
    public DynamicObject getDynamicObject() {
        return obj;
    }

    public String getService() {
        return obj.getString("service");
    }

    public List<Map<String, Object>> getInputs() {
        return IscApicUtil.getInputSchema(obj);
    }

    public List<Map<String, Object>> getOutputs() {
        return IscApicUtil.getOutputSchema(obj);
    }

    /**
     * Calls the platform's open API of the service with the input (a required input missing is an
     * error); a reply with a status gives its data, or fails with its message.
     */
    public Object invoke(Map<String, Object> input) {
        // A null input is replaced by an empty map, so every required field then fails the check.
        // Only top-level required flags are checked, never those of nested children.
        Map<String, Object> data = input == null ? new LinkedHashMap<>() : input;
        for (Map<String, Object> f : getInputs()) {
            if (Boolean.TRUE.equals(f.get("required")) && data.get(String.valueOf(f.get("name"))) == null) {
                throw new IllegalArgumentException("缺少必填参数：" + f.get("name"));
            }
        }
        Object reply = new OpenAPIToolKit().invoke(getService(), data);
        // A map reply with a status key is unwrapped. When D.x of the status is false, the call
        // throws with the reply's message; otherwise only the data entry is returned. Any other
        // reply, including a map without status, is returned as is.
        if (reply instanceof Map && ((Map<?, ?>) reply).containsKey("status")) {
            if (!D.x(((Map<?, ?>) reply).get("status"))) {
                throw new IscBizException(D.s(((Map<?, ?>) reply).get("message")));
            }
            return ((Map<?, ?>) reply).get("data");
        }
        return reply;
    }
}
