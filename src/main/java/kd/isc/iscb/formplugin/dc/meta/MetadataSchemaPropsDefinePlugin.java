/*
 * Drives a form that edits a tree of data-structure rows in "data_structure_entity", where each
 * row points to its parent through pid (0 at the top), and saves that tree as a STRUCT schema.
 * Before binding, the rows are filled from one of three sources chosen by custom parameters: a
 * JSON sample, the parent view's WebAPI request or response entry, or the parent's integration
 * object fields, expanded recursively through referenced schemas. The JSON tab and the enum editor
 * work on the same rows: the tab renders them as a pretty-printed sample, and the editor rewrites
 * one row's enum_values. Saving runs in this order: confirm operation, dialog, tree building,
 * publishing, operation log, then a source-specific result returned to the parent before the form
 * closes.
 */
package kd.isc.iscb.formplugin.dc.meta;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.dataset.DataSetSchemaPlugin;
import kd.isc.iscb.formplugin.dc.dataset.ParamFieldMapping;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成对象、WebAPI、JSONImport元数据维护
 */
public class MetadataSchemaPropsDefinePlugin extends AbstractFormPlugin implements CellClickListener, TabSelectListener {

    /**
     * Used only to warn when writing the operation log fails, so a log failure never stops the
     * remaining save steps.
     */
    private static final Log LOG = LogFactory.getLog(MetadataSchemaPropsDefinePlugin.class);

    /**
     * Depth limit for expanding nested schemas in convertMetaEntryToTreeEntry. Top-level fields
     * are depth 0, so levels 0 to 4 are expanded and a fifth nested level shows a tip and is
     * skipped, which also ends schemas that refer back to themselves.
     */
    private static final int MAX_DEPTH = 5;
    private static final String IS_MULTIPLE = "is_multiple";
    /**
     * Key under which convertEntriesToJson stores each row's data_type in its intermediate node
     * maps.
     */
    private static final String DATATYPE = "dataType";
    /**
     * Appended to the parent's number for WebAPI schemas, e.g. "orderApi" becomes "orderApi_Req"
     * for a request body or "orderApi_Res" for a response.
     */
    private static final String NUMBER_REQUEST_SUFFIX = "_Req";
    private static final String NUMBER_RESPONSE_SUFFIX = "_Res";

    @Override
    public void beforeBindData(EventObject e) {
        // The rows are filled here, before binding, so the grid shows them on first display.
        super.beforeBindData(e);
        initEntries();
    }

    /**
     * 初始化分录
     */
    private void initEntries() {
        // The branch order picks the source. jsonEditor alone selects the JSON path. isFromWebAPI,
        // whenever present, selects the WebAPI path even if jsonEditor is also set. With neither,
        // the integration object path reads the parent view. Only the JSON path hides the
        // json_import control.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        //初始化json导入
        Object jsonStr = params.get("jsonEditor");
        Object isFromWebAPI = params.get("isFromWebAPI");
        if (jsonStr != null && isFromWebAPI == null) {
            getView().setVisible(Boolean.FALSE, "json_import");
            convertJsonToEntries(jsonStr); // 构建表单树
        }
        else if (isFromWebAPI != null) {
            //初始化webapi导入
            webApiEntryToEntry(D.x(params.get("isRequest")));
        } else {
            //初始化集成对象
            buildTreeEntries(); // 构建表单树
        }
    }

    /**
     * 转移webapi参数
     *
     * @param isRequest 是否为请求体参数
     */
    private void webApiEntryToEntry(boolean isRequest) {
        // The WebAPI rows live in the parent view's model, so this form must be opened from that
        // view; ParamFieldMapping supplies the entry and column names for the request or response
        // side.
        IDataModel model = getView().getParentView().getModel();
        ParamFieldMapping fieldMapping = isRequest ? ParamFieldMapping.REQUEST_FIELDS : ParamFieldMapping.RESPONSE_FIELDS;
        DynamicObjectCollection webApiEntry = model.getDataEntity(true)
                .getDynamicObjectCollection(fieldMapping.getEntryName());

        DynamicObjectCollection entries = getModel().getDataEntity(true)
                .getDynamicObjectCollection("data_structure_entity");
        // Clearing first makes the copy replace, rather than add to, rows already in this form.
        entries.clear(); // 清空已有数据

        for (DynamicObject entry : webApiEntry) {
            DynamicObject newEntry = entries.addNew();
            String name = fieldMapping.getName();
            // Ids and pids are copied unchanged, so the parent-child links of the WebAPI entry
            // carry over to this tree as they are.
            newEntry.set("id", entry.getLong("id"));
            newEntry.set("pid", entry.getLong("pid"));
            newEntry.set("data_number", entry.get(name));
            newEntry.set("data_name", entry.get(name));
            newEntry.set("data_type", entry.get(fieldMapping.getType()));
            newEntry.set("is_multiple", entry.get(fieldMapping.getIsArray()));
        }
        getView().updateView("data_structure_entity");
    }

    /**
     * 监听TabPage的选中切换事件，回填JSON树形
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // The sample is rebuilt on every switch to json_tab, so it reflects the rows as currently
        // edited; other tabs do nothing.
        if (StringUtil.equals(tabKey, "json_tab")) {
            genJsonDataSample();
        }
    }

    /**
     * 生成JSON示例数据
     */
    private void genJsonDataSample() {
        // 获取数据模型数据
        Map<String, Object> json = convertEntriesToJson();
        // 设置到代码编辑器控件中
        CodeEdit codeEdit = this.getControl("code_edit");
        // PrettyFormat indents the output for display in the code editor.
        codeEdit.setText(JSON.toJSONString(json, SerializerFeature.PrettyFormat));
    }

    /**
     * 将分录数据转换为json数据
     *
     * @return JSON数据
     */
    private Map<String, Object> convertEntriesToJson() {
        // Builds nested maps from the flat rows in one pass, then renders each root in row order
        // into a LinkedHashMap, so keys keep that order.
        DynamicObject obj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dataEntity = obj.getDynamicObjectCollection("data_structure_entity");

        // 创建节点映射：id -> 节点Map
        Map<Long, Map<String, Object>> nodeMap = new HashMap<Long, Map<String, Object>>();

        // 创建根节点列表
        List<Map<String, Object>> rootNodes = new ArrayList<Map<String, Object>>();

        // 第一次遍历：初始化节点并建立关联关系
        for (DynamicObject entry : dataEntity) {
            long id = entry.getLong("id");
            long pid = entry.getLong("pid");

            // 创建节点对象
            Map<String, Object> node = new HashMap<String, Object>();
            node.put("name", entry.getString("data_number"));
            node.put(DATATYPE, entry.getString("data_type"));
            node.put("isMultiple", entry.getBoolean("is_multiple"));
            node.put("children", new ArrayList<Map<String, Object>>());

            // 存入节点映射
            nodeMap.put(id, node);

            // 如果是根节点，添加到根节点列表中
            if (pid == 0) {
                // pid 0 marks a top-level field, as written by convertJsonToEntries and
                // buildTreeEntries.
                rootNodes.add(node);
            } else {
                // 否则，将其添加到父节点的子节点列表中
                Map<String, Object> parent = nodeMap.get(pid);
                // nodeMap holds only rows already visited, so a child listed before its parent, or
                // one whose pid matches no row, is left out of the sample.
                if (parent != null) {
                    ((List<Map<String, Object>>) parent.get("children")).add(node);
                }
            }
        }

        // 构建最终的JSON对象
        Map<String, Object> jsonMap = new LinkedHashMap<String, Object>();
        for (Map<String, Object> rootNode : rootNodes) {
            convertNodeToJson(jsonMap, rootNode);
        }

        return jsonMap;
    }

    /**
     * 将节点转换为JSON格式
     *
     * @param json 表示JSON对象的Map
     * @param node 节点数据
     */
    private void convertNodeToJson(Map<String, Object> json, Map<String, Object> node) {
        // Recursively writes one node under its name into json: STRUCT nodes become nested
        // objects, others get a type default, and a multi-valued node is wrapped in a one-element
        // array. For example a multiple STRUCT "items" with a string child "sku" yields "items":
        // [{"sku": ""}]. A repeated sibling name overwrites the earlier value at its first
        // position.
        String name = D.s(node.get("name"));
        String dataType = D.s(node.get(DATATYPE));
        boolean isMultiple = D.x(node.get("isMultiple"));
        List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("children");

        if (IscFieldType.STRUCT.getTypeName().equals(dataType)) {
            if (isMultiple) {
                // 如果是多值类型，创建一个JSON数组
                List<Map<String, Object>> array = new ArrayList<Map<String, Object>>();
                Map<String, Object> childMap = new LinkedHashMap<String, Object>();
                for (Map<String, Object> child : children) {
                    convertNodeToJson(childMap, child);
                }
                array.add(childMap);
                json.put(name, array);
            } else {
                // 否则，创建一个JSON对象
                Map<String, Object> childMap = new LinkedHashMap<String, Object>();
                for (Map<String, Object> child : children) {
                    convertNodeToJson(childMap, child);
                }
                json.put(name, childMap);
            }
        } else {
            if (isMultiple) {
                // 如果是多值类型，创建一个JSON数组，并根据类型填充默认值
                List<Object> array = new ArrayList<Object>();
                array.add(getDefaultValue(dataType));
                json.put(name, array);
            } else {
                // 否则，直接添加默认值
                json.put(name, getDefaultValue(dataType));
            }
        }
    }

    /**
     * 根据数据类型返回默认值
     *
     * @param dataType 数据类型
     * @return 默认值
     */
    private Object getDefaultValue(String dataType) {
        // Types are matched case-sensitively. null gives null, while any type not listed,
        // including STRUCT or an uppercase name, gives an empty string. datetime gives a fixed
        // text, not a date object.
        if (dataType == null) {
            return null;
        }
        switch (dataType) {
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
            case "string":
            default:
                return "";
        }
    }

    /**
     * 将JSON对象转换为分录数据
     *
     * @param json JSON字符串
     */
    @SuppressWarnings("unchecked")
    private void convertJsonToEntries(Object json) {
        // A null sample leaves the existing rows untouched; otherwise all rows are replaced.
        if (json == null) {
            return;
        }
        DynamicObject obj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dataEntity = obj.getDynamicObjectCollection("data_structure_entity");
        // 先清除已有数据
        dataEntity.clear();

        // 解析JSON并填充分录数据
        Map<String, Object> dataMap = Util.getDataMap(D.s(json));
        // Each top-level key becomes a root row with pid 0, and newReqBodyParamEntry handles the
        // nesting recursively. If getDataMap returns null, the rows stay cleared.
        if (dataMap != null) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                newReqBodyParamEntry(dataEntity, entry.getKey(), entry.getValue(), 0L);
            }
        }
        getView().updateView("data_structure_entity");
    }

    /**
     * 创建请求体参数节点
     *
     * @param reqBody 请求体参数集合
     * @param name    参数名称
     * @param value   参数值
     * @param pid     父节点ID
     */
    private void newReqBodyParamEntry(DynamicObjectCollection reqBody,
                                      String name, Object value, long pid) {
        // The row is added, with its generated id, before its children are processed, so nested
        // rows can take that id as pid and come after their parent, the order convertEntriesToJson
        // needs. Lists and maps are checked before scalars; anything else is typed by
        // setDefaultType.
        DynamicObject bodyParam = addNewReq(reqBody, name, pid);
        if (value instanceof List) {
            handleListValueReq((List<?>) value, reqBody, bodyParam);
        } else if (value instanceof Map) {
            handleMapValueReq((Map<String, Object>) value, reqBody, bodyParam);
        } else {
            //接口参数类型
            setDefaultType(value, bodyParam);
        }
    }

    private void handleListValueReq(List<?> value,
                                    DynamicObjectCollection reqBody, DynamicObject bodyParam) {
        // Only the first element decides the row's type. A map first element makes the row a
        // STRUCT with that map's keys as children, a scalar sets a scalar type, and later elements
        // are ignored. An empty list gives a STRUCT row with no children. A list nested directly
        // in a list reaches setDefaultType and is rejected there.
        bodyParam.set("is_multiple", Boolean.TRUE);
        if (!value.isEmpty()) {
            Object o = value.get(0);
            if (o instanceof Map) {
                handleMapValueReq((Map) o, reqBody, bodyParam);
            } else {
                setDefaultType(o, bodyParam);
            }
        } else {
            bodyParam.set("data_type", IscFieldType.STRUCT.getTypeName());
        }
    }

    private void setDefaultType(Object value, DynamicObject bodyParam) {
        // Maps the parsed Java type to a type name, and null is treated as a string. Any other
        // type, such as a nested list passed from handleListValueReq, throws
        // IllegalArgumentException with a localized message naming the field and value, which
        // propagates to the caller of the import.
        if (value instanceof Integer) {
            bodyParam.set("data_type", "integer");
        } else if (value instanceof Boolean) {
            bodyParam.set("data_type", IscFieldType.BOOLEAN.getTypeName());
        } else if (value instanceof String || value == null) {
            bodyParam.set("data_type", IscFieldType.STRING.getTypeName());
        } else if (value instanceof Long) {
            bodyParam.set("data_type", IscFieldType.LONG.getTypeName());
        } else if (value instanceof Double) {
            bodyParam.set("data_type", IscFieldType.DOUBLE.getTypeName());
        } else if (value instanceof BigDecimal) {
            bodyParam.set("data_type", IscFieldType.DECIMAL.getTypeName());
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("该json数据解析后无法进行匹配，字段%1$s:%2$s内容有误，请修改。",
                    "ImportJsonToDatasetPlugin_11", "isc-iscb-platform-formplugin", new Object[0]), bodyParam.get("data_number"), value));
        }
    }

    private void handleMapValueReq(Map<String, Object> value,
                                   DynamicObjectCollection reqBody, DynamicObject bodyParam) {
        // Children take this row's id as pid. The recursion depth follows the JSON nesting with no
        // limit.
        bodyParam.set("data_type", IscFieldType.STRUCT.getTypeName());
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            newReqBodyParamEntry(reqBody, entry.getKey(), entry.getValue(),
                    bodyParam.getLong("id"));
        }
    }

    private DynamicObject addNewReq(DynamicObjectCollection reqBody, String name, long pid) {
        // Every row gets a fresh id from IDService and starts with data_name equal to data_number;
        // the caller sets the type afterwards.
        DynamicObject bodyParam = reqBody.addNew();
        bodyParam.set("id", IDService.get().genLongId());
        bodyParam.set("pid", pid);
        bodyParam.set("data_number", name);
        bodyParam.set("data_name", name);
        return bodyParam;
    }

    /**
     * 构建数据结构树形实体
     */
    private void buildTreeEntries() {
        // Source fields are the parent view's prop_entryentity, so this path needs a parent view
        // whose model has that entry; top-level rows get pid "0" and start at depth 0.
        DynamicObjectCollection metadataEntry = this.getView().getParentView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("prop_entryentity");

        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("data_structure_entity");
        entries.clear(); // Clear existing data
        convertMetaEntryToTreeEntry(metadataEntry, entries, "0", 0);
    }

    /**
     * @param metaEntries 元数据的分录实体，是对象本身的字段分录集合,即：isc_metadata_object本身的分录结果集合
     * @param treeEntries 树形配置的分录实体，是数据结构配置的树形分录
     * @param parentId    递归的上级父id
     * @param currentDepth 当前递归深度
     */
    private void convertMetaEntryToTreeEntry(DynamicObjectCollection metaEntries,
                                             DynamicObjectCollection treeEntries, String parentId, int currentDepth) {
        // 递归深度校验
        if (currentDepth >= MAX_DEPTH) {
            // 超过最大深度时，直接返回（不抛出异常，仅提示）
            getView().showTipNotification(ResManager.loadKDString("当前穿透数据模型层级过深，请检查数据模型编码是否错误。",
                    "MetadataSchemaPropsDefinePlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            // Returning here drops only the deeper levels: rows built so far remain and can still
            // be saved.
            return;
        }
        // getDataSchemaEntries returns null when no schema matches, which ends this branch here.
        if (metaEntries == null || treeEntries == null) {
            return;
        }

        // One row is appended per field, and its nested fields are appended by the recursive call
        // right after it, before the next sibling, so a parent always precedes its children.
        for (DynamicObject metaEntry : metaEntries) {
            //是集合时，处理是否重复
            String originalType = D.s(metaEntry.get("data_type"));
            // The row stores the element type, e.g. List(STRUCT) is stored as STRUCT, while the
            // original text still drives is_multiple, is_distinct and the enum check.
            String dataType = parseDataType(originalType);
            DynamicObject treeEntry = treeEntries.addNew();
            treeEntry.set("id", IDService.get().genLongId());
            // pid is written as the text of the parent id; entriesToTree later groups rows by this
            // value read back as a string.
            treeEntry.set("pid", parentId);
            treeEntry.set("data_number", metaEntry.get("prop_name"));
            treeEntry.set("data_name", metaEntry.get("prop_label"));
            treeEntry.set("data_type", dataType);
            treeEntry.set("data_primary_key", metaEntry.get("is_primary_key"));
            treeEntry.set("data_required", metaEntry.get("required"));
            treeEntry.set("data_customize", metaEntry.get("prop_customize"));
            treeEntry.set("data_is_encrypt", metaEntry.get("is_encrypt"));
            treeEntry.set("data_remark", metaEntry.get("prop_remark"));
            // 设置多值和去重逻辑
            setMultipleAndDistinct(originalType, treeEntry);
            // 处理结构体或枚举类型
            String dataSchema = metaEntry.get("data_schema") != null ? metaEntry.get("data_schema").toString() : "";
            // data_schema names a referenced schema in the parent's group_id. An original type
            // containing ENUM stores that schema's constants as enum_values. A STRUCT stores
            // nothing extra but expands the referenced fields as children one level deeper. Other
            // types only keep the schema name.
            if (!dataSchema.isEmpty()) {
                Object groupId = this.getView().getParentView().getModel().getValue("group_id");
                treeEntry.set("data_schema", dataSchema);
                if (isEnumType(originalType)) {
                    treeEntry.set("enum_values", getEnumValues(dataSchema, groupId, dataType));
                } else if (isStructType(dataType)) {
                    DynamicObjectCollection childEntries = getDataSchemaEntries(dataSchema, groupId, dataType);
                    convertMetaEntryToTreeEntry(childEntries, treeEntries, D.s(treeEntry.get("id")), currentDepth + 1);
                }
            }
        }
    }

    /**
     * 提取 data_type 的值  例如：List(STRUCT) --》 STRUCT
     *
     * @param originalType 原始类型
     * @return 提取后的类型
     */
    private String parseDataType(String originalType) {
        // Example: for "List(STRUCT)", indexOf("(") is 4 and lastIndexOf(")") is 11, so
        // substring(5, 11) yields "STRUCT". A bare "ENTRIES" is treated as STRUCT, and any other
        // text is returned as is.
        if (originalType.startsWith("Set(") || originalType.startsWith("List(")) {
            return originalType.substring(originalType.indexOf("(") + 1, originalType.lastIndexOf(")"));
        } else if ("ENTRIES".equals(originalType)) {
            return "STRUCT";
        }
        return originalType;
    }

    /**
     * 是否可重复和是否去重
     *
     * @param originalType 原始类型
     * @param treeEntry    树形配置的分录实体
     */
    private void setMultipleAndDistinct(String originalType, DynamicObject treeEntry) {
        // Set(...) means multiple and distinct; List(...) and ENTRIES mean multiple with
        // duplicates allowed; anything else is single-valued and not distinct.
        if (originalType.startsWith("Set(")) {
            treeEntry.set("is_multiple", true);
            treeEntry.set("is_distinct", true);
        } else if (originalType.startsWith("List(")) {
            treeEntry.set("is_multiple", true);
            treeEntry.set("is_distinct", false);
        } else if ("ENTRIES".equals(originalType)) {
            treeEntry.set("is_multiple", true);
            treeEntry.set("is_distinct", false);
        } else {
            treeEntry.set("is_multiple", false);
            treeEntry.set("is_distinct", false);
        }
    }

    private String getEnumValues(String dataSchema, Object dataSourceId, String dataType) {
        // Returns "" when no schema matches. Otherwise the text is a JSON object mapping each
        // const_value to its const_label in row order, which buildTree parses back for ENUM rows.
        // A repeated const_value keeps only the last label.
        DynamicObjectCollection enumEntries = getDataSchemaEntries(dataSchema, dataSourceId, dataType);
        if (enumEntries == null) {
            return "";
        }
        Map<String, Object> enumMap = new LinkedHashMap<>();
        for (DynamicObject entry : enumEntries) {
            enumMap.put(D.s(entry.get("const_value")), entry.get("const_label"));
        }
        return Json.toString(enumMap, true);
    }

    private boolean isEnumType(String dataType) {
        // Uses contains on the original type, so wrapped forms such as Set(ENUM) also count as
        // enum.
        return dataType.contains("ENUM");
    }

    private boolean isStructType(String dataType) {
        // ENTRIES still matters here for wrapped types: parseDataType turns List(ENTRIES) into
        // ENTRIES, and only a bare ENTRIES into STRUCT.
        return "STRUCT".equals(dataType) || "ENTRIES".equals(dataType);
    }

    private DynamicObjectCollection getDataSchemaEntries(String dataSchema, Object dataSourceId, String dataType) {
        // Looks up one isc_metadata_schema by group, number and type. A type of exactly ENUM reads
        // the constants entry, and every other type reads the fields entry. Callers pass the
        // parsed type, so a bare ENTRIES field is looked up with type STRUCT.
        QFilter[] filters = QFilterUtil.builder()
                .put("group", "=", D.l(dataSourceId))
                .put("number", "=", dataSchema)
                .put("type", "=", dataType)
                .build();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", filters);
        if (dynamicObject == null) {
            return null;
        }
        return StringUtil.equals("ENUM", dataType) ? dynamicObject.getDynamicObjectCollection("consts_entryentity") :
                dynamicObject.getDynamicObjectCollection("prop_entryentity");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // 判断是否是指定回调
        String callBackId = event.getCallBackId();
        // Saving runs only for the dialog raised by beforeDoOperation and only when the result is
        // Yes; other callbacks and answers leave everything as it is.
        if ("confirm_callback".equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes)) {
            saveTreeMetadata();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The JSON import form opens modally with from_props_define set; its result comes back in
        // closedCallBack under the same action id.
        if (StringUtil.equals(operateKey, "json_import")) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("from_props_define", true);
            FormOpener.showModalForm(this, "isc_import_json_schema", null, params, "from_props_define");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取当前操作的标识
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // 只对confirm操作进行弹窗提示
        if ("confirm".equals(operateKey)) {
            // Only the confirm operation raises the dialog; the save itself happens later, in
            // confirmCallBack, once the user agrees.
            getView().showConfirm(ResManager.loadKDString("当前操作会保存(或覆盖现有)集成对象及其数据模型对应的集成对象，是否继续？",
                            "MetadataSchemaPropsDefinePlugin_0", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("confirm_callback"));
        }
    }

    /**
     * Steps run in a fixed order and stop early. Absent parameters (an error is already shown) or
     * a failed publish leave the form open. Only after a successful publish is the log written,
     * data returned to the parent, and the view closed.
     */
    private void saveTreeMetadata() {
        // 获取当前数据实体集合
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("data_structure_entity");

        // 获取并填充元数据参数
        MetadataParams params = getMetadataParams();
        if (params == null) {
            return;
        }
        // 构建树形结构
        TreeNode rootNode = entriesToTree(entries, params.getNumber(), params.getName());

        // 发布Schema并保存数据
        boolean success = publishSchema(rootNode, params, entries);
        if (!success) {
            return;
        }

        // 在保存成功后写入操作日志
        saveOpLog(params);

        // 最后处理返回数据和关闭表单
        handleReturnData(params);
        getView().close();
    }

    /**
     * Records the save in isc_operation_log under the same hash id that handleReturnData computes
     * from the data source key and full name. Any exception, including a user id that is not a
     * number, is only logged as a warning, so the remaining steps still run.
     */
    private void saveOpLog(MetadataParams params) {
        try {
            DynamicObject dataSource = params.getDataSource();
            DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
            Long metaId = MetaSchemaUtil.getHashId(MetaType.STRUCT, D.l(dataSource.getPkValue()),
                    params.getFullName());
            opLog.set("number", params.getNumber());
            opLog.set("name", params.getName());
            opLog.set("schemaid", metaId);
            opLog.set("type", "isc_metadata_props_define");
            opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
            opLog.set("operation_code","save");
            SaveServiceHelper.save(new DynamicObject[]{opLog});
        } catch (Exception e) {
            LOG.warn("记录操作日志失败，操作：[保存]，实体：[isc_metadata_props_define], 原因：" + StringUtil.getCascadeMessage(e), e);
        }
    }

    /**
     * The key checked picks the source: jsonEditor first, then isRequest, else the integration
     * object. Any exception while reading values is shown as an error and turned into null, which
     * saveTreeMetadata treats as a stop.
     */
    private MetadataParams getMetadataParams() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object jsonImportNew = customParams.get("jsonEditor");
        Object isRequest = customParams.get("isRequest");
        MetadataParams params = new MetadataParams();
        try {
            if (jsonImportNew != null) {
                return handleJsonImportParams(customParams, params);
            } else if (isRequest != null) {
                return handleWebApiParams(isRequest, params);
            } else {
                return handleIntegrationObjectParams(params);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
            return null;
        }
    }

    private MetadataParams handleJsonImportParams(Map<String, Object> customParams, MetadataParams params) {
        // Values come from the custom parameters, which closedCallBack updates after a JSON
        // import; the data source is loaded by the id held in group.
        long id = D.l(customParams.get("group"));
        params.dataSource = BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
        params.number = D.s(customParams.get("number"));
        params.name = D.s(customParams.get("name"));
        params.fullName = D.s(customParams.get("full_name"));
        params.importType = ImportType.JSON_IMPORT;
        return params;
    }

    /**
     * Number and name come from the parent's values plus a side suffix, e.g. number "orderApi" for
     * a request gives "orderApi_Req"; the name suffix is localized. The full name equals the new
     * number.
     */
    private MetadataParams handleWebApiParams(Object isRequest, MetadataParams params) {
        IDataModel model = getView().getParentView().getModel();
        String baseNumber = D.s(model.getValue("number"));
        String baseName = D.s(model.getValue("name"));

        boolean is_request = D.x(isRequest);
        params.number = baseNumber + (is_request ? NUMBER_REQUEST_SUFFIX : NUMBER_RESPONSE_SUFFIX);
        String nameRequestSuffix = ResManager.loadKDString("_请求体", "MetadataSchemaFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]);
        String nameResponseSuffix = ResManager.loadKDString("_响应结果", "MetadataSchemaFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]);
        params.name = baseName + (is_request ? nameRequestSuffix : nameResponseSuffix);
        params.dataSource = (DynamicObject) model.getValue("group");
        params.fullName = params.number;
        params.importType = ImportType.WEB_API;
        return params;
    }

    /**
     * All values, including full_name and the data source in group, are read straight from the
     * parent integration object form.
     */
    private MetadataParams handleIntegrationObjectParams(MetadataParams params) {
        IDataModel model = getView().getParentView().getModel();
        params.dataSource = (DynamicObject) model.getValue("group");
        params.number = D.s(model.getValue("number"));
        params.name = D.s(model.getValue("name"));
        params.fullName = D.s(model.getValue("full_name"));
        params.importType = ImportType.INTEGRATION_OBJECT;
        return params;
    }

    private boolean publishSchema(TreeNode rootNode, MetadataParams params, DynamicObjectCollection entries) {
        //根节点额外数据
        Map<String, String> rootNodeMap = new HashMap<>(2);
        rootNodeMap.put("rootNodeNum", rootNode.getId());
        rootNodeMap.put("rootNodeFullName", params.fullName);
        try {
            String metaType = "STRUCT";
            DataSetSchemaPlugin.publishDataSetSchema(rootNode, params.dataSource, metaType, params.fullName, true, rootNodeMap);
            return true;
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
            return false;
        }
    }

    /**
     * Each source gets a different result. A JSON import gets a map with the hash id, full name,
     * number and data source key; WebAPI gets only the hash id; an integration object gets the
     * text modify_entry.
     */
    private void handleReturnData(MetadataParams params) {
        Long metaId = MetaSchemaUtil.getHashId(MetaType.STRUCT, D.l(params.dataSource.getPkValue()),
                params.fullName);
        switch (params.importType) {
            case JSON_IMPORT:
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("metaId", metaId);
                returnData.put("fullName", params.fullName);
                returnData.put("number", params.number);
                returnData.put("dataSource", params.dataSource.getPkValue());
                getView().returnDataToParent(returnData);
                break;
            case WEB_API:
                getView().returnDataToParent(metaId);
                break;
            case INTEGRATION_OBJECT:
                getView().returnDataToParent("modify_entry");
                break;
        }
    }

    /**
     * Holds the values for one save, set directly by handleJsonImportParams, handleWebApiParams or
     * handleIntegrationObjectParams.
     */
    private static class MetadataParams {
        String number;
        String name;
        String fullName;
        DynamicObject dataSource;
        ImportType importType;

        //getter封装
        private String getNumber() {
            return number;
        }

        private String getName() {
            return name;
        }

        private String getFullName() {
            return fullName;
        }

        private DynamicObject getDataSource() {
            return dataSource;
        }

        @SuppressWarnings("unused")
        private ImportType getImportType() {
            return importType;
        }
    }

    /**
     * The source the form was opened for; handleReturnData switches on it to choose what goes back
     * to the parent.
     */
    private enum ImportType {
        JSON_IMPORT,
        WEB_API,
        INTEGRATION_OBJECT
    }

    /**
     * Turns the flat rows into a TreeNode tree whose root is a single STRUCT named by number. Rows
     * are grouped by their pid text and buildTree starts at "0", so rows whose pid chain never
     * reaches "0" are not included.
     */
    public static TreeNode entriesToTree(DynamicObjectCollection entries, String number, String name) {
        // 创建根节点
        TreeNode rootNode = new TreeNode("", number, number);
        Map<String, Object> nodeData = new HashMap<>();
        nodeData.put("number", number);
        nodeData.put("name", name);
        nodeData.put("dataType", "STRUCT");
        nodeData.put("is_multiple", false);
        nodeData.put("is_distinct", false);
        rootNode.setData(nodeData);

        // 构建子节点
        Map<String, List<DynamicObject>> parentChildMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            String pid = entry.getString("pid");
            parentChildMap.computeIfAbsent(pid, k -> new ArrayList<>()).add(entry);
        }

        buildTree(rootNode, "0", parentChildMap);
        return rootNode;
    }

    public static void buildTree(TreeNode parentNode, String parentId, Map<String, List<DynamicObject>> parentChildMap) {
        // Recurses depth first, adding children in row order. The second TreeNode argument is the
        // parent's id plus "." plus data_number, e.g. root "Order", child "items" and grandchild
        // "sku" give "Order.items" and "Order.items.sku". Only rows typed exactly ENUM get a
        // fields map parsed from enum_values.
        List<DynamicObject> children = parentChildMap.getOrDefault(parentId, Collections.emptyList());
        for (DynamicObject entry : children) {
            String id = entry.getString("id");
            String dataNumber = entry.get("data_number").toString();
            TreeNode childNode = new TreeNode(parentNode.getId(), parentNode.getId() + "." + dataNumber, dataNumber);
            Map<String, Object> data = new HashMap<>();
            data.put("number", dataNumber);
            data.put("name", entry.get("data_name"));
            String dataType = D.s(entry.get("data_type"));
            if ("ENUM".equals(dataType)) {
                // 枚举类型
                String enumValuesStr = D.s(entry.get("enum_values"));
                @SuppressWarnings("unchecked")
                Map<String, String> fields = JSON.parseObject(enumValuesStr, Map.class);
                data.put("fields", fields);
            }
            data.put("dataType", dataType);
            data.put("is_multiple", entry.get("is_multiple"));
            data.put("is_distinct", entry.get("is_distinct"));
            childNode.setData(data);
            parentNode.addChild(childNode);
            buildTree(childNode, id, parentChildMap);
        }
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Results without data are ignored for both action ids.
        if (returnData == null) {
            return;
        }
        if ("returnEnumValues".equals(actionId)) {
            Map<String, Object> params = (Map<String, Object>) returnData;
            setReturnEnumValues(params);
        } else if ("from_props_define".equals(actionId)) {
            //json导入的回显
            Map<String, Object> params = (Map<String, Object>) returnData;
            // The JSON import's name, number, full name and group are written into this form's
            // custom parameters and cached, so handleJsonImportParams reads them at save time; the
            // rows are then rebuilt from the returned JSON.
            FormShowParameter customParams = getView().getFormShowParameter();
            customParams.setCustomParam("name", params.get("name"));
            customParams.setCustomParam("full_name", params.get("full_name"));
            customParams.setCustomParam("number", params.get("number"));
            customParams.setCustomParam("group", params.get("group"));
            getView().cacheFormShowParameter();

            Object json = params.get("jsonEditor");
            this.convertJsonToEntries(json);
        }
    }

    private void setReturnEnumValues(Map<String, Object> params) {
        // The editor's new values are serialized back to text and written to the row at the index
        // that handleEnumEditClick passed to the editor, so that index must still point at the
        // same row.
        String newValues = Json.toString(params.get("new_values"), true);
        DynamicObjectCollection dataStructureEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("data_structure_entity");
        int rowIndex = D.i(params.get("row_index"));
        DynamicObject dynamicObject = dataStructureEntity.get(rowIndex);
        dynamicObject.set("enum_values", newValues);
        getView().updateView("data_structure_entity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are needed: cell clicks open the enum editor, and tab selection refreshes
        // the JSON sample.
        EntryGrid dataStructureEntity = this.getView().getControl("data_structure_entity");
        dataStructureEntity.addCellClickListener(this);
        //注册Tab标签页的监听
        Tab tab = this.getView().getControl("tab_control");
        tab.addTabSelectListener(this);
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        // Only clicks on the enum_values column react; the row index is passed on so the editor's
        // result can find its row again.
        if ("enum_values".equals(fieldKey)) {
            int clickEventRow = evt.getRow();
            handleEnumEditClick(clickEventRow);
        }
    }

    private void handleEnumEditClick(int clickEventRow) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("data_structure_entity");
        DynamicObject o = dynamicObjectCollection.get(clickEventRow);

        // Only rows typed exactly ENUM can be edited. The editor receives the current text and the
        // row index, and its result comes back through closedCallBack as returnEnumValues.
        if (!"ENUM".equals(D.s(o.get("data_type")))) {
            getView().showTipNotification(ResManager.loadKDString("当前配置行非枚举类型，不允许编辑枚举详情。", "DataSetSchemaPlugin_19",
                    "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        String enumValues = o.getString("enum_values");
        Map<String, Object> params = new HashMap<>();
        params.put("old_values", enumValues);
        params.put("row_index", clickEventRow);
        FormOpener.showForm(this, "isc_dataset_enum_editor", null, params, "returnEnumValues");
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // 未实现双击事件逻辑，保留空实现以满足接口要求
    }

}
