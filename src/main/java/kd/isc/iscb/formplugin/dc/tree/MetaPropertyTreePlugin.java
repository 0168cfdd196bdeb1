/*
 * Drives a selection dialog over integration metadata schemas: a left tree lists the properties of
 * a root schema and its related tables, and a right grid shows the properties of the clicked node,
 * from which the user returns one row or, in batch_add mode, several rows to the calling form.
 * Tree nodes load lazily, and each node id encodes its path, such as "100@REF", "100.org@REF",
 * "100.cfg@meta", "100.title@ml_string" or "200@TABLE", which getChildMeta walks back to the
 * matching schema or property. All state lives in the page cache: afterBindData must run first to
 * store the root id, data source, operation, relation mapping and hub flags that every later
 * handler reads. A title-to-node cache, rebuilt on each tree load, backs the step-by-step tree
 * search.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.meta.MetadataSchemaFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.MetaDataSchemaType;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 选择元数据或元数据属性关联的树插件
 * <p>
 * 在需要选择元数据或元数据属性的地方，弹出此插件。
 */
public class MetaPropertyTreePlugin extends AbstractFormPlugin
        implements
        TreeNodeClickListener
        , TreeNodeQueryListener
        , RowClickEventListener
        , SearchEnterListener
        , HyperLinkClickListener {
    private static final String REMARK = "remark";
    private static final String DATA_TYPE = "data_type";
    private static final String PROP_LABEL = "prop_label";
    private static final String DATA_SCHEMA = "data_schema";
    private static final String PROP_NAME = "prop_name";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String DATA_TABLE_ID = "data_table_id";
    /**
     * Suffix on node ids of related tables, as in "200@TABLE"; it is stripped to get the schema
     * id, and its presence anywhere in an id routes full-number building to the table branch.
     */
    private static final String NAME_SUFFIX = "@TABLE";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String RELATION_MAPPING = "relation_mapping";
    /**
     * Caller params under these keys are cached and copied into every returned row map.
     */
    private static final String PARAM_ROW = "$row";
    private static final String PARAM_TYPE = "$type";
    private static final String NUMBER = "number";
    /**
     * Grid field holding the dotted path of a property, built in copyProperty2Entry; the grid
     * search matches on it and hyperLinkClick reads its first segment.
     */
    private static final String FULL_NUMBER = "full_number";

    //控件ID
    private static final String KEY_TREE = "treeviewap";
    private static final String KEY_ENTRY_ENTITY = "entryentity"; // 明细实体
    private static final String KEY_SEARCH = "searchap";

    private static final String KEY_BTN_OK = "btn_ok";
    private static final String KEY_BTN_CANCEL = "btn_cancel";
    private static final String KEY_BTN_SYNC = "btn_sync";

    /**
     * Schema type values for which addTreeNodes always adds child nodes, whatever the parent node
     * id looks like.
     */
    private static final Set<String> META_TYPES = new HashSet<>(Arrays.asList("TABLE", "VIEW", "ENTITY", "STRUCT", "meta"));
    /**
     * Property data types that become expandable tree nodes and that getMetaPropertyEntry resolves
     * to the referenced schema instead of returning the property itself.
     */
    private static final Set<String> NODE_TYPES = new HashSet<>(Arrays.asList("ENTRIES", "STRUCT", "REF", "SubHeadEntity", "ml_string", "ml_string_k3c", "meta", "list<meta>"));

    private static final String ROOT = "rootId";
    private static final String DATA_SOURCE = "data_source";
    private static final String OPERATION = "operation";
    private static final String TREE_SEARCH = "treesearch";
    /**
     * Index, in the search key list, of the last tree-search hit; "-1" means the next scan starts
     * from the first key.
     */
    private static final String LAST_SEARCH_INDEX = "last_search_index";
    private static final String LAST_SEARCH_TEXT = "last_search_text";
    /**
     * Page-cache key for the JSON map from node text to "nodeId:parentId" that loadCategoriesNode
     * rewrites on each tree load.
     */
    private static final String SOURCE_NODE_CACHE = "source_node_cache";

    /**
     * Both Search controls feed the one search method, which tells them apart by control key; the
     * entry grid gets row double-click and hyperlink listeners besides the click listener.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = this.getView().getControl(KEY_TREE);
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
        addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_BTN_SYNC, KEY_ENTRY_ENTITY);
        EntryGrid entry = this.getView().getControl(KEY_ENTRY_ENTITY);
        entry.addRowClickListener(this);
        Search searchAp = this.getControl(KEY_SEARCH);
        searchAp.addEnterListener(this);
        Search sourceObjectSearch = this.getControl(TREE_SEARCH);
        sourceObjectSearch.addEnterListener(this);
        entry.addHyperClickListener(this);
    }


    @Override
    public void initialize() {
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * The tree search box jumps to tree nodes; the other box colours grid rows whose full number
     * or name contains the text and focuses the first one. Empty text does nothing in either box.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        Search search = (Search) searchEnterEvent.getSource();
        String searchKey = search.getKey();
        String text = searchEnterEvent.getText();
        if (StringUtil.equals(searchKey, TREE_SEARCH)) {
            if (StringUtil.isEmpty(text)) {
                return;
            }
            handleTreeSearch(text);
            return;
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);

        // An empty grid or empty text returns after the refresh, so no row is coloured.
        if (entryEntity.size() == 0 || StringUtil.isEmpty(text)) {
            return;
        }
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject o = entryEntity.get(i);
            // Matching is a case-sensitive substring test: the text "id" matches a full number
            // "org.id" as well as any name containing "id".
            if (o.getString(FULL_NUMBER).contains(text) || o.getString("name").contains(text)) {
                indexs.add(i);
            }
        }
        if (indexs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "MetaPropertyTreePlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        // The matched indexes become an int array so all hits get the same background in one call,
        // and the cursor lands on the number cell of the first hit.
        int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();
        grid.setRowBackcolor("#eff3fd", rows);
        grid.focusCell(rows[0], NUMBER);
    }

    /**
     * Repeated Enter with the same text continues from the stored hit index, while new text resets
     * the index to -1 so the scan begins again at the first cached node.
     */
    private void handleTreeSearch(String text) {
        String s = this.getView().getPageCache().get(SOURCE_NODE_CACHE);
        // The cache holds only the nodes of the latest tree load, keyed by their display text.
        Map<String, String> treeMap = (Map<String, String>) Json.toObject(s);
        String prevSearchText = D.s(this.getView().getPageCache().get(LAST_SEARCH_TEXT));
        if (!text.equals(prevSearchText)) {
            this.getView().getPageCache().put(LAST_SEARCH_INDEX, "-1");
        }
        this.getView().getPageCache().put(LAST_SEARCH_TEXT, text);
        List<String> keys = new ArrayList<>(treeMap.keySet());
        String lastIndex = this.getView().getPageCache().get(LAST_SEARCH_INDEX);
        // The stored index is read back after the possible reset, so a changed text always scans
        // from the start.
        searchInTreeCache(text, keys, D.i(lastIndex), treeMap);
    }

    /**
     * 在缓存中查找树节点
     */
    private void searchInTreeCache(String text, List<String> keys, int lastIndex, Map<String, String> treeMap) {
        // Only keys after lastIndex are tested, and the first key containing the text is opened
        // and ends the scan. Example with keys [A, B, C] and text "B": from -1 the hit is index 1;
        // if B is a leaf, the next Enter starts after 1, finds nothing in C and shows the
        // last-entry tip. An empty key list skips the loop and also shows that tip.
        for (int i = 0; i < keys.size(); i++) {
            if (lastIndex < i) {
                String key = keys.get(i);
                if (key.contains(text)) {
                    // A node too deep to search stops the scan after its tip instead of moving on
                    // to later keys.
                    if (!checkNodeLevel(treeMap, key)) {
                        return;
                    }
                    searchCacheEntry(treeMap, key, i);
                    return;
                }
                // The not-found tip shows only when the last key is reached on a fresh scan; a
                // continued scan that runs out falls through to the last-entry tip below.
                if (i == keys.size() - 1 && lastIndex == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据", "MetaPropertyTreePlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("已到最后一条数据", "MetaPropertyTreePlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
    }

    /**
     * 判断树节点层级是否支持搜索
     */
    private boolean checkNodeLevel(Map<String, String> treeMap, String key) {
        // Rejects entries whose node id has four or more dot-separated parts, so "100.a.b" is
        // searched but "100.a.b.c" is not; a key with no cached value is rejected without a tip.
        String fullId = treeMap.get(key);
        if (fullId == null) {
            return false;
        }
        String nodeId = fullId.split(":")[0];
        if (nodeId.split("\\.").length >= 4) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持更深层级属性搜索", "MetaPropertyTreePlugin_15", "isc-iscb-platform-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 缓存中查询位置处理
     */
    private void searchCacheEntry(Map<String, String> treeCache, String searchText, int cacheIndex) {
        // Splits the cached value at its first colon into node id and parent id, then resolves the
        // node the same way a tree click does.
        try {
            String fullId = treeCache.get(searchText);
            if (StringUtil.isEmpty(fullId)) {
                return;
            }
            // Everything after the first colon is taken as the parent id, so node ids are expected
            // to hold no colon.
            int index = fullId.indexOf(':');
            String nodeId = fullId.substring(0, index);
            String parentId = fullId.substring(index + 1);

            // For "100.org@REF" the path is "org" and the schema id "100"; the markers are removed
            // because getChildMeta matches bare property names. An id with no dot makes the
            // schema-id substring throw, which the catch below reports.
            String number = nodeId.substring(nodeId.indexOf('.') + 1).replace("@REF", "");
            String metaId = nodeId.substring(0, nodeId.indexOf('.')).replace("@REF", "").replace("@meta", "").replace(NAME_SUFFIX, "");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
            StringBuilder sb = new StringBuilder();
            // The builder collects the label path that becomes the full-name prefix of the grid
            // rows.
            DynamicObject childMeta = this.getChildMeta(parent, number, sb);
            if (childMeta == null) {
                return;
            }
            handleCacheEntry(childMeta, parentId, sb.toString(), nodeId, cacheIndex);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 根据context缓存查找结果展示tree对应的右侧树结构位置
     */
    private void handleCacheEntry(DynamicObject childMeta, String parentId, String description, String id, int cacheIndex) {
        // A property row (type prop_entryentity) is a leaf: the grid shows that one row and the
        // hit index is kept so the next Enter continues after it. A schema is a branch: the grid
        // shows its properties, its children are loaded into the tree, and the index goes back to
        // -1 because that load replaces the search cache with the children.
        String entryType = childMeta.getDynamicObjectType().getName();
        if (entryType.equals(PROP_ENTRYENTITY)) {
            this.getView().getPageCache().put(LAST_SEARCH_INDEX, D.s(cacheIndex));
            this.showOne(parentId, description, childMeta);
        } else {
            this.getView().getPageCache().put(LAST_SEARCH_INDEX, "-1");
            this.showCollection(id, description, childMeta);
            loadAndAddTreeNodes(id);
        }
        // The found node is revealed and focused in both cases.
        showHighLight(id);
    }

    /**
     * 树节点高亮处理
     */
    private void showHighLight(String nodeId) {
        // The node is shown and then focused; the focus call needs only the id, so the other
        // TreeNode fields are left empty.
        TreeView treeView = this.getControl(KEY_TREE);
        treeView.showNode(nodeId);
        treeView.focusNode(new TreeNode("", nodeId, ""));
    }


    /**
     * Requires an "id" param naming the root schema; without it only a tip shows and the tree
     * stays empty. The loaded schema's group_id is cached as the data source that hyperLinkClick
     * falls back to.
     */
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params == null || !params.containsKey("id")) {
            this.getView().showTipNotification(ResManager.loadKDString("缺少元数据id，无法获取元数据属性。", "MetaPropertyTreePlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        String type = D.s(params.get(PARAM_TYPE));
        // Row, type and relation mapping are cached only when the $type value converts to
        // non-null, so without it returned rows carry no $row or $type and no related tables are
        // added to the tree.
        if (type != null) {
            this.getPageCache().put(PARAM_ROW, D.s(params.get(PARAM_ROW)));
            this.getPageCache().put(PARAM_TYPE, type);
            this.getPageCache().put(RELATION_MAPPING, Json.toString(params.get(RELATION_MAPPING)));
        }

        String id = D.s(params.get("id"));
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
        this.getPageCache().put(ROOT, params.get("id").toString());
        this.getPageCache().put(DATA_SOURCE, meta.getString("group_id"));
        String operation = D.s(params.get(OPERATION));
        if (operation != null) {
            this.getPageCache().put(OPERATION, operation);
        }
        // Any hub_prop value narrows the root level to tar_data; see getVisibleChildProps.
        if (params.containsKey("hub_prop")) {
            this.getPageCache().put("hub_prop", D.s(params.get("hub_prop")));
        }

        // Only the presence of is_from_hub counts; it makes the tree and grid skip ENTRIES
        // properties.
        if (params.containsKey("is_from_hub")) {
            this.getPageCache().put("is_from_hub", D.s(Boolean.TRUE));
        }

        // Built last, because initTree and initRootEntry read the root id and hub flags cached
        // above.
        initTree(id, meta.getString("name"));
    }

    private void initTree(String id, String text) {
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.deleteAllNodes();
        treeView.setMulti(false);
        TreeNode root = new TreeNode("", id + "@REF", text);
        root.setExpend(true);
        root.setType("REF");
        root.setChildren(new ArrayList<>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand(id + "@REF");
        treeView.focusNode(root);

        initRootEntry();
    }

    private void initRootEntry() {
        String rootId = this.getPageCache().get(ROOT);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, ISC_METADATA_SCHEMA);
        Set<String> visibleChildProps = getVisibleChildProps();
        showCollection(rootId + "@REF", "", meta, visibleChildProps);
    }

    /**
     * Returns the names allowed at the root level; an empty set means no filtering. With any
     * hub_prop only tar_data is shown, and "writeBackOnFailed" adds $error and $error_tag, hence
     * the capacity of 3.
     */
    private Set<String> getVisibleChildProps() {
        String hub_prop = this.getPageCache().get("hub_prop");
        Set<String> visibleChildProps = new HashSet<>(3);
        if (hub_prop != null) {
            visibleChildProps.add("tar_data");
            if ("writeBackOnFailed".equals(hub_prop)) {
                visibleChildProps.add("$error");
                visibleChildProps.add("$error_tag");
            }
        }
        return visibleChildProps;
    }

    private void initTableEntry(String nodeId) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(nodeId, ISC_METADATA_SCHEMA);
        showCollection(nodeId + NAME_SUFFIX, meta.getString("name"), meta);
    }

    /**
     * 根据底层业务对象同步数据同步对应的元数据
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on the Yes answer to the sync dialog opened by the sync button; other
        // callbacks and answers do nothing. After a successful sync the tree is rebuilt from the
        // root so it reflects the synced schema.
        String callBackId = event.getCallBackId();
        String rootId = this.getPageCache().get(ROOT);
        try {
            if (StringUtils.equals("syncmetaschema", callBackId) && event.getResult() == MessageBoxResult.Yes) {
                DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, ISC_METADATA_SCHEMA);
                if (isSyncEnabled(meta)) {
                    MetaSchemaUtil.syncMetaSchema(rootId);
                    initTree(rootId, meta.getString("name"));
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步元数据成功。", "MetaPropertyTreePlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                } else {
                    StringBuilder sb = new StringBuilder();
                    // The refusal names the schema type description and number, and is shown for
                    // 3000 ms.
                    String type = MetaDataSchemaType.valueOf(meta.getString("type")).getDesc();
                    String number = meta.getString("number");
                    sb.append(String.format(ResManager.loadKDString("集成对象不支持同步，类型：[%1$s], 编码：[%2$s];\n", "MetaPropertyTreePlugin_3", "isc-iscb-platform-formplugin", new Object[0]), type, number));
                    this.getView().showTipNotification(sb.toString(), 3000);
                }
            }

        } catch (Exception e) {
            // Any failure in loading, connecting or syncing is reported as a message instead of
            // propagating.
            this.getView().showMessage(ShowStackTraceUtil.getErrorMsg(e));
        }
    }

    /**
     * Asks the data source's connector whether the schema's full_name and type exist there. The
     * connection check runs before the license push, so if it throws there is nothing to pop; once
     * pushed, the finally pops the license even when getting the connection or the query fails,
     * and try-with-resources closes the connection.
     */
    private boolean isSyncEnabled(DynamicObject metaObj) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(metaObj.get("group_id"), "isc_data_source");
        ConnectionManager.checkConnection(dataSource);
        boolean hasMetaData;
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
            ConnectionFactory factory = connectionWrapper.getFactory();
            hasMetaData = factory.hasMetaData(D.s(metaObj.get("full_name")), D.s(metaObj.get("type")), connectionWrapper);
        } finally {
            ConnectionManager.popResLicense();
        }
        return hasMetaData;

    }

    @Override
    public void click(EventObject evt) {
        // The entry grid is registered for clicks too but has no case here, so its clicks do
        // nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_BTN_OK:
                EntryGrid entry = this.getControl(KEY_ENTRY_ENTITY);
                // In batch_add mode every selected row is returned as a list of maps; otherwise
                // only the first selected row is returned as a single map. The dialog closes after
                // either.
                int[] rows = entry.getSelectRows();
                String operation = this.getPageCache().get(OPERATION);
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "MetaPropertyTreePlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                } else if ("batch_add".equals(operation)) {
                    this.getView().returnDataToParent(this.getBatchSelectedRowData(rows));
                    this.getView().close();
                } else {
                    this.getView().returnDataToParent(this.getSelectedRowData(rows[0]));
                    this.getView().close();
                }
                break;
            case KEY_BTN_CANCEL:
                this.getView().close();
                break;
            case KEY_BTN_SYNC:
                // The sync itself runs in confirmCallBack, which matches this callback id.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetaschema", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("此操作将覆盖选定的元数据信息，并同步新增（但不覆盖）所引用的数据模型，可能影响到正在运行的方案，正式环境请谨慎操作。是否继续同步？", "MetaPropertyTreePlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, confirmCallBacks);
                break;
        }
    }

    /**
     * 获取选中行的元数据属性信息
     */
    private Map<String, Object> getSelectedRowData(int row) {
        // Converts the grid row to a map and adds the caller's $row and $type, which are null when
        // the caller passed no $type.
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, row);
        Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
        map.put(PARAM_ROW, this.getPageCache().get(PARAM_ROW));
        map.put(PARAM_TYPE, this.getPageCache().get(PARAM_TYPE));
        return map;
    }

    /**
     * 获取多选中行的元数据属性信息
     */
    private List<Map<String, Object>> getBatchSelectedRowData(int[] row) {
        // Same row shape as getSelectedRowData, one map per index, in the order given.
        List<Map<String, Object>> list = new ArrayList<>(row.length);
        for (int r : row) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, r);
            Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
            map.put(PARAM_ROW, this.getPageCache().get(PARAM_ROW));
            map.put(PARAM_TYPE, this.getPageCache().get(PARAM_TYPE));
            list.add(map);
        }
        return list;
    }

    /**
     * 查询树节点时的加载
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Fired when an expandable node is opened; its id decides what is loaded.
        String pNodeId = evt.getNodeId().toString();
        loadAndAddTreeNodes(pNodeId);
    }

    private void loadAndAddTreeNodes(String pNodeId) {
        try {
            TreeView treeView = this.getView().getControl(KEY_TREE);
            DynamicObject meta;
            if (pNodeId.contains(NAME_SUFFIX)) {
                meta = BusinessDataServiceHelper.loadSingle(pNodeId.split("\\.")[0].replace(NAME_SUFFIX, ""), ISC_METADATA_SCHEMA);
            } else {
                meta = BusinessDataServiceHelper.loadSingle(this.getPageCache().get(ROOT), ISC_METADATA_SCHEMA);
            }

            int index = pNodeId.indexOf('.');
            if (index > 0) {
                // Example: "100.org.dept@REF" gives path "org.dept"; the builder is seeded with
                // the schema name, but only the resolved schema is used here.
                String number = pNodeId.substring(index + 1).replace("@REF", "");
                StringBuilder sb = new StringBuilder();
                DynamicObject childMeta = this.getChildMeta(meta, number, sb.append(meta.getString("name")));
                this.addTreeNodes(treeView, pNodeId, childMeta);
            } else { //根节点
                Set<String> visibleChildProps = getVisibleChildProps();
                this.addTreeNodes(treeView, pNodeId, meta, visibleChildProps);
            }

            addEntryNode(treeView);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }


    /**
     * True when the caller asks for multi-language strings to stay leaves instead of expanding
     * into language nodes.
     */
    private boolean notExpandMultiLangNode() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("notExpandMultiLangNode"));
    }

    public void addEntryNode(TreeView view) {
        String relationMapping = this.getPageCache().get(RELATION_MAPPING);
        if (StringUtil.isEmpty(relationMapping)) {
            return;
        }
        Object mappings = Json.toObject(relationMapping);
        if (mappings instanceof List) {
            List<Map<String, Object>> relationMappings = (List<Map<String, Object>>) mappings;
            for (Map<String, Object> map : relationMappings) {
                String masterTableId = D.s(map.get("master_table_id"));
                if (masterTableId.equals(this.getPageCache().get(ROOT))) {
                    String text = D.s(map.get("relation_alias"));
                    String remark = D.s(map.get("relation_remark"));
                    if (StringUtil.isEmpty(text)) {
                        DynamicObject meta = BusinessDataServiceHelper.loadSingle(D.s(map.get(DATA_TABLE_ID)), "isc_metadata_schema", "id, table_name");
                        text = meta.getString("table_name");
                    }
                    TreeNode node = new TreeNode(this.getPageCache().get(ROOT) + "@REF", D.s(map.get(DATA_TABLE_ID)) + NAME_SUFFIX, remark == null ? text : remark);
                    node.addChildren(new ArrayList<>());
                    view.addNode(node);
                }
            }
        }
    }


    /**
     * 根据num递归获取符元数据属性
     */
    public DynamicObject getChildMeta(DynamicObject parent, String number, StringBuilder title) {
        // Walks a dotted path from the parent schema one property at a time and returns either the
        // final property row or, for node-type properties, the schema it refers to, appending each
        // label to title. Example: "org.title@ml_string" first finds org, loads its schema, then
        // recurses on "title@ml_string", which returns the ml_string schema. Returns null when a
        // segment names no property.
        if (number.contains("ml_string")) {
            int index = number.indexOf("@ml_string");
            String propName = number.substring(0, index);
            int lastSpotIndex = propName.lastIndexOf('.');
            // Only an ml_string marker on the first segment is handled here; a longer path is
            // walked first and reaches this case in the recursion.
            if (lastSpotIndex < 0) {
                buildTitleByPropEntryEntity(parent, title, propName);
                return getMlStringMeta(number);
            }
        }


        int index = number.indexOf('.');
        if (index < 0) {
            // The last segment: a trailing "@meta" flags that the property's data_schema is a
            // schema id rather than a schema number.
            boolean isMeta = number.endsWith("@meta");
            if (isMeta) {
                number = number.replace("@meta", "");
            }
            return getMetaPropertyEntry(parent, number, title, isMeta);
        }

        String childNumber = number.substring(0, index);

        boolean isMeta = childNumber.contains("@meta");
        if (isMeta) {
            childNumber = childNumber.replace("@meta", "");
        }

        // The first matching property wins; its data_schema is resolved within the parent's data
        // source before recursing on the rest of the path.
        DynamicObjectCollection properties = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject property : properties) {
            if (property.getString(PROP_NAME).equals(childNumber)) {
                String dataSchema = property.getString(DATA_SCHEMA);
                DynamicObject childMeta = this.getMetaBySchema(dataSchema, isMeta, parent.getLong("group_id"));
                if (title.length() > 0) {
                    title.append('.');
                }
                title.append(getPropLabel(property));

                return getChildMeta(childMeta, number.substring(index + 1), title);
            }
        }
        return null;
    }

    /**
     * Appends the label of the first property with the given name, dot-separated from any earlier
     * text; no match leaves the title unchanged.
     */
    private void buildTitleByPropEntryEntity(DynamicObject parent, StringBuilder title, String propName) {
        DynamicObjectCollection collection = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject c : collection) {
            if (!propName.equals(c.getString(PROP_NAME))) {
                continue;
            }
            if (title.length() > 0) {
                title.append('.');
            }
            title.append(getPropLabel(c));
            break;
        }
    }

    /**
     * Finds the property by name; leaf types return the property row itself without touching the
     * title. NODE_TYPES return the referenced schema with REMARK set to the property type, which
     * addTreeNodes reads to spot an ENTRIES schema, and append the label or, if empty, the name. A
     * multi-language string stays a property when the caller disables expansion. Returns null when
     * no property matches.
     */
    private DynamicObject getMetaPropertyEntry(DynamicObject parent, String number, StringBuilder title, boolean isMeta) {
        DynamicObjectCollection properties = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject property : properties) {
            String propName = property.getString(PROP_NAME);
            if (propName.equals(number)) {
                String schema = property.getString(DATA_SCHEMA);
                String type = property.getString(DATA_TYPE);
                if (NODE_TYPES.contains(type)) {
                    if ("ml_string".equals(type) && notExpandMultiLangNode()) {
                        return property;
                    }
                    DynamicObject meta = this.getMetaBySchema(schema, isMeta, parent.getLong("group_id"));
                    meta.set(REMARK, type);
                    String label = getPropLabel(property);
                    if (title.length() > 0) {
                        title.append('.');
                    }
                    title.append(StringUtil.isEmpty(label) ? propName : label);
                    return meta;
                } else {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * With isMeta the data_schema text is a schema id and is loaded directly; otherwise it is a
     * schema number looked up within the data source through the cached loader. A number with no
     * schema there raises an IscBizException naming it.
     */
    public DynamicObject getMetaBySchema(String dataSchema, boolean isMeta, long dataSourceId) {
        if (isMeta) {
            return BusinessDataServiceHelper.loadSingle(D.l(dataSchema), ISC_METADATA_SCHEMA);
        }
        QFilter filter = new QFilter(NUMBER, "=", dataSchema).and("group", "=", dataSourceId);
        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(ISC_METADATA_SCHEMA, new QFilter[]{filter});
        if (meta != null) {
            return meta;
        }

        throw new IscBizException(String.format(ResManager.loadKDString("编码为（%s）的集成对象未找到，请同步全部元数据或人工添加该集成对象。", "MetaPropertyTreePlugin_12", "isc-iscb-platform-formplugin", new Object[0]), dataSchema));
    }

    /**
     * Exact match only: "100@REF" is the root, "100.org@REF" is not.
     */
    private boolean isRoot(String id) {
        return id.equals(this.getPageCache().get(ROOT) + "@REF");
    }

    private boolean isRelatedTable(String id) {
        return id.contains(NAME_SUFFIX);
    }

    private void addTreeNodes(TreeView treeView, String pNodeId, DynamicObject childMeta) {
        addTreeNodes(treeView, pNodeId, childMeta, Collections.emptySet());
    }

    private void addTreeNodes(TreeView treeView, String pNodeId, DynamicObject childMeta, Set<String> visibleChildProps) {
        String type = childMeta.getString("type");
        if (isRoot(pNodeId) || childMeta.getString(REMARK).equals("ENTRIES") || META_TYPES.contains(type) || pNodeId.endsWith("@ml_string") || pNodeId.endsWith("@meta")) {
            List<TreeNode> nodeList = this.getMetaNodes(pNodeId, childMeta, visibleChildProps);
            loadCategoriesNode(nodeList);
            treeView.addNodes(nodeList);
        }
    }

    /**
     * 加载节点到缓存中方便进行搜索
     */
    private void loadCategoriesNode(List<TreeNode> nodes) {
        // The cache is replaced, not merged, so tree search covers only the last loaded level.
        // Nodes with equal text share one key: the later value overwrites the earlier one while
        // keeping the first position.
        Map<String, String> treePropertyCache = new LinkedHashMap<>(nodes.size());
        buildCategoriesCache(nodes, treePropertyCache);
        this.getPageCache().put(SOURCE_NODE_CACHE, Json.toString(treePropertyCache));
    }

    private void buildCategoriesCache(List<TreeNode> nodes, Map<String, String> treePropertyCache) {
        for (TreeNode node : nodes) {
            String parent = node.getParentid();
            String id = node.getId();
            String title = node.getText();
            // Stored as "nodeId:parentId"; searchCacheEntry splits at the first colon.
            treePropertyCache.put(title, id + ":" + parent);
        }
    }

    private DynamicObject getMlStringMeta(String number) {
        long id = MetaSchemaUtil.getHashId(MetaType.ENUM, 0L, "ml_string");
        boolean exist = QueryServiceHelper.exists("isc_metadata_schema", id);
        if (!exist) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
            object.set("id", id);
            DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
            DynamicObject p1 = properties.addNew();
            p1.set(PROP_NAME, "zh_CN");
            p1.set("prop_label_en_us", "zh_CN");
            p1.set(PROP_LABEL, ResManager.loadKDString("简体中文", "MetaPropertyTreePlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
            p1.set(DATA_TYPE, "string");

            DynamicObject p2 = properties.addNew();
            p2.set(PROP_NAME, "zh_TW");
            p2.set("prop_label_en_us", "zh_TW");
            p2.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "MetaPropertyTreePlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
            p2.set(DATA_TYPE, "string");

            DynamicObject p3 = properties.addNew();
            p3.set(PROP_NAME, "en_US");
            p3.set("prop_label_en_us", "en_US");
            p3.set(PROP_LABEL, ResManager.loadKDString("英文", "MetaPropertyTreePlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
            p3.set(DATA_TYPE, "string");
            SaveServiceHelper.save(new DynamicObject[]{object});
            return object;
        } else {
            if (number.contains("@ml_string.")) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
                DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
                properties.clear();
                DynamicObject p = properties.addNew();
                if (number.contains("zh_TW")) {
                    p.set(PROP_NAME, "zh_TW");
                    p.set("prop_label_en_us", "zh_TW");
                    p.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "MetaPropertyTreePlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
                    p.set(DATA_TYPE, "string");
                } else if (number.contains("zh_CN")) {
                    p.set(PROP_NAME, "zh_CN");
                    p.set("prop_label_en_us", "zh_CN");
                    p.set(PROP_LABEL, ResManager.loadKDString("简体中文", "MetaPropertyTreePlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
                    p.set(DATA_TYPE, "string");
                } else if (number.contains("en_US")) {
                    p.set(PROP_NAME, "en_US");
                    p.set("prop_label_en_us", "en_US");
                    p.set(PROP_LABEL, ResManager.loadKDString("英文", "MetaPropertyTreePlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
                    p.set(DATA_TYPE, "string");
                }
                return object;
            } else {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
                DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
                for (DynamicObject p : properties) {
                    if ("zh_TW".equals(D.s(p.get(PROP_NAME)))) {
                        p.set("prop_label_en_us", "zh_TW");
                    } else if ("zh_CN".equals(D.s(p.get(PROP_NAME)))) {
                        p.set("prop_label_en_us", "zh_CN");
                    } else if ("en_US".equals(D.s(p.get(PROP_NAME)))) {
                        p.set("prop_label_en_us", "en_US");
                    }
                }
                return object;
            }
        }
    }

    private List<TreeNode> getMetaNodes(String pNodeId, DynamicObject schema, Set<String> visibleChildProps) {
        List<TreeNode> childNodes = new ArrayList<>();
        DynamicObjectCollection properties = schema.getDynamicObjectCollection(PROP_ENTRYENTITY);
        boolean needFilterChildProps = !CollectionUtils.isEmpty(visibleChildProps);
        boolean isExist = D.x(this.getView().getPageCache().get("is_from_hub"));
        for (DynamicObject o : properties) {
            String name = o.getString(PROP_NAME);
            if (needFilterChildProps && !visibleChildProps.contains(name)) {
                continue;
            }
            String type = o.getString(DATA_TYPE);
            if ("ENTRIES".equals(type) && isExist) {
                //main-"单据体" filter
                continue;
            }
            TreeNode childNode = new TreeNode();
            if (NODE_TYPES.contains(type)) {
                if (type.startsWith("ml_string")) {
                    if (!notExpandMultiLangNode()) {
                        childNode.setId(pNodeId.replace("@REF", "") + "." + name + "@ml_string");
                        childNode.setChildren(new ArrayList<>());
                    } else {
                        childNode.setId(pNodeId.replace("@REF", "") + "." + name);
                    }

                } else if (type.contains("meta")) {
                    String metaId = pNodeId.replace("@REF", "");
                    childNode.setId(metaId + "." + name + "@meta");
                    // Caches property name to data_schema so hyperLinkClick can find the
                    // referenced schema from the first segment of a row's full number.
                    this.getPageCache().put(name, o.getString(DATA_SCHEMA));
                    childNode.setChildren(new ArrayList<>());
                } else {
                    childNode.setId(pNodeId.replace("@REF", "") + "." + name + "@REF");
                    childNode.setChildren(new ArrayList<>());
                }
            } else {
                childNode.setId(pNodeId.replace("@REF", "") + "." + name);
            }
            childNode.setType(type);
            childNode.setParentid(pNodeId);
            String label = getPropLabel(o);
            String text = StringUtil.isEmpty(label) ? name : label;
            if (!StringUtil.isEmpty(type) && ("ENTRIES".equals(type) || type.contains("list"))) {
                text = text + " [ ]";
            }
            childNode.setText(text);
            childNodes.add(childNode);
        }
        return childNodes;
    }

    /**
     * 树节点点击处理
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The root click reloads the root properties into the grid and re-adds the root children,
        // which also resets the search cache to the root level. A table node right under the root
        // shows that table's properties. Any other node is resolved like a search hit: a property
        // row fills the grid with one row under its parent, and a schema fills it with its
        // properties under the clicked node. An unresolved path changes nothing.
        try {
            String nodeId = evt.getNodeId().toString();
            String parentNode = evt.getParentNodeId().toString();
            TreeView treeView = this.getView().getControl(KEY_TREE);

            if (isRoot(nodeId)) {
                this.initRootEntry();
                String rootId = this.getPageCache().get(ROOT);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getPageCache().get(ROOT), ISC_METADATA_SCHEMA);
                Set<String> visibleChildProps = getVisibleChildProps();
                addTreeNodes(treeView, rootId + "@REF", dynamicObject, visibleChildProps);
                this.getPageCache().put(LAST_SEARCH_INDEX, "-1");
                return;
            }

            if (!nodeId.contains(".") && isRoot(parentNode)) {
                this.initTableEntry(nodeId.replace(NAME_SUFFIX, ""));
                return;
            }
            String number = nodeId.substring(nodeId.indexOf('.') + 1).replace("@REF", "");
            String metaId = nodeId.substring(0, nodeId.indexOf('.')).replace("@REF", "").replace("@meta", "").replace(NAME_SUFFIX, "");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
            StringBuilder sb = new StringBuilder();
            DynamicObject childMeta = this.getChildMeta(parent, number, sb);
            if (childMeta != null) {
                String entryType = childMeta.getDynamicObjectType().getName();
                if (entryType.equals(PROP_ENTRYENTITY)) {
                    this.showOne(parentNode, sb.toString(), childMeta);
                } else {
                    this.showCollection(nodeId, sb.toString(), childMeta);
                }
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Clears the grid and adds one row; it is filled only when meta is a property row, else it
     * stays blank.
     */
    private void showOne(String parentNode, String parentName, DynamicObject meta) {
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        DynamicObject row = entry.addNew();
        if (meta.getDynamicObjectType().getName().equals(PROP_ENTRYENTITY)) {
            copyProperty2Entry(parentNode, parentName, meta, row);
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    private void showCollection(String currentNode, String currentName, DynamicObject meta) {
        showCollection(currentNode, currentName, meta, Collections.emptySet());
    }

    /**
     * 集成对象/明细实体右侧数据加载
     */
    private void showCollection(String currentNode, String currentName, DynamicObject meta, Set<String> visibleChildProps) {
        // Replaces all grid rows with the schema's properties, honouring the visibility filter and
        // skipping ENTRIES properties when the dialog comes from the hub.
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        boolean needFilterChildProps = !CollectionUtils.isEmpty(visibleChildProps);
        for (DynamicObject p : properties) {
            String name = p.getString(PROP_NAME);
            if (needFilterChildProps && !visibleChildProps.contains(name)) {
                continue;
            }
            boolean isExist = D.x(this.getView().getPageCache().get("is_from_hub"));
            if ("ENTRIES".equals(p.getString(DATA_TYPE)) && isExist) {
                //main-"单据体" filter
                continue;
            }
            DynamicObject row = entry.addNew();
            copyProperty2Entry(currentNode, currentName, p, row);
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * 明细实体属性拼装
     */
    private void copyProperty2Entry(String parentNode, String parentName, DynamicObject p, DynamicObject row) {
        // full_name is the parent's label path plus this label. full_number depends on the parent
        // id, checked in this order so a table id containing @REF still takes the table branch:
        // root gives the name; a table gives alias or name, the path below the table, then the
        // name; @REF strips the root prefix, "100.org@REF" giving "org.code"; @ml_string appends
        // the name only when the parent ends with the marker; @meta takes the text after the first
        // dot, "100.cfg@meta" giving "cfg.key".
        row.set(NUMBER, p.getString(PROP_NAME));
        String label = getPropLabel(p);
        row.set("name", label);
        row.set(DATA_TYPE, p.getString(DATA_TYPE));
        row.set(DATA_SCHEMA, p.getString(DATA_SCHEMA));
        row.set("is_primary_key", p.get("is_primary_key"));
        row.set("required", p.get("required"));
        row.set("remark", p.get("prop_remark"));
        row.set("full_name", (StringUtil.isEmpty(parentName) ? "" : (parentName + ".")) + label);
        String rootId = this.getPageCache().get(ROOT);
        if (isRoot(parentNode)) {
            row.set(FULL_NUMBER, p.getString(PROP_NAME));
        } else if (isRelatedTable(parentNode)) {
            int dot = parentNode.indexOf('.');
            String tableNode = dot > 0 ? parentNode.substring(0, dot) : parentNode;
            String tableAlias = getTableAlias(tableNode);
            String path = dot > 0 ? parentNode.substring(dot + 1).replace("@REF", "").replace("@meta", "").replace("@ml_string", "") + "." : "";
            String tableName = tableAlias != null ? tableAlias : (dot > 0 ? BusinessDataServiceHelper.loadSingle(tableNode.replace(NAME_SUFFIX, ""), ISC_METADATA_SCHEMA).getString("name") : parentName);
            String full_number = tableName + "." + path + p.getString(PROP_NAME);
            row.set(FULL_NUMBER, full_number);
            row.set("full_name", label);
        } else if (parentNode.contains("@REF")) {
            row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@REF", "").replace("@meta", "") + "." + p.getString(PROP_NAME));
        } else if (parentNode.contains("@ml_string")) {
            if (parentNode.endsWith("@ml_string")) {
                row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", "") + "." + p.getString(PROP_NAME));
            } else {
                row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", ""));
            }
        } else if (parentNode.contains("@meta")) {
            int index = parentNode.indexOf('.');
            row.set(FULL_NUMBER, parentNode.substring(index + 1).replace("@meta", "") + "." + p.getString(PROP_NAME));
        }
    }

    /**
     * Outside zh_CN and zh_TW the English label field is preferred when it converts to non-null;
     * otherwise prop_label is used.
     */
    private String getPropLabel(DynamicObject p) {
        String label = p.getString(PROP_LABEL);
        Lang lang = Lang.get();
        if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
            String temp = D.s(p.getString("prop_label_en_us"));
            if (temp != null) {
                return temp;
            }
        }
        return label;
    }

    /**
     * Per-instance cache from table node id to relation alias; it lasts only as long as this
     * plugin object.
     */
    private final Map<String, Object> aliasCache = new HashMap<>();

    private String getTableAlias(String parentNode) {
        Object o = this.aliasCache.get(parentNode);
        if (o != null) {
            return D.s(o);
        }
        String relationMapping = this.getPageCache().get(RELATION_MAPPING);
        if (StringUtil.isEmpty(relationMapping)) {
            return null;
        }
        String parentNodeId = parentNode.replace("@TABLE", "");
        Object mappings = Json.toObject(relationMapping);
        if (mappings instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) mappings;
            for (Map<String, Object> map : list) {
                if (D.s(map.get(DATA_TABLE_ID)).equals(parentNodeId)) {
                    String alias = D.s(map.get("relation_alias"));
                    this.aliasCache.put(parentNode, alias);
                    return alias;
                }
            }
        }
        return null;
    }

    /**
     * 双击选中并返回
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Returns the double-clicked row the same way as the OK button; in batch_add mode it is
        // still wrapped in a one-element list.
        String operation = this.getPageCache().get(OPERATION);
        if ("batch_add".equals(operation)) {
            this.getView().returnDataToParent(this.getBatchSelectedRowData(new int[]{evt.getRow()}));
            this.getView().close();
        } else {
            Map<String, Object> data = this.getSelectedRowData(evt.getRow());
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    /**
     * 元数据查看元数据属性信息
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only for links in the data_schema column on a real row. The first segment of full_number
        // is looked up in the page cache written by getMetaNodes; when that gives a positive id,
        // the data source is that schema's group_id, else the root data source cached in
        // afterBindData. The referenced schema form opens with the data source, schema and data
        // type.
        if (DATA_SCHEMA.equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
            DynamicObject entry = collection.get(evt.getRowIndex());
            String dataSchema = entry.getString("data_schema");
            String dataType = entry.getString("data_type");
            String fullNumber = entry.getString(FULL_NUMBER);
            int index = fullNumber.indexOf('.');
            String parentNumber = index > 0 ? fullNumber.substring(0, index) : fullNumber;

            long metaId = D.l(this.getPageCache().get(parentNumber));
            Object dataSourceId;
            if (metaId > 0) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
                dataSourceId = parent.getLong("group_id");
            } else {
                dataSourceId = this.getPageCache().get(DATA_SOURCE);
            }
            MetadataSchemaFormPlugin.openRefMeta(this, dataSourceId, dataSchema, dataType);
        }
    }
}
