/*
 * Builds a sample JSON document from the parent form's schema property rows and shows it in the
 * code_edit control when this form binds data. Each row becomes one key, its prop_name. Its value
 * comes from processEntry: plain types get a fixed default, and enum rows become a value-to-label
 * map. Struct rows load the referenced schema and recurse into its own property rows, passing a
 * depth down so that nesting stops at a fixed limit.
 */
package kd.isc.iscb.formplugin.dc.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 解析元数据的属性，生产对应的样例数据
 *
 */
public class MetaDataPropsSampleDataPlugin extends AbstractFormPlugin {
    /**
     * Top-level rows run at depth 0 and each struct level adds one, so four nested levels expand.
     * Every row reached at depth 5 becomes null and raises an error notification, even a plain
     * scalar row.
     */
    private static final int MAX_RECURSION_DEPTH = 5;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 自动生成样例
        generateExampleJson();
    }

    /**
     * Reads the rows and group_id from the parent view's model, so the form needs a parent that
     * carries prop_entryentity. The LinkedHashMap keeps row order in the JSON; a repeated
     * prop_name keeps its first position but takes the last value.
     */
    private void generateExampleJson() {
        // 获取属性分录单据体数据
        DynamicObjectCollection propEntries = getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("prop_entryentity");
        Map<String, Object> orderedMap = new LinkedHashMap<>();
        Object datasourceId = getView().getParentView().getModel().getValue("group_id");
        for (DynamicObject entry : propEntries) {
            String fieldName = D.s(entry.get("prop_name"));
            Object value = processEntry(entry, datasourceId, 0);
            orderedMap.put(fieldName, value);
        }
        CodeEdit codeEdit = this.getControl("code_edit");
        // WriteMapNullValue keeps keys whose sample value is null, such as unknown types or rows
        // cut off by the depth limit, instead of dropping them.
        codeEdit.setText(JSON.toJSONString(orderedMap,new SerializerFeature[]{SerializerFeature.PrettyFormat,SerializerFeature.WriteMapNullValue}));
    }

    /**
     * 根据属性的数据类型生成样例值，结构和分录类型会递归展开
     */
    private Object processEntry(DynamicObject entry, Object datasourceId, int currentDepth) {

        // 层级过深判断
        if (currentDepth >= MAX_RECURSION_DEPTH) {
            // At the limit no schema lookup is done; the two branches differ only in whether the
            // message can name the row's data_schema.
            String dataSchema = D.s(entry.get("data_schema"));
            if (dataSchema == null || dataSchema.isEmpty()) {
                String tips = ResManager.loadKDString("当前穿透数据模型层级过深",
                        "MetadataSchemaPropsDefinePlugin_3", "isc-iscb-platform-formplugin",
                        new Object[]{dataSchema});
                getView().showErrorNotification(tips);
                return null; // 如果数据模型为空，中止处理
            }

            String tips = ResManager.loadKDString("当前穿透数据模型层级过深，请检查数据模型：%s是否错误。",
                    "MetadataSchemaPropsDefinePlugin_2", "isc-iscb-platform-formplugin",
                    new Object[]{dataSchema});
            getView().showErrorNotification(tips);
            return null;
        }

        // The raw type keeps its Set( or List( wrapper for the ENUM and ENTRIES tests, while
        // dataType is unwrapped. data_type must be present, because both helpers call methods on
        // it.
        String originalType = D.s(entry.get("data_type"));
        String dataType = parseDataType(originalType);
        String dataSchema = D.s(entry.get("data_schema"));

        // Only rows with a data_schema expand. ENUM is matched anywhere in the raw type, so
        // "Set(ENUM)" counts, and STRUCT also inside "List(" or "Set(". Any other type with a
        // schema throws.
        if (!StringUtil.isEmpty(dataSchema)) {
            if (isEnumType(originalType)) {
                return createEnumMap(dataSchema, datasourceId, dataType);
            } else if (isStructureType(dataType)) {
                // Only a raw type of exactly ENTRIES yields an array. For example, List(ENTRIES)
                // unwraps to ENTRIES and passes the structure test, but it fails this equality and
                // is built as a single object.
                if ("ENTRIES".equals(originalType)) {
                    return createEntriesList(dataSchema, datasourceId, currentDepth);
                } else {
                    return createStructObject(dataSchema, datasourceId, currentDepth);
                }
            } else {
                String tips = ResManager.loadKDString("不支持的数据类型：",
                        "MetadataSchemaPropsDefinePlugin_4", "isc-iscb-platform-formplugin",
                        new Object[]{dataSchema});
                // Nothing here catches the exception, so it propagates out of generateExampleJson
                // and beforeBindData.
                throw new IllegalArgumentException(tips + originalType);
            }
        } else {
            return getDefaultValue(originalType);
        }
    }

    /**
     * Maps each constant's const_value to its const_label in schema order. A missing schema or an
     * empty constant list gives an empty map, not null.
     */
    private Map<String, Object> createEnumMap(String dataSchema, Object datasourceId, String dataType) {
        DynamicObjectCollection enumEntries = getDataSchemaEntries(dataSchema, datasourceId, dataType);
        Map<String, Object> enumMap = new LinkedHashMap<>();
        if (enumEntries != null && !enumEntries.isEmpty()) {
            for (DynamicObject entry : enumEntries) {
                enumMap.put(D.s(entry.get("const_value")), entry.get("const_label"));
            }
        }
        return enumMap;
    }

    /**
     * The object mirrors the referenced STRUCT schema's property list, each value computed one
     * level deeper; an unknown schema yields an empty object.
     */
    private JSONObject createStructObject(String dataSchema, Object datasourceId, int currentDepth) {
        DynamicObjectCollection subEntries = getDataSchemaEntries(dataSchema, datasourceId, "STRUCT");
        Map<String, Object> structMap = new LinkedHashMap<>();
        if (subEntries != null && !subEntries.isEmpty()) {
            for (DynamicObject subEntry : subEntries) {
                Object value = processEntry(subEntry, datasourceId, currentDepth + 1);
                structMap.put(D.s(subEntry.get("prop_name")), value);
            }
        }
        return new JSONObject(structMap);
    }

    /**
     * Same as createStructObject, but the object is wrapped in a one-element array, so an ENTRIES
     * field shows one sample row even when its schema is not found.
     */
    private JSONArray createEntriesList(String dataSchema, Object datasourceId, int currentDepth) {
        DynamicObjectCollection subEntries = getDataSchemaEntries(dataSchema, datasourceId, "STRUCT");
        JSONArray result = new JSONArray();
        Map<String, Object> entriesMap = new LinkedHashMap<>();
        if (subEntries != null && !subEntries.isEmpty()) {
            for (DynamicObject subEntry : subEntries) {
                Object value = processEntry(subEntry, datasourceId, currentDepth + 1);
                entriesMap.put(D.s(subEntry.get("prop_name")), value);
            }
        }
        result.add(new JSONObject(entriesMap));
        return result;
    }

    /**
     * 获取数据模型字段信息
     */
    private DynamicObjectCollection getDataSchemaEntries(String dataSchema, Object datasourceId, String dataType) {
        // Matches on data source group, number and type together, so an ENUM schema and a STRUCT
        // schema with the same number are distinct lookups.
        QFilter[] filters = QFilterUtil.builder()
                .put("group", "=", D.l(datasourceId))
                .put("number", "=", dataSchema)
                .put("type", "=", dataType)
                .build();
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", filters);
        // Null when no schema matches; ENUM supplies constant rows, any other type supplies
        // property rows.
        return (schema == null) ? null : "ENUM".equals(dataType) ?
                schema.getDynamicObjectCollection("consts_entryentity") : schema.getDynamicObjectCollection("prop_entryentity");
    }

    /**
     * Strips one wrapper by taking the text between the first ( and the last ). For example,
     * List(STRUCT) gives STRUCT and Set(List(int)) gives List(int); other values come back
     * unchanged.
     */
    private String parseDataType(String originalType) {
        if (!originalType.startsWith("Set(") && !originalType.startsWith("List(")) {
            return originalType;
        }
        return originalType.substring(originalType.indexOf("(") + 1, originalType.lastIndexOf(")"));
    }

    /**
     * Substring test on the raw type, so ENUM, Set(ENUM) and List(ENUM) all count.
     */
    private boolean isEnumType(String dataType) {
        return dataType.contains("ENUM");
    }

    private boolean isStructureType(String dataType) {
        return "STRUCT".equals(dataType) || "ENTRIES".equals(dataType);
    }

    /**
     * Wrappers are dropped, so List(int) yields the single value 0, not an array. int and long
     * both give an Integer 0, and unlisted types give null.
     */
    private Object getDefaultValue(String dataType) {
        String baseType = parseDataType(dataType);
        switch (baseType) {
            case "string": return "";
            case "int":
            case "long": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "datetime": return "1970-01-01 00:00:00";
            case "boolean": return Boolean.FALSE;
            case "double": return 0.0;
            default:
                return null; // 不支持类型，返回空
        }
    }

}
