/*
 * Lets the user build an assertion condition as text in the "codeeditap" code editor, then hands
 * it back to the parent view. When new data is created, custom parameters choose a field picker: a
 * lazily expanded tree of schema fields or a tree grid of field rows. Tree node data lives as JSON
 * in the page cache under TREE_CACHE_TAG. Clicking an operator button, a tree node or a grid row
 * appends one token to the editor through setCodeeditap. The return_assert_condition operation
 * then packages the text, plus parsed field lists in some modes, and closes the form.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.comp.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 编辑断言条件的表单插件
 */
public class AssertFormPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeQueryListener, TreeNodeClickListener {
    /**
     * Key of the tree grid that lists fields in grid mode; it is hidden whenever the tree is
     * shown.
     */
    private static final String RESP_ENTRYENTITY = "resp_entryentity";
    /**
     * Maps a button control key to the token it appends. Only keys found here produce text in
     * click, and the same keys are registered as click targets in registerListener.
     */
    private static final Map<String, String> opMap = new HashMap<>();
    /**
     * Page cache key for the node map. The map is stored as a JSON string, so every handler
     * re-reads it and writes it back after changing it.
     */
    private static final String TREE_CACHE_TAG = "assert_tree_cache";

    static {
        opMap.put("less", "<");
        opMap.put("lessequal", "<=");
        opMap.put("equal", "==");
        opMap.put("greater", ">");
        opMap.put("greaterequal", ">=");
        opMap.put("notequal", "!=");
        opMap.put("leftparentheses", "(");
        opMap.put("rightparentheses", ")");
        opMap.put("and", "&&");
        opMap.put("or", "||");
        opMap.put("true", "true");
        opMap.put("false", "false");
        opMap.put("startswith", "startsWith");
        opMap.put("endswith", "endsWith");
        opMap.put("in", "in");
        opMap.put("contains", "contains");
        opMap.put("like", "like");
        opMap.put("divide", "/");
        opMap.put("matches", "matches");
        opMap.put("isnull", "is NULL");
        opMap.put("notnull", "is not NULL");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree and the grid are made visible with opposite values of tree_mode, so only one
        // picker is ever shown.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        boolean showTree = D.x(customParams.get("tree_mode"));
        getView().setVisible(showTree, "treeviewap");
        getView().setVisible(!showTree, RESP_ENTRYENTITY);
        if (showTree) {
            // 是树类型
            buildTree(customParams);
        } else {
            // 给分录字段赋值
            showEntityBody(customParams);
        }
        if (D.x(customParams.get("hide_compare"))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap8111");
        }
        // Concise mode hides the extended operator buttons, leaving the basic comparisons,
        // parentheses, logic and boolean buttons.
        if (D.x(customParams.get("concise_compare"))) {
            getView().setVisible(Boolean.FALSE, "startswith", "endswith", "in", "contains", "like", "divide", "matches", "isnull", "notnull");

        }
    }

    private void buildTree(Map<String, Object> customParams) {
        // Node ids "0", "1" and "2" (root, source, target) are the same ids that initTreeCache
        // seeds and treeNodeClick skips.
        TreeView tree = this.getControl("treeviewap");
        TreeNode root = new TreeNode("", "0", "Root");
        // A cache already saved in the page cache is reused; the seed entries are only created
        // when none exists.
        Map<String, Object> cache = (Map<String, Object>) Json.toObject(this.getView().getPageCache().get(TREE_CACHE_TAG));
        if (cache == null) {
            cache = initTreeCache();
        }
        String resp_type = D.s(customParams.get("resp_type"));
        // A data copy yields both a source and a target branch; a metaschema yields only the
        // source branch; any other resp_type leaves the root without children.
        if ("is_from_datacopy".equals(resp_type)) {
            long dataCopyId = D.l(customParams.get("dc_id"));
            DynamicObject dataCopy = QueryServiceHelper.queryOne("isc_data_copy", "source_schema_id,target_schema_id,source_schema.name,target_schema.name", new QFilter("id", "=", dataCopyId).toArray());

            String srcName = ResManager.loadKDString("源单对象（%s）", "DataCompFormPlugin_34", "isc-iscb-platform-formplugin", dataCopy.getString("source_schema.name"));
            String tarName = ResManager.loadKDString("目标单对象（%s）", "DataCompFormPlugin_35", "isc-iscb-platform-formplugin", dataCopy.getString("target_schema.name"));

            TreeNode src = new TreeNode("", "1", srcName);
            // The shared cache map is passed to Util.buildTreeNode and saved back at the end, so
            // anything it records there survives into later requests.
            List<TreeNode> childrenSrc = Util.buildTreeNode(dataCopy.getLong("source_schema_id"), "1", cache);
            src.addChildren(childrenSrc);
            root.addChild(src);

            TreeNode tar = new TreeNode("", "2", tarName);
            List<TreeNode> childrenTar = Util.buildTreeNode(dataCopy.getLong("target_schema_id"), "2", cache);
            tar.addChildren(childrenTar);
            root.addChild(tar);
        } else if ("is_from_metaschema".equals(resp_type)) {
            String srcName = ResManager.loadKDString("源单对象", "DataCompFormPlugin_24", "isc-iscb-platform-formplugin");
            long metaschema = D.l(customParams.get("metaschema_id"));
            TreeNode src = new TreeNode("", "1", srcName);
            List<TreeNode> childrenSrc = Util.buildTreeNode(metaschema, "1", cache);
            src.addChildren(childrenSrc);
            root.addChild(src);
        }
        tree.addNode(root);
        tree.expand("0");
        tree.focusNode(root);
        // The root is expanded and then hidden, so its source and target children appear as
        // top-level nodes.
        tree.setRootVisible(false);
        this.getView().updateView("treeviewap");
        this.getView().getPageCache().put(TREE_CACHE_TAG, Json.toString(cache));
    }

    /**
     * Seeds entries "1" and "2" with parentId "0", so buildFullNumber stops at them and uses "src"
     * or "tar" as the first segment of a path.
     */
    private Map<String, Object> initTreeCache() {
        Map<String, Object> cache = new HashMap<>(16);

        Map<String, String> srcItem = new HashMap<>(4);
        srcItem.put("data_schema", "");
        srcItem.put("group_id", "");
        srcItem.put("number", "src");
        srcItem.put("parentId", "0");
        cache.put("1", srcItem);

        Map<String, String> tarItem = new HashMap<>(4);
        tarItem.put("data_schema", "");
        tarItem.put("group_id", "");
        tarItem.put("number", "tar");
        tarItem.put("parentId", "0");
        cache.put("2", tarItem);

        return cache;
    }

    /**
     * Loads children lazily when a node is expanded. Ids missing from the cache cancel the
     * expansion.
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeId = D.s(evt.getNodeId());
        Map<String, Object> cache = (Map<String, Object>) Json.toObject(this.getView().getPageCache().get(TREE_CACHE_TAG));
        Map<String, String> item = (Map<String, String>) cache.get(nodeId);
        if (item == null) {
            evt.setCancel(true);
            return;
        }
        String data_schema = item.get("data_schema");
        String group_id = item.get("group_id");

        // Finds the referenced metadata schema from the clicked node's group_id and data_schema
        // values stored in the cache.
        QFilter filter = new QFilter("group", "=", D.l(group_id))
                .and("full_name", "=", data_schema);
        DynamicObject refMeta = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema", "group_id,"
                        + "prop_entryentity.prop_name,"
                        + "prop_entryentity.data_type,"
                        + "prop_entryentity.prop_label,"
                        + "prop_entryentity.data_schema",
                new QFilter[]{filter});
        List<TreeNode> children = Util.buildTreeNode(refMeta.getLong("id"), nodeId, cache);
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addNodes(children);
        // Written back after building the children, so entries added for the new nodes are
        // available to later clicks and expansions.
        this.getView().getPageCache().put(TREE_CACHE_TAG, Json.toString(cache));
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = D.s(evt.getNodeId());
        // The root and the two top nodes are skipped, so only field nodes insert text.
        Set<String> ids = new HashSet<>(3);
        ids.addAll(Arrays.asList("0", "1", "2"));
        if (StringUtil.isEmpty(nodeId) || ids.contains(nodeId)) {
            return;
        }
        Map<String, Object> cache = (Map<String, Object>) Json.toObject(this.getView().getPageCache().get(TREE_CACHE_TAG));
        String full_name = buildFullNumber(cache, nodeId);
        if (full_name == null) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // In template mode the path is wrapped as a placeholder: a node whose cached number is
        // "amount" under parent "1" gives "src.amount", which becomes "#{src.amount}".
        if (D.x(customParams.get("template_mode"))) {
            full_name = "#{" + full_name + '}';
        }
        setCodeeditap(full_name);
    }

    /**
     * Builds a dotted path by recursing up the parentId chain until it reaches an empty parent or
     * "0". For example, an entry "5" {number "qty", parentId "3"} with entry "3" {number "lines",
     * parentId "1"} gives "src.lines.qty". A missing entry yields an empty string.
     */
    private String buildFullNumber(Map<String, Object> cache, String nodeId) {
        Map<String, String> item = (Map<String, String>) cache.get(nodeId);
        if (item == null) {
            return "";
        }
        String number = item.get("number");
        String parentId = item.get("parentId");
        if (StringUtil.isEmpty(parentId) || "0".equals(parentId)) {
            return number;
        }
        String parentNumber = buildFullNumber(cache, parentId);
        return String.join(".", parentNumber, number);
    }

    private void showEntityBody(Map<String, Object> customParams) {
        // Grid mode fills rows whose id/pid values form the tree shown in the grid. The rows come
        // from the data copy's schemas, from one metaschema, or from the raw "resp" JSON array.
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection(RESP_ENTRYENTITY);
        String resp_type = D.s(customParams.get("resp_type"));
        if ("is_from_datacopy".equals(resp_type)) {
            long dcId = D.l(customParams.get("dc_id"));
            List<Map<String, Object>> fieldList = getMetaInfoFieldsByDataCopy(dcId);
            setRespEntries(entryentity, fieldList);
        } else if ("is_from_metaschema".equals(resp_type)) {
            List<Map<String, Object>> fieldList = new ArrayList<>();
            long metaschema = D.l(customParams.get("metaschema_id"));
            innerSetMetaInfoBySchemaId(fieldList, metaschema, 1L, "src", ResManager.loadKDString("源单对象", "DataCompFormPlugin_24", "isc-iscb-platform-formplugin"));
            setRespEntries(entryentity, fieldList);
        } else {
            // This fallback needs the caller to pass "resp" as a JSONArray of objects that carry
            // the six row fields.
            JSONArray resp = (JSONArray) customParams.get("resp");
            for (int i = 0; i < resp.size(); i++) {
                JSONObject obj = resp.getJSONObject(i);
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("id", obj.getLong("id"));
                dynamicObject.set("pid", obj.getLong("pid"));
                dynamicObject.set("name", obj.getString("name"));
                dynamicObject.set("full_name", obj.getString("full_name"));
                dynamicObject.set("type", obj.getString("type"));
                dynamicObject.set("desc", obj.getString("desc"));
            }
        }

        getView().updateView(RESP_ENTRYENTITY);
    }

    /**
     * Copies the six keys of each map into a new grid row, in list order, so parents are added
     * before the fields that collectFields appends after them.
     */
    private void setRespEntries(DynamicObjectCollection entryentity, List<Map<String, Object>> fieldList) {
        for (Map<String, Object> map : fieldList) {
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("id", map.get("id"));
            dynamicObject.set("pid", map.get("pid"));
            dynamicObject.set("name", map.get("name"));
            dynamicObject.set("full_name", map.get("full_name"));
            dynamicObject.set("type", map.get("type"));
            dynamicObject.set("desc", map.get("desc"));
        }
    }

    private List<Map<String, Object>> getMetaInfoFieldsByDataCopy(long dataCopyId) {
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
        List<Map<String, Object>> fieldList = new ArrayList<>();
        // Source fields hang under row id 1 with name "src" and target fields under row id 2 with
        // name "tar", matching the prefixes used in tree mode.
        innerSetMetaInfoBySchemaId(fieldList, dataCopy.get("source_schema_id"), 1L, "src", ResManager.loadKDString("源单对象", "DataCompFormPlugin_24", "isc-iscb-platform-formplugin"));
        innerSetMetaInfoBySchemaId(fieldList, dataCopy.get("target_schema_id"), 2L, "tar", ResManager.loadKDString("目标单对象", "DataCompFormPlugin_26", "isc-iscb-platform-formplugin"));
        return fieldList;
    }

    /**
     * Adds a REF header row with pid 0 for the schema. Util.collectFields then appends that
     * schema's fields to fieldList under the given id and name.
     */
    private void innerSetMetaInfoBySchemaId(List<Map<String, Object>> fieldList, Object schemaId, long id, String name, String desc) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(schemaId, "isc_metadata_schema");
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("pid", 0);
        map.put("name", name);
        map.put("full_name", name);
        map.put("type", "REF");
        map.put("desc", desc);
        fieldList.add(map);
        Util.collectFields(id, name, schema, fieldList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        CodeEdit codeeditap = this.getView().getControl("codeeditap");
        // Preloads any existing condition so the user edits it instead of starting from an empty
        // editor.
        codeeditap.setText(D.s(customParams.get("condition")));

        OperationStatus status = getView().getParentView().getFormShowParameter().getStatus();
        // The OK button is hidden when the parent view is in VIEW status, so a read-only parent
        // never receives a changed condition.
        getView().setVisible(status != OperationStatus.VIEW, "btnok");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid entryentity = getView().getControl(RESP_ENTRYENTITY);
        entryentity.addRowClickListener(this);
        // This list must stay in step with the keys of opMap; a key registered here but missing
        // from opMap is ignored by click.
        addClickListeners("less", "lessequal", "equal", "greater", "greaterequal", "notequal",
                "leftparentheses", "rightparentheses", "and", "or", "true", "false", "startswith", "endswith"
                , "in", "contains", "like", "divide", "matches", "isnull", "notnull");

        TreeView tree = this.getControl("treeviewap");
        tree.addTreeNodeQueryListener(this);
        tree.addTreeNodeClickListener(this);
    }

    public void entryRowClick(RowClickEvent evt) {
        int evtRow = evt.getRow();
        // A row index of -1 means no data row was clicked.
        if (-1 == evtRow) {
            return;
        }
        // 获得点击的行
        DynamicObject row = getModel().getEntryEntity(RESP_ENTRYENTITY).get(evtRow);
        String full_name = row.getString("full_name");
        if (full_name == null) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Applies the same template wrapping as treeNodeClick, so grid mode and tree mode insert
        // text in the same shape.
        if (D.x(customParams.get("template_mode"))) {
            full_name = "#{" + full_name + '}';
        }
        setCodeeditap(full_name);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control control = (Control) source;
            String key = control.getKey();
            // Keys not found in opMap, such as those of other buttons on the form, return null and
            // change nothing.
            String value = opMap.get(key);
            if (value != null) {
                setCodeeditap(value);
            }
        }
    }

    /**
     * Appends a token after a single space. For example, the text "src.amount" plus ">" gives
     * "src.amount >". A null text gets no leading space, but an empty text still gets one, giving
     * " >". The view is refreshed so the client shows the new text.
     */
    private void setCodeeditap(String full_name) {
        StringBuilder sb = new StringBuilder();
        CodeEdit codeeditap = this.getView().getControl("codeeditap");
        String originalText = codeeditap.getText();
        if (originalText != null) {
            sb.append(originalText).append(' ');
        }
        sb.append(full_name);
        codeeditap.setText(sb.toString());
        this.getView().updateView("codeeditap");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String op = eventArgs.getOperateKey();
        // Only this operation returns data; the parent reads the text under "assert_condition".
        if ("return_assert_condition".equals(op)) {
            Map<String, Object> param = new HashMap<>();
            CodeEdit codeeditap = this.getView().getControl("codeeditap");
            String expr = D.s(codeeditap.getText());
            param.put("assert_condition", expr);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // If both flags are set, is_from_ts_expr wins. It parses the expression into the "src"
            // and "tar" field lists, while digest mode returns only a source field result.
            if (D.x(customParams.get("is_from_ts_expr"))) {
                Map<String, List<String>> parsed = Util.parseExpression(expr);
                param.put("src_field", parsed.get("src"));
                param.put("tar_field", parsed.get("tar"));
            } else if (D.x(customParams.get("is_from_digest"))) {
                param.put("src_field", Util.parseDigestSrcField(expr));
            }

            // Data is returned before the form closes, so the parent receives it as the form
            // closes.
            getView().returnDataToParent(param);
            getView().close();
        }
    }
}
