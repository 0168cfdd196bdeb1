/*
 * Builds readable input and output JSON samples, plus an input parameter map, for data-copy APIs
 * and flow APIs. getJson picks its sections by interface type and joins them into one string;
 * getFlowJson does the same from a flow's variable entries. Before serialization, output samples
 * pass through IscApiUtil.setOutputByVersion, so the final envelope depends on the api record.
 * setParamsEntity and the recursive parseMetaSchema turn variables and nested metadata schemas
 * into placeholder values. Each block is pretty-printed by fastjson, has its tab indentation
 * rewritten as four spaces, and is prefixed with a localized label.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Util {
    public Util() {
    }

    /**
     * PULL and EXECUTE yield parameter names mapped to a placeholder. PUSH and TRANSFER yield a
     * single "data" key holding a sample built from the source schema's required fields. Any other
     * type, null included, fails the equals checks and throws UnsupportedOperationException.
     */
    public static Map<String, Object> getDataCopyInputParams(String type, DynamicObject dataCopy) {
        if (!"PULL".equals(type) && !"EXECUTE".equals(type)) {
            if (!"PUSH".equals(type) && !"TRANSFER".equals(type)) {
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持的接口类型-%s。", "Util_24", "isc-iscb-platform-formplugin", new Object[0]), type));
            } else {
                // The required-field map is resolved against the schema whose id is stored in
                // source_schema_id.
                Map<String, Object> requires = SQLUtil.prepareRequires(dataCopy);
                Map<String, Object> input = new LinkedHashMap();
                JSONObject inputData = JsonSampleUtil.parseRequires(dataCopy.getLong("source_schema_id"), requires);
                input.put("data", inputData);
                return input;
            }
        } else {
            return getInputParams(dataCopy);
        }
    }

    /**
     * Each param_entries row adds its params_name with the value 1. The LinkedHashMap keeps row
     * order, a repeated name keeps its first position but is reassigned, and no rows gives an
     * empty map.
     */
    private static Map<String, Object> getInputParams(DynamicObject dataCopy) {
        Map<String, Object> input = new LinkedHashMap();
        DynamicObjectCollection colParams = dataCopy.getDynamicObjectCollection("param_entries");
        if (!colParams.isEmpty()) {
            Iterator paramIterator = colParams.iterator();

            while(paramIterator.hasNext()) {
                DynamicObject colParam = (DynamicObject)paramIterator.next();
                String name = colParam.getString("params_name");
                input.put(name,1);
            }
        }

        return input;
    }

    /**
     * Output is the input section followed by the output section. For EXECUTE and PUSH, flag 0
     * picks the fixed result-row sample and flag 1 the bare placeholder sample; any other flag
     * leaves only the input section. A null type makes the String switch throw
     * NullPointerException.
     */
    public static String getJson(DynamicObject api, String type, DynamicObject schema,long flag) {
        String res = "";
        switch(type) {
            case "TRANSFER":
                // TRANSFER pairs the source-object input sample with the target-object output
                // sample.
                res = res + addSourceObjectInputSample(schema);
                res = res + addTargetObjectOutputSample(api, schema);
                break;
            case "PULL":
                // PULL pairs the parameter input sample with the target-object output sample.
                res = res + addParamInputSample(schema);
                res = res + addTargetObjectOutputSample(api, schema);
                break;
            case "EXECUTE":
                res = res + addParamInputSample(schema);
                if (flag == 0L) {
                    res = res + addTargetExecutionOutputSample(api);
                } else if (flag == 1L) {
                    res = res + addTargetExecutionOutputSample2(api);
                }
                break;
            case "PUSH":
                res = res + addSourceObjectInputSample(schema);
                if (flag == 0L) {
                    res = res + addTargetExecutionOutputSample(api);
                } else if (flag == 1L) {
                    res = res + addTargetExecutionOutputSample2(api);
                }
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("未知类型：%s。", "Util_25", "isc-iscb-platform-formplugin", new Object[0]), type));
        }

        return res;
    }

    /**
     * "data" is just the placeholder 1, and setOutputByVersion then shapes the envelope around it
     * for this api.
     */
    private static String addTargetExecutionOutputSample2(DynamicObject api) {
        Map<String, Object> output = new LinkedHashMap();
        output.put("data", 1);
        IscApiUtil.setOutputByVersion(output, api);
        String json = JSON.toJSONString(output, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        // The replaceAll turns fastjson's tab indentation into spaces, so a line "\t\"data\":1" is
        // shown with four leading spaces.
        return "\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");

    }


    private static String addParamInputSample(DynamicObject schema) {
        DynamicObjectCollection params = schema.getDynamicObjectCollection("param_entries");
        String json;
        // With no parameters, a literal "{ }" is used instead of serializing an empty map.
        if (params.isEmpty()) {
            json = "\n" + ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin", new Object[0]) + "\n{ }";
        } else {
            Map<String, Object> map = new LinkedHashMap();
            Iterator paramIterator = params.iterator();

            while(paramIterator.hasNext()) {
                DynamicObject item = (DynamicObject)paramIterator.next();
                String name = item.getString("params_name");
                // Parameter names map to 1 only as a sample value; a repeated name keeps one
                // entry.
                map.put(name, 1);
            }

            json = JSON.toJSONString(map, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
            json = "\n" + ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");
        }

        return json;
    }

    /**
     * The sample is built the same way as the PUSH and TRANSFER branch of getDataCopyInputParams,
     * then serialized under the input label.
     */
    private static String addSourceObjectInputSample(DynamicObject schema) {
        Map<String, Object> requires = SQLUtil.prepareRequires(schema);
        Map<String, Object> input = new LinkedHashMap();
        JSONObject inputData = JsonSampleUtil.parseRequires(schema.getLong("source_schema_id"), requires);
        input.put("data", inputData);
        String json = JSON.toJSONString(input, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        return "\n" + ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");
    }

    /**
     * Fields from prepareTargetFields are resolved against target_schema_id, and the resulting
     * object is wrapped in a one-element list so the sample shows "data" as an array of rows.
     */
    private static String addTargetObjectOutputSample(DynamicObject api, DynamicObject schema) {
        Map<String, Object> target = SQLUtil.prepareTargetFields(schema);
        JSONObject data = JsonSampleUtil.parseRequires(schema.getLong("target_schema_id"), target);
        Map<String, Object> response = new LinkedHashMap();
        response.put("data", Collections.singletonList(data));
        IscApiUtil.setOutputByVersion(response, api);
        String json = JSON.toJSONString(response, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        return "\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");
    }

    private static String addTargetExecutionOutputSample(DynamicObject api) {

        //id,srcId,tarId,type,errorMessage

        Map<String, Object> output = new LinkedHashMap();
        // The result row is fixed: id 1, empty srcId and tarId, type UPDATE and an empty
        // errorMessage. It sits in a one-element list under "data".
        Map<String, Object> response = new LinkedHashMap();
        response.put("id",1);
        response.put("srcId","");
        response.put("tarId","");
        response.put("type","UPDATE");
        response.put("errorMessage","");

        output.put("data", Collections.singletonList(response));
        IscApiUtil.setOutputByVersion(output, api);
        String json = JSON.toJSONString(output, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        return "\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");
    }

    /**
     * This overload goes through getFlowoutputParamsJson, so a synchronous sample keeps the
     * output/id wrapper. The four-argument overload can drop that wrapper.
     */
    public static String getFlowJson(DynamicObject api, DynamicObjectCollection collection, boolean aSyn) {
        String flowInputParamsJson = getFlowInputParamsJson(collection);
        String flowoutputParamsJson = getFlowoutputParamsJson(api, collection, aSyn);
        return flowInputParamsJson + flowoutputParamsJson;
    }

    public static String getFlowJson(DynamicObject api, DynamicObjectCollection collection, boolean aSyn, boolean originalResult) {
        String flowInputParamsJson = getFlowInputParamsJson(collection);
        String flowOutputParamsJson = getFlowOutputParamsJson(api, collection, aSyn, originalResult);
        return flowInputParamsJson + flowOutputParamsJson;
    }

    /**
     * Only entries flagged is_input_param contribute. The HashMap does not keep entry order,
     * unlike the LinkedHashMap used for outputs. There is no leading newline because this block
     * opens the combined flow string.
     */
    public static String getFlowInputParamsJson(DynamicObjectCollection collection) {
        Map<String, Object> input = new HashMap();
        Iterator metaIterator = collection.iterator();

        while(metaIterator.hasNext()) {
            DynamicObject meta = (DynamicObject)metaIterator.next();
            if (meta.getBoolean("is_input_param")) {
                setParamsEntity(meta, input);
            }
        }

        String json = JSON.toJSONString(input, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        return ResManager.loadKDString("输入样例：", "Util_27", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");
    }

    /**
     * Asynchronous calls show only {"id":1} under "data" and ignore output parameters. Synchronous
     * calls show {"output": {...}, "id": ""}, with the output map filled from entries flagged
     * is_output_param.
     */
    public static String getFlowoutputParamsJson(DynamicObject api, DynamicObjectCollection collection, boolean asyn) {
        Map<String, Object> output = new LinkedHashMap();
        Object response = null;
        String json = null;
        if (asyn) {
            response = new LinkedHashMap();
            ((Map)response).put("id",1);
            output.put("data", response);
        } else {
            response = new LinkedHashMap();
            Map<String, Object> outputParams = new LinkedHashMap();
            ((Map)response).put("output", outputParams);
            ((Map)response).put("id","");
            output.put("data", response);
            // outputParams is already inside response, so the entries added below appear in the
            // serialized result by reference.
            Iterator metaIterator = collection.iterator();

            while(metaIterator.hasNext()) {
                DynamicObject meta = (DynamicObject)metaIterator.next();
                if (meta.getBoolean("is_output_param")) {
                    setParamsEntity(meta, outputParams);
                }
            }
        }

        IscApiUtil.setOutputByVersion(output, api);
        json = JSON.toJSONString(output, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        // The two leading newlines separate this block from the input block it is appended to.
        return "\n\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");
    }

    /**
     * This matches getFlowoutputParamsJson, except that with originalResult true a synchronous
     * sample puts the bare output parameter map under "data", without the output/id wrapper.
     * Asynchronous samples ignore originalResult.
     */
    public static String getFlowOutputParamsJson(DynamicObject api, DynamicObjectCollection collection, boolean asyn, boolean originalResult) {
        Map<String, Object> output = new LinkedHashMap();
        if (asyn) {
            Map<String, Object> response = new LinkedHashMap();
            response.put("id",1);
            output.put("data", response);
        } else {
            Map<String, Object> response = new LinkedHashMap();
            Map<String, Object> outputParams = new LinkedHashMap();
            if (originalResult) {
                output.put("data", outputParams);
            } else {
                response.put("output", outputParams);
                response.put("id","");
                output.put("data", response);
            }

            // The loop fills the same map in both branches, because that map was put into the
            // structure before it.
            Iterator metaIterator = collection.iterator();

            while(metaIterator.hasNext()) {
                DynamicObject meta = (DynamicObject)metaIterator.next();
                if (meta.getBoolean("is_output_param")) {
                    setParamsEntity(meta, outputParams);
                }
            }
        }

        IscApiUtil.setOutputByVersion(output, api);
        String json = JSON.toJSONString(output, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        return "\n\n" + ResManager.loadKDString("输出样例：", "Util_26", "isc-iscb-platform-formplugin", new Object[0]) + "\n" + json.replaceAll("\t", "    ");
    }

    /**
     * The category is compared case-insensitively. A metadata-schema variable loads its schema by
     * the primary key of var_type and expands it, and a simple-value variable uses default_value.
     * Any other category adds nothing. is_array wraps the value in a one-element list, so a null
     * default becomes [null] for an array but "" for a scalar.
     */
    private static void setParamsEntity(DynamicObject meta, Map<String, Object> input) {
        Object varName = meta.get("var_name");
        Object category = meta.get("var_category");
        Object defaultvalue = meta.get("default_value");
        boolean isArray = meta.getBoolean("is_array");
        if ("isc_metadata_schema".equalsIgnoreCase(D.s(category))) {
            DynamicObject varType = (DynamicObject)meta.get("var_type");
            DynamicObject metaSchema = MetaDataSchema.get(D.l(varType.getPkValue()));
            Map map = parseMetaSchema(varName, metaSchema);
            if (isArray) {
                input.put(D.s(varName), Collections.singletonList(map));
            } else {
                input.put(D.s(varName), map);
            }
        } else if ("isc_type_simple_value".equalsIgnoreCase(D.s(category))) {
            if (isArray) {
                input.put(D.s(varName), Collections.singletonList(defaultvalue));
            } else {
                input.put(D.s(varName), defaultvalue == null ? "" : defaultvalue);
            }
        }

    }

    /**
     * Each property maps to an empty string. An entries-typed property instead holds a one-element
     * list containing the recursive expansion of its child schema, which is located through
     * data_schema. The HashMap does not keep property order.
     */
    private static Map parseMetaSchema(Object varName, DynamicObject metaSchema) {
        DynamicObjectCollection list = metaSchema.getDynamicObjectCollection("prop_entryentity");
        Map<String, Object> input = new HashMap();
        Iterator entryIterator = list.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject metaEntry = (DynamicObject)entryIterator.next();
            String metaName = metaEntry.getString("prop_name");
            if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))) {
                DynamicObject metaEntries = JsonSampleUtil.findMetaByDataSchema(metaSchema, metaEntry.getString("data_schema"));
                // The dotted name grows with each level, for example "order.lines" one level below
                // "order".
                Map map = parseMetaSchema(varName + "." + metaName, metaEntries);
                input.put(metaName, Collections.singletonList(map));
            } else {
                input.put(metaName, "");
            }
        }

        return input;
    }
}
