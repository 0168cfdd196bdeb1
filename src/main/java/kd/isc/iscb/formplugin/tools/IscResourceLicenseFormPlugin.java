/*
 * Shows every integration resource in a grid and marks which ones are on the license white list,
 * with a tree on the left that narrows the grid to one resource type. When the form opens, it
 * builds the tree and then loads the grid; a tree click reloads the grid for the focused node.
 * Loading reads the white list first, then runs a SQL query for the focused type, then resolves
 * creator and modifier names. The operations export selected non-white-listed rows, open the white
 * list list view, or refresh the grid. The focused tree node id is the shared state that every
 * query and the export use.
 */
package kd.isc.iscb.formplugin.tools;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscWhiteListState;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Triple;

/**
 *  资源许可明细表单插件。展示所有资源，以及该资源是否在白名单的标志
 */
public class IscResourceLicenseFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener {

    /**
     * Control key of the left tree, used to read the focused node id that drives every query.
     */
    private static final String KEY_TREE = "treeviewap";
    /**
     * Id of the tree's root node; when it is the focused node id, the queries cover the combined
     * set of types rather than one type.
     */
    private static final String ROOT_ID = "ROOT";
    private static final String ENTRY_ENTITY = "entryentity";
    private static Log logger = LogFactory.getLog(IscResourceLicenseFormPlugin.class);

    /**
     * Hooks the tree's node clicks and the grid's hyperlink clicks to this plugin, so
     * treeNodeClick and hyperLinkClick receive those events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.addTreeNodeClickListener(this);

        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The tree is built first because showListData and getSql read the focused tree node id to
        // choose what to query.
        initTree();

        showListData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate source = (AbstractOperate) evt.getSource();
        // Only export is checked here; the white-list split of the selection happens after the
        // operation, in afterDoOperation.
        if ("export".equals(source.getOperateKey())) { //导出操作校验要导出的范围
            EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);

            int[] selectIndex = grid.getSelectRows();
            if (selectIndex.length == 0) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "IscResourceLicenseFormPlugin_0", "isc-iscb-platform-formplugin"));
            } else if (selectIndex.length <= 100 && ROOT_ID.equals(getFocusNodeId())) { // 导出不超过100条的时候，判断节点是否是根节点
                this.getView().showTipNotification(ResManager.loadKDString("请在左侧选中具体的资源类型后再选择资源导出。", "IscResourceLicenseFormPlugin_2", "isc-iscb-platform-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        if ("refresh".equals(key)) {
            showListData();

        } else if ("isc_white_list".equals(key)) {
            // Starts with only the hash filter; the spk filter is added only when rows are
            // selected, so an empty selection opens the list with just that filter.
            QFilter qFilter = new QFilter("hash", "is not null", "");
            List<Object> selectIds = getSelectIds();
            if (!selectIds.isEmpty()) {
                qFilter.and("spk", "in", selectIds);
            }
            FormOpener.openBillList(this, "isc_white_list", Collections.singletonList(qFilter));
        } else if ("export".equals(key)) {
            // Three cases by the counts: none white-listed exports at once, all white-listed shows
            // a tip, and a mix asks first. For example, 5 selected with 2 on the white list gives
            // (5, 2, 3), and the prompt offers to export the other 3.
            Triple<Integer, Integer, Integer> exportSize = getExportSize();
            if (exportSize.getB() <= 0) {
                doExport();
            } else if (exportSize.getC() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("您选中的数据在白名单内，不能导出。", "IscResourceLicenseFormPlugin_3", "isc-iscb-platform-formplugin"));
            } else {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("exportConfirm", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("您选择了%1$s条数据，其中%2$s条在白名单，不会导出，是否执行剩下%3$s条数据的导出操作？", "IscResourceLicenseFormPlugin_10", "isc-iscb-platform-formplugin"), exportSize.getA(), exportSize.getB(), exportSize.getC()), MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    /**
     * 获取已选中的资源id,限制数量
     */
    private List<Object> getSelectIds() {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectIndex = grid.getSelectRows();
        DynamicObject[] objects = grid.getEntryData().getDataEntitys();
        List<Object> ids = new ArrayList<>(10);
        for (int i : selectIndex) {
            ids.add(objects[i].get("spk"));
            if (ids.size() == 10) {
                break;
            }
        }
        return ids;
    }

    /**
     * 点击导出的确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("exportConfirm".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                doExport();
            }
        }
    }

    /**
     *  获取导出的总数，白名单资源的数量，以及确认后实际导出的数量
     * @return 元组，第一个数值是选择导出的总数。第二个数值是选择的数据中，白名单资源的数量。第三个数值是确认后实际导出的数量。
     */
    private Triple<Integer, Integer, Integer> getExportSize() {
        // Counts the white_list flags over the selected row indexes, which point into the grid's
        // current entry data.
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectIndex = grid.getSelectRows();
        DynamicObject[] objects = grid.getEntryData().getDataEntitys();

        int whiteList = 0;  //白名单资源的数量
        for (int i : selectIndex) {
            boolean isWhiteList = objects[i].getBoolean("white_list");
            if (isWhiteList) {
                whiteList++;
            }
        }

        return new Triple<>(selectIndex.length, // 选择导出的总数
            whiteList, // 选择的数据中，白名单资源的数量
            selectIndex.length - whiteList); //实际导出的数量
    }

    /**
     * Collects the spk of each selected row that is not white-listed, converted with D.l. It
     * passes these ids with the focused node id to ExportUtil.exportDts. If every selected row is
     * white-listed, the list stays empty and no export call is made. Any Throwable from the export
     * is rethrown wrapped in IscBizException.
     */
    private void doExport() {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectIndex = grid.getSelectRows();
        DynamicObject[] objects = grid.getEntryData().getDataEntitys();
        List<Object> ids = new ArrayList<>();
        int whiteList = 0;
        for (int i : selectIndex) {
            boolean isWhiteList = objects[i].getBoolean("white_list");
            if (isWhiteList) {
                whiteList++;
            } else {
                ids.add(D.l(objects[i].get("spk")));
            }
        }
        try {
            if (!ids.isEmpty()) {
                ExportUtil.exportDts(this, ids, this.getFocusNodeId());
            }
        } catch (Throwable e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Rebuilds the tree from scratch: a disabled, expanded root whose label shows the total from
     * getTotalNums, plus the fixed child nodes from getChildrenNodes. Single selection is set so
     * the tree state holds one focus node id.
     */
    private void initTree() {
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.deleteAllNodes();
        treeView.setMulti(false);

        int totalNums = getTotalNums();
        TreeNode root = new TreeNode("", ROOT_ID, String.format(ResManager.loadKDString("全部（共%s条）", "IscResourceLicenseFormPlugin_11", "isc-iscb-platform-formplugin"), totalNums));
        root.setExpend(true);

        List<TreeNode> nodes = getChildrenNodes();
        root.setChildren(nodes);

        root.setDisabled(true);
        treeView.addNode(root);
        // 是否显示根节点
        treeView.setRootVisible(true);
        // 如果要展开到某一点，就需要该点的上级点都展开。
        treeView.expand(ROOT_ID);
        // Focuses the data-copy child, whose parent is ROOT_ID, so the tree has a focused child
        // after the rebuild.
        treeView.focusNode(new TreeNode(ROOT_ID, "isc_data_copy", getEntityName("isc_data_copy")));
    }

    /**
     * Adds up row counts from six tables in one statement and reads the total back by the alias
     * sum. The dataschema count keeps only SERVICE and QUERY rows, the same condition used by
     * getMetadataSchemaSQL.
     */
    private int getTotalNums() {
        String sql = "select\n" +
                "    (select count(1) from t_iscb_data_copy) +\n" +
                "    (select count(1) from t_isc_service_flow) +\n" +
                "    (select count(1) from t_iscb_apic_script) +\n" +
                "    (select count(1) from t_iscb_external_api) +\n" +
                "    (select count(1) from t_isc_dataschema where ftype='SERVICE' or ftype='QUERY') +\n" +
                "    (select count(1) from t_iscb_apic_webapi)\n" +
                "as \"sum\"";
        // The connection is closed in the finally block on both success and failure; a failure is
        // logged with the SQL and rethrown through D.e.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            DataRow row = DbUtil.executeRow(cn, sql);
            return D.i(row.toMap().get("sum"));
        } catch (Exception e) {
            logger.error("查询资源明细总数时发生了异常，SQL是" + sql, e);
            throw D.e(e);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Each child's id is an entity number that getSql, getAllWhiteId and hyperLinkClick compare
     * against. The label is that entity's display name.
     */
    private List<TreeNode> getChildrenNodes() {
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(new TreeNode(ROOT_ID, "isc_data_copy", getEntityName("isc_data_copy")));
        nodes.add(new TreeNode(ROOT_ID, "isc_service_flow", getEntityName("isc_service_flow")));
        nodes.add(new TreeNode(ROOT_ID, "isc_apic_script", getEntityName("isc_apic_script")));
        nodes.add(new TreeNode(ROOT_ID, "isc_apic_for_external_api", getEntityName("isc_apic_for_external_api")));
        nodes.add(new TreeNode(ROOT_ID, "isc_metadata_schema", getEntityName("isc_metadata_schema")));
        nodes.add(new TreeNode(ROOT_ID, "isc_apic_webapi", getEntityName("isc_apic_webapi")));
        nodes.add(new TreeNode(ROOT_ID, "iscx_resource", getEntityName("iscx_resource")));
        return nodes;
    }

    /**
     * Looks up the entity's metadata and returns its display name in the current locale.
     */
    private String getEntityName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
    }

    /**
     * Reads the focused node id from the tree state.
     */
    private String getFocusNodeId() {
        TreeView treeView = this.getView().getControl(KEY_TREE);
        return treeView.getTreeState().getFocusNodeId();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        // The grid goes back to page 1 on every click; the data reload is skipped only when the
        // root node is focused.
        grid.setPageIndex(1);
        if (!ROOT_ID.equals(this.getFocusNodeId())) {
            showListData();
        }

    }

    /**
     * The row's type column holds the entity number written by the SQL. Rows of type iscx_resource
     * open through showView, and every other type opens as a tab of that form. Each case passes
     * the row's spk as the key.
     */
    public void hyperLinkClick(HyperLinkClickEvent e){
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        DynamicObject[] objects = grid.getEntryData().getDataEntitys();
        DynamicObject obj = objects[e.getRowIndex()];

        if ("iscx_resource".equals(obj.getString("type"))) {
            FormOpener.showView(this, "iscx_resource", obj.get("spk"));
        } else {
            FormOpener.showTabViewIfNotExist(this, obj.getString("type"), obj.get("spk"));
        }
    }

    /**
     * Clears the grid rows, then loads the white-list map. It runs the SQL for the focused node
     * and merges both into row maps, collecting user ids along the way. Names are resolved after
     * the connection is closed, and then the rows are written. The count label and cell colors
     * come last, and they depend on the rows already being in place.
     */
    private void showListData() {
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entries.clear();

        Map<Long, String> whiteIdSet = getAllWhiteId();

        List<Map<String, Object>> resultData = new ArrayList<>(128);
        Set<Object> userPks = new HashSet<>();

        String sql = getSql();
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            List<DataRow> dataRows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
            convertToList(dataRows, whiteIdSet, resultData, userPks);
        } catch (Exception e) {
            logger.error("资源许可明细查询时发生了异常", e);
            throw D.e(e);
        } finally {
            DbUtil.close(cn);
        }

        // 显示创建人、创建日期、修改人、修改日期。
        Map<String, String> userNameMap = getUserNameMap(userPks);

        for (Map<String, Object> row : resultData) {
            DynamicObject entry = entries.addNew();
            // Values go through the case-tolerant lookup because the column label case in a row
            // map can differ from the lowercase names used in the SQL.
            entry.set("type", getValueFromMapIgnoreCase(row, "type"));
            entry.set("number", getValueFromMapIgnoreCase(row, "fnumber"));
            entry.set("name", getValueFromMapIgnoreCase(row, "fname"));
            entry.set("spk", getValueFromMapIgnoreCase(row, "fid"));
            entry.set("white_list", getValueFromMapIgnoreCase(row, "fwhite_list"));
            entry.set("license_state", getValueFromMapIgnoreCase(row, "fstate"));

            // User ids are matched as strings, because getUserNameMap keys its map by the id read
            // as a string. An id with no matching user leaves the name null.
            String creator = userNameMap.get(D.s(getValueFromMapIgnoreCase(row, "fcreatorid")));
            String modifier = userNameMap.get(D.s(getValueFromMapIgnoreCase(row, "fmodifierid")));
            entry.set("creator", creator);
            entry.set("createtime", getValueFromMapIgnoreCase(row, "fcreatetime"));
            entry.set("modifier", modifier);
            entry.set("modifytime", getValueFromMapIgnoreCase(row, "fmodifytime"));

        }

        Label label = this.getControl("total_nums");
        label.setText(String.format(ResManager.loadKDString("共%s条", "IscResourceLicenseFormPlugin_12", "isc-iscb-platform-formplugin"), entries.size()));

        // Colors are applied after all rows are added, because each style is tied to a row's
        // position in the collection.
        setFontColor(entries);
        this.getView().updateView(ENTRY_ENTITY);
    }


    /**
     * Tries the key as given, then in lowercase, then in uppercase, returning the first non-null
     * value. For example, the key fid finds a value stored under FID on the third try. It returns
     * null if none of the three forms matches.
     */
    private <T> T getValueFromMapIgnoreCase(Map<String, T> data, String key) {
        T value = data.get(key);
        if (value != null) {
            return value;
        }
        value = data.get(key.toLowerCase());
        if (value != null) {
            return value;
        }
        return data.get(key.toUpperCase());
    }

    /**
     * Builds one style per row for the license_state cell. The text is green when the state equals
     * the NORMAL name and red otherwise. A row with no white-list entry has a null state, so it is
     * shown in red.
     */
    private void setFontColor(DynamicObjectCollection entries) {
        List<CellStyle> styles = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = (DynamicObject) entries.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey("license_state");
            Object license_status = entry.get("license_state");
            if (IscWhiteListState.NORMAL.name().equals(license_status)) {
                cellStyle.setForeColor("rgb(5,183,127)");
            } else {
                cellStyle.setForeColor("rgb(255,0,0)");
            }
            styles.add(cellStyle);
        }

        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);
    }

    /**
     * Fetches id and name for the collected user ids in a single bos_user query. The map is keyed
     * by the id read as a string.
     */
    private Map<String, String> getUserNameMap(Set<Object> userPks) {
        //查询用户表，获取用户名称
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id, name", new QFilter[]{new QFilter("id", "in", userPks.toArray())});
        Map<String, String> userNameMap = new HashMap<>(16);
        for (DynamicObject u : users) {
            userNameMap.put(u.getString("id"), u.getString("name"));
        }
        return userNameMap;
    }

    /**
     * Turns each row into a map and records non-null fcreatorid and fmodifierid values in userPks
     * for the later name lookup. It adds two derived keys from the white-list map: fstate, the
     * stored state or null, and fwhite_list, true only when the row's fid is a key in that map.
     */
    private void convertToList(List<DataRow> dataRows, Map<Long, String> whiteIdSet, List<Map<String, Object>> resultData, Set<Object> userPks) {
        for (DataRow row : dataRows) {
            Map<String, Object> map = row.toMap();

            Object fcreatorid = map.get("fcreatorid");
            if (fcreatorid != null) {
                userPks.add(fcreatorid);
            }

            Object fmodifierid = map.get("fmodifierid");
            if (fmodifierid != null) {
                userPks.add(fmodifierid);
            }

            // fid is converted with D.l so it matches the Long keys built in getAllWhiteId.
            String state = whiteIdSet.get(D.l(map.get("fid")));
            map.put("fstate", state);
            map.put("fwhite_list", whiteIdSet.containsKey(D.l(map.get("fid"))));

            resultData.add(map);
        }
    }

    /**
     * Builds a map from white-list spk to its state. For the root node it reads every white-list
     * row. Otherwise it keeps rows whose ftype is one of the seven types of the tree's child
     * nodes. If two rows share an spk, the later one overwrites the earlier one.
     */
    private Map<Long, String> getAllWhiteId() {
        // 查询特定节点的信息的白名单信息
        Map<Long, String> whiteIdMap = new HashMap<>();

        String nodeId = getFocusNodeId();
        String sql;
        List<Object> values = new ArrayList<>();
        List<Integer> types = new ArrayList<>();

        if (ROOT_ID.equals(nodeId)) {
            sql = "select fspk, fstate from t_isc_white_list";
        } else {
            // The seven placeholders are bound from values below, each typed VARCHAR; values and
            // types must stay the same length and in the same order as the placeholders.
            sql = "select fspk, fstate from t_isc_white_list where ftype in (?,?,?,?,?,?,?)";
            values.add("isc_data_copy");
            values.add("isc_service_flow");
            values.add("isc_apic_script");
            values.add("isc_apic_for_external_api");
            values.add("isc_metadata_schema");
            values.add("isc_apic_webapi");
            values.add("iscx_resource");
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
        }

        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DataRow> whiteList = DbUtil.executeList(cn, sql, values, types);
            for (DataRow row : whiteList) {
                whiteIdMap.put(D.l(row.get("fspk")), D.s(row.get("fstate")));
            }
        } catch (Exception e) {
            throw D.e(e);
        } finally {
            DbUtil.close(cn);
        }
        return whiteIdMap;
    }

    /**
     * Returns the field names of a DataSet's row metadata in their declared order; the
     * LinkedHashSet keeps that order and drops repeated names.
     */
    public static Set<String> getDataSetField(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        Set<String> fieldSet = new LinkedHashSet<>(fields.length);
        for (Field field : fields) {
            String fieldName = field.getName();
            fieldSet.add(fieldName);
        }
        return fieldSet;
    }

    /**
     * For the root node, joins the data copy, service flow, script, external API, metadata schema
     * and iscx resource queries with union all. Any other known node uses its own query. An
     * unknown node id throws IscBizException.
     */
    private String getSql() {
        String nodeId = getFocusNodeId();
        StringBuilder sql = new StringBuilder();
        if (ROOT_ID.equals(nodeId)) {
            sql.append(getDataCopySQL());
            sql.append("\nunion all\n");
            sql.append(getServiceFlowSQL());
            sql.append("\nunion all\n");
            sql.append(getApicScriptSQL());
            sql.append("\nunion all\n");
            sql.append(getExternalApiSQL());
            sql.append("\nunion all\n");
            sql.append(getMetadataSchemaSQL());
            sql.append("\nunion all\n");
            sql.append(getIscxResMain());

        } else if ("isc_data_copy".equals(nodeId)) {
            sql.append(getDataCopySQL());
        } else if ("isc_service_flow".equals(nodeId)) {
            sql.append(getServiceFlowSQL());
        } else if ("isc_apic_script".equals(nodeId)) {
            sql.append(getApicScriptSQL());
        } else if ("isc_apic_for_external_api".equals(nodeId)) {
            sql.append(getExternalApiSQL());
        } else if ("isc_metadata_schema".equals(nodeId)) {
            sql.append(getMetadataSchemaSQL());
        } else if ("isc_apic_webapi".equals(nodeId)) {
            sql.append(getWebapiSQL());
        } else if ("iscx_resource".equals(nodeId)) {
            sql.append(getIscxResMain());
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("暂不支持资源类型：%s。", "IscResourceLicenseFormPlugin_13", "isc-iscb-platform-formplugin"), nodeId));
        }
        // The single ORDER BY is appended after all the segments, so it sorts the whole combined
        // result by modify time, newest first.
        sql.append("\nORDER BY fmodifytime DESC");

        return sql.toString();
    }

    /**
     * Every segment selects the same eight columns in the same order: a literal type, id, number,
     * name, creator, create time, modifier and modify time. Union all and the later row mapping
     * depend on this.
     */
    private String getDataCopySQL() {
        // Joins the main table to its localized table on fid and keeps the zh_CN row as the name.
        return "select 'isc_data_copy' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
            "      from t_iscb_data_copy a,\n" +
            "           t_iscb_data_copy_l b\n" +
            "      where a.fid = b.fid\n" +
            "            and flocaleid = 'zh_CN'";
    }
    private String getServiceFlowSQL() {
        return "select 'isc_service_flow' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
            "         from t_isc_service_flow a,\n" +
            "              t_isc_service_flow_l b\n" +
            "         where a.fid = b.fid\n" +
            "           and flocaleid = 'zh_CN'";
    }
    private String getApicScriptSQL() {
        return "select 'isc_apic_script' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
            "         from t_iscb_apic_script a,\n" +
            "              t_iscb_apic_script_l b\n" +
            "         where a.fid = b.fid\n" +
            "           and flocaleid = 'zh_CN'";
    }
    private String getExternalApiSQL() {
        return "select 'isc_apic_for_external_api' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
            "         from t_iscb_external_api a,\n" +
            "              t_iscb_external_api_l b\n" +
            "         where a.fid = b.fid\n" +
            "           and flocaleid = 'zh_CN'";
    }
    /**
     * Besides the zh_CN name, limits schemas to type SERVICE or QUERY, matching the count in
     * getTotalNums.
     */
    private String getMetadataSchemaSQL() {
        return "select 'isc_metadata_schema' as \"type\", a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
            "         from t_isc_dataschema a,\n" +
            "              t_isc_dataschema_l b\n" +
            "         where a.fid = b.fid\n" +
            "            and b.flocaleid = 'zh_CN'\n" +
            "            and (a.ftype='SERVICE' or a.ftype='QUERY')";
    }
    private String getWebapiSQL() {
        return "select 'isc_apic_webapi' as \"type\", a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
            "         from t_iscb_apic_webapi a,\n" +
            "              t_iscb_apic_webapi_l b\n" +
            "         where a.fid = b.fid\n" +
            "            and b.flocaleid = 'zh_CN'\n";
    }
    /**
     * Reads the name straight from the main table with no localized join. It fills the creator and
     * modifier positions with its fcreator and fmodifier columns.
     */
    private String getIscxResMain() {
        return "select 'iscx_resource' as \"type\", a.fid, a.fnumber, a.fname, a.fcreator, a.fcreatetime, a.fmodifier, a.fmodifytime\n" +
            "         from t_iscx_res_main a";
    }
}
