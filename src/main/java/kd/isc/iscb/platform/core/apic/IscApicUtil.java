/*
 * Builds a field tree from one entry collection of an API record, for use by both ScriptApiMeta
 * and ExternalApiMeta. getInputSchema and getOutputSchema choose the column names. schema walks
 * the rows in order and keeps every field under its full dotted name, so a later row can attach to
 * an earlier struct. Output fields have no required column, so their required flag is always
 * false.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The parameter schemas of the custom APIs, read from their inputs/outputs entries where nested
 * fields have dotted names ("order", "order.id"): a list of fields {name, type, array, required,
 * desc, children}. A field whose parent is missing or is no struct, a repeated or ill-formed name,
 * or an unknown type is an error.
 */
public class IscApicUtil {

    public static List<Map<String, Object>> getInputSchema(DynamicObject api) {
        return schema(api, "inputs", "input_field", "input_data_type", "input_is_array", "required", "input_description");
    }

    public static List<Map<String, Object>> getOutputSchema(DynamicObject api) {
        return schema(api, "outputs", "output_field", "output_data_type", "output_is_array", null, "output_description");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> schema(DynamicObject api, String entry, String nameKey, String typeKey,
            String arrayKey, String requiredKey, String descKey) {
        List<Map<String, Object>> roots = new ArrayList<>();
        Map<String, Map<String, Object>> byName = new LinkedHashMap<>();
        // A record without the entry property, or with a null collection, gives an empty list
        // rather than an error.
        DynamicObjectCollection rows = api.containsProperty(entry) ? api.getDynamicObjectCollection(entry) : null;
        if (rows == null) {
            return roots;
        }
        // n is the 1-based row number shown in the error messages.
        int n = 0;
        for (DynamicObject row : rows) {
            n++;
            String full = D.s(row.get(nameKey));
            if (full == null) {
                throw new IscBizException(String.format("第%s行字段名为空", n));
            }
            if (byName.containsKey(full)) {
                throw new IscBizException(String.format("第%s行字段“%s”重复", n, full));
            }
            // The last dot splits the parent path from the field's own name. For example,
            // order.items.id has parent order.items and name id. A name with no dot is a root
            // field.
            int dot = full.lastIndexOf('.');
            String name = full.substring(dot + 1);
            if (CommonUtil.isIllegalString(name)) {
                throw new IscBizException(String.format("第%s行字段名“%s”不规范，只允许字母、数字和下划线，且不以数字开头", n, full));
            }
            String type = D.s(row.get(typeKey));
            IscFieldType t = IscFieldType.fromTypeName(type);
            // Both a null type and a type that IscFieldType.fromTypeName returns as UNKNOWN are
            // rejected.
            if (type == null || t == IscFieldType.UNKNOWN) {
                throw new IscBizException(String.format("第%s行字段“%s”的数据类型“%s”无效", n, full, type));
            }
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("name", name);
            field.put("type", t.getTypeName());
            field.put("array", D.x(row.get(arrayKey)));
            field.put("required", requiredKey != null && D.x(row.get(requiredKey)));
            field.put("desc", D.s(row.get(descKey)));
            if (t == IscFieldType.STRUCT) {
                // Only STRUCT fields get a children list, and having that list is what marks a
                // valid parent further down.
                field.put("children", new ArrayList<Map<String, Object>>());
            }
            if (dot < 0) {
                roots.add(field);
            } else {
                // The parent must appear on an earlier row, because byName holds only rows already
                // read. A child listed before its parent fails here.
                Map<String, Object> parent = byName.get(full.substring(0, dot));
                if (parent == null || parent.get("children") == null) {
                    throw new IscBizException(String.format("第%s行字段“%s”的上级字段不存在或不是结构类型", n, full));
                }
                ((List<Map<String, Object>>) parent.get("children")).add(field);
            }
            // The field is registered only after it is attached, so a row can never be its own
            // parent. Any later row with the same full name is caught as a duplicate.
            byName.put(full, field);
        }
        return roots;
    }
}
