/*
 * Maps the two API entity kinds to the row lists a node editor shows. getInput and getOutput take
 * the top-level fields of an API's input or output schema and turn each one into a three-key row
 * whose keys start with the given prefix. Both kinds share the same conversion and differ only in
 * the entity name they give.
 */
package kd.isc.iscb.platform.core.sf.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The kinds of API a function node calls (its func_type, the entity of the resource): their
 * top-level input and output parameters as the node editor's rows (param_input_name, _type,
 * _title; param_output_...).
 */
public enum ApiResourceType {
    ISC_APIC_SCRIPT,
    ISC_APIC_FOR_EXTERNAL_API;

    /** The entity name. */
    @Override
    public String toString() {
        // The lower-cased constant name, for example isc_apic_script, serves as the entity name.
        return name().toLowerCase();
    }

    public List<Map<String, String>> getInput(DynamicObject api) {
        return rows(IscApicUtil.getInputSchema(api), "param_input_");
    }

    public List<Map<String, String>> getOutput(DynamicObject api) {
        return rows(IscApicUtil.getOutputSchema(api), "param_output_");
    }

    private static List<Map<String, String>> rows(List<Map<String, Object>> fields, String prefix) {
        List<Map<String, String>> rows = new ArrayList<>(fields.size());
        for (Map<String, Object> f : fields) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put(prefix + "name", D.s(f.get("name")));
            // An array field gets "[]" after its type; for example, type "string" with array true
            // becomes "string[]".
            row.put(prefix + "type", D.x(f.get("array")) ? f.get("type") + "[]" : D.s(f.get("type")));
            row.put(prefix + "title", D.s(f.get("desc")));
            rows.add(row);
        }
        return rows;
    }
}
