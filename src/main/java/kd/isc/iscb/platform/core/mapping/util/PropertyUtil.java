package kd.isc.iscb.platform.core.mapping.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.util.dt.D;

/** The properties of integration objects (isc_metadata_schema, rows of prop_entryentity). */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * The properties of an integration object by full name (prefix + name), in their order. A STRUCT
     * or ENTRIES property whose data_schema names another object holds that object's properties,
     * named "parent.child" (an object met again on the way down is not entered twice).
     */
    public static Map<String, PropertyModel> initPropertyMap(long schemaId, String namePrefix, String labelPrefix) {
        return load(schemaId, namePrefix == null ? "" : namePrefix, labelPrefix == null ? "" : labelPrefix, new HashSet<>());
    }

    private static Map<String, PropertyModel> load(long schemaId, String namePrefix, String labelPrefix, Set<Long> path) {
        Map<String, PropertyModel> props = new LinkedHashMap<>();
        DynamicObject schema = schemaId == 0 || !path.add(schemaId) ? null
                : BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
        if (schema == null) {
            return props;
        }
        for (DynamicObject row : schema.getDynamicObjectCollection("prop_entryentity")) {
            String name = row.getString("prop_name");
            String label = row.getString("prop_label");
            PropertyModel p = new PropertyModel(name, namePrefix + name, labelPrefix + (label == null ? name : label),
                    row.getString("data_type"), D.x(row.get("is_primary_key")), D.x(row.get("required")),
                    row.getString("prop_remark"));
            String type = row.getString("data_type");
            long child = "STRUCT".equalsIgnoreCase(type) || "ENTRIES".equalsIgnoreCase(type) ? D.l(row.get("data_schema")) : 0;
            if (child != 0) {
                p.getChildProps().putAll(load(child, namePrefix + name + '.', labelPrefix + (label == null ? name : label) + '.', path));
            }
            props.put(p.getFullName(), p);
        }
        path.remove(schemaId);
        return props;
    }
}
