package kd.isc.iscb.platform.core.fn.ext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/** An integration object described for a language model: its number, name, type and fields, as JSON. */
public final class GetMetaSchemaDesc {

    private GetMetaSchemaDesc() {
    }

    public static String buildMetaSmartDesc(long schemaId) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
        if (schema == null) {
            throw new IscBizException(String.format("集成对象（id=%s）不存在。", schemaId));
        }
        Map<String, Object> desc = new LinkedHashMap<>();
        desc.put("number", schema.getString("number"));
        desc.put("name", schema.getString("name"));
        desc.put("type", schema.getString("type"));
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject p : schema.getDynamicObjectCollection("prop_entryentity")) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", p.getString("prop_name"));
            f.put("label", p.getString("prop_label"));
            f.put("type", p.getString("data_type"));
            if (D.x(p.get("is_primary_key"))) {
                f.put("primary_key", true);
            }
            fields.add(f);
        }
        desc.put("fields", fields);
        return Json.toString(desc);
    }
}
