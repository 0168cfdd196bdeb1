/*
 * Fills the web_req_body entry collection of a WebAPI object from sample request data. Nested maps
 * and lists become parent and child rows linked by id and pid, and top-level rows get pid 0. The
 * entry points take JSON text, a map or an HttpItem; form-data items become flat rows. Each entry
 * point clears the collection first and returns the object's own collection.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.FormItem;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;

public class ReqHandler implements Const {

    /**
     * 解析reqData
     */
    public static DynamicObjectCollection initReqBody(String dataText, DynamicObject obj) {
        Map<String, Object> dataMap = Util.getDataMap(dataText);
        return initReqBody(dataMap, obj);
    }

    /**
     * Adds one top-level row per key with pid 0; a null map leaves the collection empty.
     */
    public static DynamicObjectCollection initReqBody(Map<String, Object> dataMap, DynamicObject obj) {
        DynamicObjectCollection reqBody = obj.getDynamicObjectCollection("web_req_body");
        reqBody.clear();
        if (dataMap != null) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                newReqBodyParamEntry(reqBody, entry.getKey(), entry.getValue(), 0L);
            }
        }
        return reqBody;
    }

    /**
     * The row is created before recursing, so its id exists before any child row stores it as pid.
     * The value type decides the handler: List, then Map, then scalar.
     */
    private static void newReqBodyParamEntry(DynamicObjectCollection reqBody, String name, Object value, long pid) {
        DynamicObject bodyParam = addNewReq(reqBody, name, pid);
        if (value instanceof List) {
            handleListValueReq((List) value, reqBody, bodyParam);
        } else if (value instanceof Map) {
            handleMapValueReq((Map<String, Object>) value, reqBody, bodyParam);
        } else {
            handleBaseValueReq(value, bodyParam);
        }
    }

    private static void handleBaseValueReq(Object value, DynamicObject bodyParam) {
        // The scalar itself becomes the example, and its type is inferred by
        // Util.getIscFieldTypeFromValue2.
        bodyParam.set("req_b_param_example", value);
        bodyParam.set("req_b_param_type", Util.getIscFieldTypeFromValue2(value).getTypeName());
    }

    /**
     * Marks the row STRUCT and adds each key as a child whose pid is this row's id. For example,
     * {"user":{"name":"a"}} gives row user (STRUCT, pid 0) and row name (pid = user's id).
     */
    private static void handleMapValueReq(Map<String, Object> value, DynamicObjectCollection reqBody, DynamicObject bodyParam) {
        bodyParam.set("req_b_param_type", IscFieldType.STRUCT.getTypeName());
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            newReqBodyParamEntry(reqBody, entry.getKey(), entry.getValue(), bodyParam.getLong("id"));
        }
    }

    /**
     * Flags the row as an array and looks only at the first element. A map there adds STRUCT
     * children from its keys, a scalar sets the type from its value, and an empty list gives
     * UNKNOWN. Later elements are not read.
     */
    private static void handleListValueReq(List value, DynamicObjectCollection reqBody, DynamicObject bodyParam) {
        bodyParam.set("req_b_param_is_array", Boolean.TRUE);
        if (!value.isEmpty()) {
            Object o = value.get(0);
            if (o instanceof Map) {
                handleMapValueReq((Map<String, Object>) o, reqBody, bodyParam);
            } else {
                bodyParam.set("req_b_param_type", Util.getIscFieldTypeFromValue2(o).getTypeName());
            }
        } else {
            bodyParam.set("req_b_param_type", IscFieldType.UNKNOWN.getTypeName());
        }
    }

    private static DynamicObject addNewReq(DynamicObjectCollection reqBody, String name, long pid) {
        // Each row gets a fresh id from IDService, a description equal to its name, and is marked
        // not required.
        DynamicObject bodyParam = reqBody.addNew();
        bodyParam.set("id", (Long) IDService.get().genLongId());
        bodyParam.set("pid", pid);
        bodyParam.set("req_b_param_name", name);
        bodyParam.set("req_b_param_desc", name);
        bodyParam.set("req_b_param_required", Boolean.FALSE);
        return bodyParam;
    }

    /**
     * Form-data bodies are built by initFormBody; other bodies come from the item's data map. Both
     * paths return the cleared and refilled collection.
     */
    public static Object initReqBody(HttpItem httpItem, DynamicObject obj) {
        if (httpItem.bodyIsFormData()) {
            DynamicObjectCollection reqBody = obj.getDynamicObjectCollection("web_req_body");
            reqBody.clear();
            return initFormBody(httpItem, reqBody);

        } else {
            return initReqBody(httpItem.getDataMap(), obj);
        }
    }

    private static DynamicObjectCollection initFormBody(HttpItem httpItem, DynamicObjectCollection reqBody) {
        // Form items stay flat with pid 0. File items get type IERP_FILE with the file path as
        // example; all others get STRING with the item value as example.
        List<FormItem> formItemList = httpItem.getFormItemList();
        for (FormItem formItem : formItemList) {
            DynamicObject bodyParam = reqBody.addNew();
            bodyParam.set("id", (Long) IDService.get().genLongId());
            bodyParam.set("pid", 0L);
            bodyParam.set("req_b_param_name", formItem.getKey());
            bodyParam.set("req_b_param_desc", formItem.getKey());
            bodyParam.set("req_b_param_required", Boolean.FALSE);
            boolean isFile = formItem.isFile();
            if (isFile) {
                bodyParam.set("req_b_param_type", IscFieldType.IERP_FILE.getTypeName());
                bodyParam.set("req_b_param_example", formItem.getFilePath());
            } else {
                bodyParam.set("req_b_param_type", IscFieldType.STRING.getTypeName());
                bodyParam.set("req_b_param_example", formItem.getValue());
            }

        }
        return reqBody;
    }
}
