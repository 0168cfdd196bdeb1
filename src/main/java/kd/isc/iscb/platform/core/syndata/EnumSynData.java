/*
 * Reads an ENUM integration object from its own constant entries, so no connection is opened and
 * the connection argument goes unused. Each entry becomes a record keyed by const_value, and sync
 * points the number and name at the two constant columns before the shared write runs.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/** The values of an ENUM schema are its own entries (const_value, const_label): no system is asked. */
public class EnumSynData extends AbstractSynData {

    @Override
    public long queryCount(ConnectionWrapper cn, DynamicObject dataSchema) {
        // The count is simply the number of constant entries on the schema, with no system asked.
        return dataSchema.getDynamicObjectCollection("consts_entryentity").size();
    }

    @Override
    protected List<Map<String, Object>> read(ConnectionWrapper cn, DynamicObject dataSchema) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject e : dataSchema.getDynamicObjectCollection("consts_entryentity")) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("const_value", e.get("const_value"));
            row.put("const_label", e.get("const_label"));
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected String keyOf(DynamicObject baseSchema, DynamicObject dataSchema) {
        return "const_value";
    }

    @Override
    public boolean needsConnection() {
        return false;
    }

    @Override
    public int sync(ConnectionWrapper cn, DynamicObject baseSchema, DynamicObject dataSchema, Progress progress) {
        // Set only on the in-memory base schema before the shared sync reads them, so value()
        // picks const_value as the number and const_label as the name; nothing here saves the base
        // schema.
        baseSchema.set("number_field", "const_value");
        baseSchema.set("name_field", "const_label");
        return super.sync(cn, baseSchema, dataSchema, progress);
    }
}
