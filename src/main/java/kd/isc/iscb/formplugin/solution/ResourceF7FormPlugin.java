/*
 * Drives a resource picker form with three parts: a tree of fixed resource entity types, a bill
 * list showing records of the focused type, and a list of picked rows. Listeners are registered
 * first, and the tree is built once per page after data binding. Clicking a tree node switches the
 * list's bill form. Clicking list rows stores each row's primary key against the entity it was
 * picked from in the page cache, and OK uses those entries to set each returned row's form id.
 * Search words narrow the list by number or name.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

/**
 * The page cache holds the "initialized" flag and one entry per selected primary key, and both
 * kinds of key share the same space.
 */
public class ResourceF7FormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ListRowClickListener, F7SelectedListRemoveListener, SearchEnterListener {
    private static final String KEY_TREE = "treeviewap";
    private static final String KEY_LIST = "billlistap";
    private static final String KEY_SELECTED_LIST = "f7selectedlistap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = (BillList) getControl(KEY_LIST);
        // This starts the list on isc_data_copy, the first tree child, which matches the node
        // focused in initTree.
        billList.setBillFormId("isc_data_copy");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getView().getControl(KEY_TREE);
        treeView.addTreeNodeClickListener(this);
        BillList list = (BillList) getControl(KEY_LIST);
        list.addListRowClickListener(this);
        list.setSelectedAll(false);
        F7SelectedList f7 = (F7SelectedList) getControl(KEY_SELECTED_LIST);
        // The same object handles both remove-all and single remove, and RemoveClick tells them
        // apart by the event parameter.
        f7.addF7SelectedListRemoveAllListener(this);
        f7.addF7SelectedListRemoveListener(this);
        addClickListeners(new String[]{"btnok"});
        Search search = (Search) getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "initialized" flag is set at the end of initTree, so the tree is not rebuilt on
        // later bindings of the same page.
        if (!D.x(getPageCache().get("initialized"))) {
            initTree();
        }
    }

    private void initTree() {
        TreeView treeView = getView().getControl(KEY_TREE);
        treeView.deleteAllNodes();
        treeView.setMulti(false);
        // Every child uses "ROOT" as its parent id, and the root is hidden below, so only the
        // entity nodes show.
        TreeNode root = new TreeNode("", "ROOT", ResManager.loadKDString("资源类别", "ResourceF7FormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        root.setExpend(true);
        List<TreeNode> nodes = getChildrenNodes();
        root.setChildren(nodes);
        treeView.addNode(root);
        treeView.setRootVisible(false);
        treeView.expand("ROOT");
        // The list is built from a fixed array of 27 ids, so index 0 always exists and is
        // isc_data_copy.
        treeView.focusNode(nodes.get(0));
        getPageCache().put("initialized","true");
    }

    private List<TreeNode> getChildrenNodes() {
        List<TreeNode> nodes = new ArrayList<>(24);
        List<String> list = Arrays.asList("isc_data_copy",
                "isc_data_copy_trigger",
                "isc_service_flow",
                "iscx_resource",
                "iscx_data_flow_trigger",
                "isc_connection_type",
                "isc_data_source",
                "isc_value_conver_rule",
                "isc_metadata_schema",
                "isc_custom_function",
                "isc_apic_by_meta_schema",
                "isc_apic_by_dc_schema",
                "isc_apic_by_dc_trigger",
                "isc_apic_by_vc",
                "isc_apic_by_sf",
                "isc_apic_webapi",
                "isc_apic_for_external_api",
                "isc_apic_script",
                "isc_apic_mservice",
                "isc_mq_subscriber",
                "isc_mq_publisher",
                "isc_mq_bill_data_pub",
                "isc_mq_bill_data_sub",
                "isc_call_api_by_evt",
                "isc_call_api_by_timer",
                "isc_call_api_by_mq",
                "isc_data_comp"
                );
        for (String entity : list) {
            // Each node id is the entity id itself, which treeNodeClick later passes straight to
            // changeBillFormId, and its label is the entity's localized display name.
            nodes.add(new TreeNode("ROOT", entity,
                    EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue()));
        }
        return nodes;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        BillList billList = (BillList) getControl(KEY_LIST);
        // Changing to another entity clears the search box so its text does not carry over to the
        // new list.
        if (!"ROOT".equals(nodeId)) {
            Search search = (Search) getControl("searchap");
            search.setSearchKey("");
            billList.changeBillFormId(nodeId);
        } else {
            getView().showTipNotification(ResManager.loadKDString("不能选择根节点，已自动切换到第一个子节点。", "ResourceF7FormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            billList.changeBillFormId("isc_data_copy");
            TreeView treeView = getView().getControl(KEY_TREE);
            TreeNode node = new TreeNode("ROOT", "isc_data_copy", ResManager.loadKDString("服务流程", "ResourceF7FormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            node.setCheckable(false);
            // A fresh node with the id isc_data_copy is focused so that the tree focus and the
            // list form agree again.
            treeView.focusNode(node);
        }
    }

    public void listRowClick(ListRowClickEvent evt) {
        BillList list = (BillList) getControl(KEY_LIST);
        ListSelectedRowCollection rows = list.getSelectedRows();
        TreeView treeView = getView().getControl(KEY_TREE);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        // Rows picked while the hidden root is focused are attributed to isc_data_copy, the list's
        // fallback form.
        String entity = "ROOT".equals(nodeId) ? "isc_data_copy" : nodeId;
        // remember the entity each selected row was picked from, keyed by primary key
        for (ListSelectedRow row : rows) {
            String pk = D.s(row.getPrimaryKeyValue());
            String type = getPageCache().get(pk);
            // An entity is written only when none is cached for this key. For example, if pk 1001
            // is picked under isc_data_copy and then again under isc_service_flow, the cache keeps
            // isc_data_copy.
            if (D.s(type) == null) {
                getPageCache().put(pk, entity);
            }
        }
    }

    public void RemoveClick(F7SelectedListRemoveEvent event) {
        Object param = event.getParam();
        BillList list = (BillList) getControl(KEY_LIST);
        // When D.s yields null for the parameter, every selection is cleared; otherwise only the
        // selection named by the parameter string is restored.
        if (D.s(param) == null) {
            list.clearSelection();
        } else {
            list.restoreSelection(param.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            BillList list = (BillList) getControl(KEY_LIST);
            int limit = D.i(getView().getFormShowParameter().getCustomParam("limit"));
            // A limit of zero or less falls back to 10000. With limit 5 and 6 selected rows, a tip
            // is shown and the form stays open.
            if (limit <= 0) {
                limit = 10000;
            }
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows.size() > limit) {
                getView().showTipNotification(ResManager.loadKDString("选择行数不能大于%s。", "ResourceF7FormPlugin_3", "isc-iscb-platform-formplugin", new Object[]{limit}));
            } else {
                setReturnData(rows);
            }
        }
    }

    private void setReturnData(ListSelectedRowCollection rows) {
        for (ListSelectedRow row : rows) {
            // The form id comes from the entry listRowClick stored for this key.
            String entity = getPageCache().get(D.s(row.getPrimaryKeyValue()));
            row.setFormID(entity);
        }
        getView().returnDataToParent(rows);
        // The rows are returned to the parent before the picker closes itself.
        getView().invokeOperation("close");
    }

    public void search(SearchEnterEvent evt) {
        String text = D.s(evt.getText());
        BillList list = (BillList) getControl(KEY_LIST);
        if (text != null) {
            // each space-separated word matches number or name
            String[] split = text.split(" ");
            List<QFilter> listQuery = new ArrayList<>(split.length * 2);
            for (String k : split) {
                listQuery.add(new QFilter("number", "like", "%" + k + "%"));
                listQuery.add(new QFilter("name", "like", "%" + k + "%"));
            }
            QFilter filter = listQuery.get(0);
            for (int i = 1; i < listQuery.size(); ++i) {
                filter.or(listQuery.get(i));
            }
            // The filter is added when the list builds its query, so it takes effect on the
            // refresh that follows.
            list.addSetFilterListener(e -> e.getQFilters().add(filter));
            list.refresh();
        } else {
            // When no search text is given, the list refreshes without adding a filter here.
            list.refresh();
        }
    }
}
