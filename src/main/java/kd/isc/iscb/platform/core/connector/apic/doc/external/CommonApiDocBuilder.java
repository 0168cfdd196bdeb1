/*
 * A stateless shared instance turns field maps into a sample object. parseParam recurses into
 * children for structs, otherwise asks sampleOf for a fixed placeholder of the field's type, and
 * wraps the value in a one-element list for arrays. The result feeds the sample request of the PDF
 * document.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

/**
 * Sample data of an API's parameters (the schema IscApicUtil reads): each field gets a value of
 * its type, a struct its fields, an array one element.
 */
public class CommonApiDocBuilder {
    private static final CommonApiDocBuilder INSTANCE = new CommonApiDocBuilder();

    public static CommonApiDocBuilder getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> parseParam(List<Map<String, Object>> fields) {
        Map<String, Object> sample = new LinkedHashMap<>();
        if (fields == null) {
            return sample;
        }
        for (Map<String, Object> f : fields) {
            // children wins over type, so a struct's own type is not consulted. Example:
            // [{name:ids, a LONG type, array:true}, {name:head, children:[{name:day, a DATE
            // type}]}] gives {"ids":[0],"head":{"day":"2000-01-01"}}.
            Object value = f.get("children") != null ? parseParam((List<Map<String, Object>>) f.get("children"))
                    : sampleOf(String.valueOf(f.get("type")));
            // Fields with the same name overwrite each other, and the later one stays.
            sample.put(String.valueOf(f.get("name")), Boolean.TRUE.equals(f.get("array"))
                    ? new ArrayList<>(Collections.singletonList(value)) : value);
        }
        return sample;
    }

    /**
     * A missing type reaches fromTypeName as the string "null".
     */
    static Object sampleOf(String type) {
        switch (IscFieldType.fromTypeName(type)) {
            case INT:
            case LONG:
                return 0;
            case DECIMAL:
            case DOUBLE:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return false;
            case DATETIME:
                return "2000-01-01 00:00:00";
            case DATE:
                return "2000-01-01";
            default:
                return "";
        }
    }
}
