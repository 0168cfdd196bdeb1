/*
 * Builds request samples for integration objects from a tree of required field names.
 * parseRequires walks the schema's prop_entryentity rows; for an entry field it resolves the
 * entry's own schema through findMetaByDataSchema and recurses. Schemas come from the
 * MetaDataSchema cache by id.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** JSON samples of integration objects (isc_metadata_schema). */
public final class JsonSampleUtil {
    private JsonSampleUtil() {
    }

    /**
     * The schema a field's data_schema (a schema number) names, looked up in the data source of
     * the schema holding the field.
     */
    public static DynamicObject findMetaByDataSchema(DynamicObject metaSchema, String dataSchema) {
        QFilter filter = new QFilter("number", "=", dataSchema);
        // A group_id of 0 adds no group filter, so the number is matched across all groups.
        if (D.l(metaSchema.get("group_id")) != 0) {
            filter = filter.and(new QFilter("group", "=", D.l(metaSchema.get("group_id"))));
        }
        // Only the id is loaded here; the full schema is then taken from MetaDataSchema.get.
        DynamicObject o = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[]{filter});
        if (o == null) {
            throw new IscBizException(String.format("集成对象（%s）引用的集成对象（%s）不存在。", metaSchema.getString("number"), dataSchema));
        }
        return MetaDataSchema.get(D.l(o.getPkValue()));
    }

    /**
     * A sample of the fields required (name to 1, or to the required fields of an entry): a plain
     * field is "", an entry a list of one sample row of its schema.
     */
    public static JSONObject parseRequires(long schemaId, Map<String, Object> requires) {
        return parseRequires(MetaDataSchema.get(schemaId), requires);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject parseRequires(DynamicObject schema, Map<String, Object> requires) {
        // true makes the JSONObject keep insertion order, so keys follow the order of requires.
        JSONObject sample = new JSONObject(true);
        for (Map.Entry<String, Object> e : requires.entrySet()) {
            DynamicObject field = null;
            // There is no break: if several rows share the name, the last one is used.
            for (DynamicObject p : schema.getDynamicObjectCollection("prop_entryentity")) {
                if (e.getKey().equals(p.getString("prop_name"))) {
                    field = p;
                }
            }
            // A nested sample needs all three of a map value, a known field and an entries data
            // type. Anything else, names missing from the schema included, becomes "". Example:
            // {billno:1, items:{qty:1}} with items an entries field gives
            // {"billno":"","items":[{"qty":""}]}.
            if (e.getValue() instanceof Map && field != null && ApiToXmlUtil.isEntries(field.getString("data_type"))) {
                DynamicObject entry = findMetaByDataSchema(schema, field.getString("data_schema"));
                sample.put(e.getKey(), Collections.singletonList(parseRequires(entry, (Map<String, Object>) e.getValue())));
            } else {
                sample.put(e.getKey(), "");
            }
        }
        return sample;
    }
}
