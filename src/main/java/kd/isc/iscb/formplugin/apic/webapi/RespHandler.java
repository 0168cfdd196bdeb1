/*
 * Turns a sample response, given as text or as an already parsed map, into the flat rows of the
 * web_resp_body collection, where nesting is expressed by each row's pid pointing at the generated
 * id of its parent row. initRespBody hands every top-level entry to newRespBodyParamEntry with pid
 * 0. That method adds the row and then dispatches on the value, recursing through
 * handleMapValueResp for maps and handleListValueResp for lists. For {"a":1,"b":{"c":"x"}} the
 * result is rows a and b with pid 0, and row c whose pid is b's id.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;

public class RespHandler implements Const {

    /**
     * 初始化返回值
     *
     * @param resp 原始的返回结果
     * @param obj  目标对象
     * @return web_resp_body 数据集合
     */
    public static DynamicObjectCollection initRespBody(String resp, DynamicObject obj) {
        Map<String, Object> dataMap = Util.getDataMap(resp);
        return initRespBody(dataMap, obj);
    }

    public static DynamicObjectCollection initRespBody(Map<String, Object> dataMap, DynamicObject obj) {

        DynamicObjectCollection respBody = obj.getDynamicObjectCollection("web_resp_body");
        // Clearing first makes each call replace the existing rows instead of appending, so a null
        // map leaves the collection empty.
        respBody.clear();

        if (dataMap != null) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                newRespBodyParamEntry(respBody, entry.getKey(), entry.getValue(), 0);
            }
        }
        return respBody;
    }


    /**
     * 处理响应参数entity
     *
     * @param respBody 响应参数entity集合
     * @param name     变量名
     * @param value    变量值
     */
    private static void newRespBodyParamEntry(DynamicObjectCollection respBody, String name, Object value, long pid) {

        // The row is created before the value is examined, so its id already exists when children
        // need it as their pid.
        DynamicObject bodyParam = addNewResp(respBody, name, pid);

        if (value instanceof List) {
            handleListValueResp((List<?>) value, respBody, bodyParam);
        } else if (value instanceof Map) {
            handleMapValueResp((Map<String, Object>) value, respBody, bodyParam);
        } else {
            // 基础类型解析
            handleBaseValueResp(value, bodyParam);
        }
    }

    private static void handleBaseValueResp(Object value, DynamicObject bodyParam) {
        bodyParam.set("resp_b_param_example", value);
        bodyParam.set("resp_b_param_type", Util.getIscFieldTypeFromValue2(value).getTypeName());
    }

    private static void handleMapValueResp(Map<String, Object> value, DynamicObjectCollection respBody, DynamicObject bodyParam) {
        bodyParam.set("resp_b_param_type", IscFieldType.STRUCT.getTypeName());
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            // Children go into the same flat collection, and only their pid, taken from this row's
            // id, ties them to this row.
            newRespBodyParamEntry(respBody, entry.getKey(), entry.getValue(), bodyParam.getLong("id"));
        }
    }

    private static void handleListValueResp(List value, DynamicObjectCollection respBody, DynamicObject bodyParam) {
        bodyParam.set("resp_b_param_is_array", true);
        // Only the first element decides the item type and later elements are never inspected, so
        // a list of maps with differing keys yields child rows for the first map's keys alone.
        if (!value.isEmpty()) {
            Object o = value.get(0);
            if (o instanceof Map) {
                // A list of maps becomes one row flagged as array with type STRUCT, and its
                // children describe the element's fields.
                handleMapValueResp((Map<String, Object>) o, respBody, bodyParam);
            } else {
                bodyParam.set("resp_b_param_type", Util.getIscFieldTypeFromValue2(o).getTypeName());
            }
        } else {
            // itemType不存在，这时候绘制一个空的base类型。
            bodyParam.set("resp_b_param_type", IscFieldType.UNKNOWN.getTypeName());
        }
    }

    /**
     * 新增一条返回值
     *
     * @param respBody 返回值集合
     * @param name     参数名
     * @return ${@link DynamicObject} 对象。
     */
    private static DynamicObject addNewResp(DynamicObjectCollection respBody, String name, long pid) {

        DynamicObject bodyParam = respBody.addNew();
        bodyParam.set("id", IDService.get().genLongId());
        bodyParam.set("pid", pid);
        bodyParam.set("resp_b_param_name", name);
        // The key doubles as the description and no row is marked required, because a sample value
        // carries neither.
        bodyParam.set("resp_b_param_desc", name);
        bodyParam.set("resp_b_param_required", false);

        return bodyParam;
    }
}
