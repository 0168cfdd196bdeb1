/*
 * Dialog for creating a struct-type integration object from JSON typed into a code editor. Before
 * binding, the group, number, full name and name fields are filled from an ancestor form, either
 * copied from a property-definition grandparent or derived from a WebAPI parent with a request or
 * response suffix. After binding, and only in the WebAPI case, the parent's request or response
 * body entries are rebuilt into a sample JSON skeleton and shown in the editor. On confirm, a
 * check for an existing struct schema can cancel the operation. Otherwise the editor text must
 * parse as JSON, and a parameter map is returned to the parent before the dialog closes.
 */
package kd.isc.iscb.formplugin.dc.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.dc.dataset.ParamFieldMapping;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ImportJsonToStructMeta extends AbstractFormPlugin {
    /**
     * Appended to the parent WebAPI number: parent number "getUser" gives "getUser_Req" for a
     * request body and "getUser_Res" for a response.
     */
    private static final String NUMBER_REQUEST_SUFFIX = "_Req";
    private static final String NUMBER_RESPONSE_SUFFIX = "_Res";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setBasicFields(customParams);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The editor is filled here only for the WebAPI case; other callers get no text from this
        // method.
        Object isFromWebAPI = customParams.get("isFromWebAPI");
        if(isFromWebAPI != null){
            // isRequest picks both the field mapping and the parent entry. A request uses
            // REQUEST_FIELDS with "web_req_body"; a response uses RESPONSE_FIELDS with
            // "web_resp_body".
            boolean isRequest = D.x(customParams.get("isRequest"));
            ParamFieldMapping mapping = isRequest ? ParamFieldMapping.REQUEST_FIELDS:ParamFieldMapping.RESPONSE_FIELDS;
            String entryName = isRequest ? "web_req_body":"web_resp_body";
            DynamicObjectCollection entries =
                    this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
            Map<String, Object> map = convertEntriesToJson(entries, mapping);
            CodeEdit codeEdit = getView().getControl("code_edit");
            // PrettyFormat indents the output, so the user edits a readable skeleton rather than a
            // single line.
            codeEdit.setText(JSON.toJSONString(map, SerializerFeature.PrettyFormat));
        }
    }

    private void setBasicFields(Map<String, Object> customParams){
        // 根据传入参数设置基本字段
        Object fromPropsDefine = customParams.get("from_props_define");
        Object isFromWebAPI = customParams.get("isFromWebAPI");
        // The property-definition flag is checked first, so it wins when both flags are present.
        // Its values come from two views up, and the key fields are locked against editing.
        if(fromPropsDefine != null){
            this.getView().setEnable(false,"group","number","full_name");
            IDataModel model = this.getView().getParentView().getParentView().getModel();
            getModel().setValue("group",model.getValue("group"));
            getModel().setValue("number", model.getValue("number"));
            getModel().setValue("full_name",model.getValue("full_name"));
            getModel().setValue("name",model.getValue("name"));
        }
        else if(isFromWebAPI != null){ // WebAPI类型时，isFromWebAPI有值
            boolean isRequest = D.x(customParams.get("isRequest"));
            IDataModel model = this.getView().getParentView().getModel();
            String baseNumber = D.s(model.getValue("number"));
            // The same suffixed number is also written as full_name below, so the struct's full
            // name equals its number.
            String number = baseNumber + (isRequest ? NUMBER_REQUEST_SUFFIX : NUMBER_RESPONSE_SUFFIX); // 设置请求体或响应结果的结构类型集成对象的number
            String nameRequestSuffix = ResManager.loadKDString("_请求体",
                    "MetadataSchemaFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]);
            String nameResponseSuffix = ResManager.loadKDString("_响应结果",
                    "MetadataSchemaFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]);
            // The name gets a localized request-body or response-result suffix, matching the
            // number suffix chosen above.
            String name = model.getValue("name") + (isRequest?nameRequestSuffix : nameResponseSuffix); // 设置请求体或响应结果的的结构类型集成对象的名称
            getModel().setValue("group",model.getValue("group"));
            getModel().setValue("number", number);
            getModel().setValue("full_name",number);
            getModel().setValue("name",name);
        }
    }
    /**
     * Rebuilds the flat entry rows into a tree in a single pass, linking each row to its parent by
     * the "pid" column. It then renders the roots in entry order into one map.
     */
    private Map<String, Object> convertEntriesToJson(DynamicObjectCollection dataEntity, ParamFieldMapping mapping) {
        // 创建一个映射来存储每个节点
        Map<Long, Map<String, Object>> nodeMap = new HashMap<>();
        List<Map<String, Object>> rootNodes = new ArrayList<>();

        for (DynamicObject entry : dataEntity) {
            long id = entry.getLong("id");
            long pid = entry.getLong("pid");

            Map<String, Object> node = new HashMap<>();
            node.put("name", entry.getString(mapping.getName()));
            node.put("dataType", entry.getString(mapping.getType()));
            node.put("isMultiple", entry.getBoolean(mapping.getIsArray()));
            node.put("children", new ArrayList<>());

            nodeMap.put(id, node);

            // pid 0 marks a top-level field.
            if (pid == 0) {
                rootNodes.add(node);
            } else {
                // The parent is looked up only among rows already seen. A child listed before its
                // parent, or one with an unknown pid, is left out of the output, so rows must come
                // parent-first.
                Map<String, Object> parent = nodeMap.get(pid);
                if (parent != null) {
                    ((List<Map<String, Object>>) parent.get("children")).add(node);
                }
            }
        }

        // LinkedHashMap keeps root fields in entry order. A later root with the same name replaces
        // the earlier value but keeps the first key's position.
        Map<String, Object> jsonMap = new LinkedHashMap<>();
        for (Map<String, Object> rootNode : rootNodes) {
            convertNodeToJson(jsonMap, rootNode);
        }

        return jsonMap;
    }
    /**
     * Writes one node into json under its name. Structs recurse into a fresh LinkedHashMap, other
     * types get a type default, and isMultiple wraps either kind in a one-element list. For
     * example, a multiple struct "items" with an integer child "qty" yields "items": [{"qty": 0}].
     */
    private void convertNodeToJson(Map<String, Object> json, Map<String, Object> node) {
        String name = D.s(node.get("name"));
        String dataType = D.s(node.get("dataType"));
        boolean isMultiple = D.x(node.get("isMultiple"));
        List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");

        // Only the struct type recurses; children of any other type of node are ignored.
        if (IscFieldType.STRUCT.getTypeName().equals(dataType)) {
            if (isMultiple) {
                // 处理多重结构体
                List<Map<String, Object>> array = new ArrayList<>();
                Map<String, Object> childMap = new LinkedHashMap<>();
                for (Map<String, Object> child : children) {
                    convertNodeToJson(childMap, child);
                }
                array.add(childMap);
                json.put(name, array);
            } else {
                // 处理单一结构体
                Map<String, Object> childMap = new LinkedHashMap<>();
                for (Map<String, Object> child : children) {
                    convertNodeToJson(childMap, child);
                }
                json.put(name, childMap);
            }
        } else {
            if (isMultiple) {
                // 处理多重非结构体字段
                List<Object> array = new ArrayList<>();
                array.add(getDefaultValue(dataType)); // 这里可以根据实际需要替换为合适的值
                json.put(name, array);
            } else {
                // 处理单一非结构体字段
                json.put(name, getDefaultValue(dataType));
            }
        }
    }
    /**
     * Maps an entry's type name to a placeholder value. Numeric types get zero of the matching
     * Java type, boolean gets false, datetime gets the epoch string, and unknown types get an
     * empty string; a null type gives null.
     */
    private Object getDefaultValue(String dataType) {
        if (dataType == null) {
            return null;
        }
        switch (dataType) {
            case "string":
                return "";
            case "integer":
                return 0;
            case "boolean":
                return false;
            case "long":
                return 0L;
            case "double":
                return 0.0;
            case "decimal":
                return BigDecimal.ZERO;
            case "datetime":
                return "1970-01-01 00:00:00";
            default:
                return "";
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final Object source = args.getSource();
        if(source instanceof AbstractOperate){
            String op = ((AbstractOperate)source).getOperateKey();
            // On confirm, looks for an existing struct schema with the same group and full name.
            // If one is found, a tip is shown and the confirm operation is cancelled, so no data
            // is returned.
            if(StringUtil.equals(op,"confirm")){
                Object id = getModel().getValue("group_id");
                Object fullName = getModel().getValue("full_name");
                QFilter[] filters = QFilterUtil.builder().put("group", "=", id)
                        .put("full_name", "=", fullName)
                        .put("type", "=", "STRUCT")
                        .build();
                boolean exists = QueryServiceHelper.exists("isc_metadata_schema", filters);
                if(exists){
                    this.getView().showTipNotification(ResManager.loadKDString("该数据源下已存在全名相同的结构类型集成对象，请修改。",
                            "ImportJsonToDatasetPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }

    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        // Matched case-insensitively, unlike the exact match in beforeDoOperation.
        if ("confirm".equalsIgnoreCase(operationKey)) {
            returnData();
        }
    }

    /**
     * Each validation failure stops early with a message and leaves the dialog open; only
     * parseable text reaches returnDataToParent and close.
     */
    private void returnData() {
        CodeEdit control = getView().getControl("code_edit");
        String json = D.s(control.getText());

        if(json == null || json.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请输入json数据。",
                    "ImportJsonToDatasetPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        // 校验json内容
        try {
            // Parsed only to validate; the parsed result is discarded, and the raw text is what
            // gets returned.
            JSON.parseObject(json);
        } catch (JSONException e) {
            FormOpener.showErrorMessage(this.getView(),
                    ResManager.loadKDString("解析json内容出错，请校验。",
                            "ImportJsonToDatasetPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
                    ShowStackTraceUtil.getErrorMsg(e));
            return;
        }

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object isFromWebAPI = null;
        if(customParams != null){
            isFromWebAPI = customParams.get("isFromWebAPI");
        }
        Map<String, Object> params = new HashMap<>(8);

        // The WebAPI case returns the caller's own custom params and adds no "jsonEditor" entry,
        // so the edited text is not added by this branch.
        if (isFromWebAPI != null) { // WebAPI调用时，原样返回页面传入的参数
            params.putAll(customParams);
        }
        else{ // 正常的调用传值
            params.put("jsonEditor", json);
            // group is read as a DynamicObject and only its id is sent. name sends the current
            // locale's text of the multilingual value.
            params.put("group", ((DynamicObject)getModel().getValue("group")).get("id"));
            params.put("number", getModel().getValue("number"));
            params.put("full_name", getModel().getValue("full_name"));
            OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("name");
            params.put("name", name.getLocaleValue());
        }

        // Data is handed to the parent before the close, so the parent's close callback can read
        // it.
        this.getView().returnDataToParent(params);
        this.getView().close();
    }
}
