/*
 * Builds the description by loading the property tree of an integration object by id, walking it
 * recursively into nested maps, then writing those maps as one JSON string.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * An integration object described for a language model, as JSON: each property's name to its
 * detailed description, a property with children to an object of its children the same way
 * ({"billno":"单号(string)","entry":{"qty":"数量(decimal)"}}). The scheme flattens it back into
 * its mapping rows.
 */
public final class GetMetaSchemaDesc {

    private GetMetaSchemaDesc() {
    }

    public static String buildMetaSmartDesc(long schemaId) {
        return Json.toString(describe(PropertyUtil.initPropertyMap(schemaId, "", "")));
    }

    private static Map<String, Object> describe(Map<String, PropertyModel> props) {
        Map<String, Object> desc = new LinkedHashMap<>();
        for (PropertyModel p : props.values()) {
            // A property is a leaf only when it has no children; map order follows the property
            // map's iteration, and two properties of one name keep the later description.
            desc.put(p.getName(), p.getChildProps().isEmpty() ? p.getDetailedDesc() : describe(p.getChildProps()));
        }
        return desc;
    }
}
