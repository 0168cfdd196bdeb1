package kd.isc.iscb.platform.core.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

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
}
