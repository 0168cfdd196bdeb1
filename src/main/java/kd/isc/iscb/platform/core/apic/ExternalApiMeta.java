package kd.isc.iscb.platform.core.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** An open API (isc_apic_for_external_api): the service it exposes and its parameters. */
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
}
