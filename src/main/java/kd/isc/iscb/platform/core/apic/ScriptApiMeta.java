/*
 * Loads an isc_apic_script record and runs its script as an API. load, which ExternalApiMeta
 * shares, rejects id 0 and missing records. invoke validates top-level required inputs against the
 * inputs schema and binds the variables. It then compiles and evaluates the script and narrows a
 * map result down to the declared output names.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/** A custom script API (isc_apic_script): its parameters and its script. */
public class ScriptApiMeta {
    public static final String ENTITY = "isc_apic_script";
    private final DynamicObject obj;

    ScriptApiMeta(DynamicObject obj) {
        this.obj = obj;
    }

    public static ScriptApiMeta get(long id) {
        return new ScriptApiMeta(load(id, ENTITY));
    }

    static DynamicObject load(long id, String entity) {
        // Id 0 skips the lookup and goes straight to the not-found error.
        DynamicObject obj = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (obj == null) {
            throw new IscBizException("API（" + entity + "，id=" + id + "）不存在或已被删除。");
        }
        return obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public String getNumber() {
        return obj.getString("number");
    }

    public String getScript() {
        return D.s(obj.get("script_tag"));
    }

    public List<Map<String, Object>> getInputs() {
        return IscApicUtil.getInputSchema(obj);
    }

    public List<Map<String, Object>> getOutputs() {
        return IscApicUtil.getOutputSchema(obj);
    }

    /**
     * Runs the script with the input fields as variables, "params" (the input) and "request"
     * (data, requestURL); a required input missing is an error. With outputs defined, a map result
     * gives only their fields.
     */
    public Object invoke(Map<String, Object> input, String requestURL) {
        Map<String, Object> data = input == null ? new LinkedHashMap<>() : input;
        Map<String, Object> vars = new LinkedHashMap<>();
        for (Map<String, Object> f : getInputs()) {
            String name = String.valueOf(f.get("name"));
            if (Boolean.TRUE.equals(f.get("required")) && data.get(name) == null) {
                throw new IllegalArgumentException("缺少必填参数：" + name);
            }
            // Every declared input becomes a variable, set to null when absent. For example,
            // inputs id and name with input {id: 7} bind id=7 and name=null. Input keys that are
            // not declared can be reached only through params.
            vars.put(name, data.get(name));
        }
        // These are put after the field variables, so an input field named params or request is
        // replaced by them.
        vars.put("params", data);
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("data", data);
        request.put("requestURL", requestURL);
        vars.put("request", request);
        String script = getScript();
        if (script == null) {
            throw new IllegalStateException("API“" + getNumber() + "”没有脚本。");
        }
        Object result = Script.compile(script).eval(vars);
        List<Map<String, Object>> outputs = getOutputs();
        // Output filtering keeps the declared order, gives null for names missing from the
        // script's map, and drops extra keys. A non-map result, or any result when no outputs are
        // declared, passes through unchanged.
        if (result instanceof Map && !outputs.isEmpty()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map<String, Object> f : outputs) {
                out.put(String.valueOf(f.get("name")), ((Map<?, ?>) result).get(f.get("name")));
            }
            return out;
        }
        return result;
    }
}
