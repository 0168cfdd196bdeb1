/*
 * Drives the service-flow list page by reacting to toolbar operations before and after they run.
 * It opens editors, instance and history lists, diff views, topology, import and export, and
 * starts flows by hand or by event. Starting spans several calls: the start_flow branch of
 * afterDoOperation finds the released flow, then either starts it at once or opens a form whose
 * close callback, matched by action id, starts it with the returned values. The debugger path
 * reuses this by opening a debugger tab and invoking start_flow with a #DEBUG option that
 * startFlow reads back. Enable, disable, release and node debugging are handled in
 * beforeDoOperation, which may shrink the selection or cancel the operation.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.tools.ScriptDebuggerFormPlugin;
import kd.isc.iscb.formplugin.util.EventLogUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MetaTypeChecker;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 服务流程列表页面
 */
public class ServiceFlowListPlugin extends AbstractListPlugin implements Const {

    /**
     * When the autoOpenWizard custom parameter passes the D.x check, the guide_for_dc operation is
     * invoked; beforeDoOperation turns that into opening the creation guide with the focused tree
     * category.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (D.x(customParams.get("autoOpenWizard"))) {
            // 打开创建流程向导
            getView().invokeOperation("guide_for_dc");
        }
    }

    /**
     * Dispatches on the operation key only after the operation reports success. An exception from
     * any branch, such as the unreleased-flow error in startFlow or a non-numeric flow id, is
     * caught and shown as an error message. Failed operations, or those with no result, go to
     * exceptionTips, which reports only for release.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            try {
                String operateKey = args.getOperateKey();
                if ("service_flow_editor".equals(operateKey)) {
                    openFlowEditor(args);
                } else if ("start_flow".equals(operateKey)) {
                    startFlow(args);
                } else if ("export_flow".equals(operateKey)) {
                    // Exports only the rows the operation succeeded on, not the raw selection.
                    List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
                    ExportUtil.exportDts(this, pkIds, "isc_service_flow");
                } else if ("import_flow".equals(operateKey)) {
                    importFlow();
                } else if ("export_batch".equals(operateKey)) {
                    ExportUtil.exportZip(this, args, "isc_service_flow");
                } else if ("view_flow_inst".equals(operateKey)) {
                    openFlowInstList(args);
                } else if ("diff_comp".equals(operateKey)) {
                    openDiffComp(args);
                } else if ("view_flow_history".equals(operateKey)) {
                    openRelesedFlowList(args);
                } else if ("modify_flow_category".equals(operateKey)) {
                    // The category picker closes with action id modify_flow_category, which
                    // closedCallBack routes to classifyFlows.
                    FormOpener.showListForSelected(this, "isc_schema_category", ResManager.loadKDString("批量分类", "ServiceFlowListPlugin_0", "isc-iscb-platform-formplugin"), new Object[0],
                        Collections.<String, Object>emptyMap(), MODIFY_FLOW_CATEGORY);
                } else if ("new".equals(operateKey)) {
                    openAddNew();
                } else if ("view_evt_que".equals(operateKey)) {
                    EventLogUtil.showEventLogList(this, "S", FormOpener.getSelectedId(this, args));
                } else if ("show_notice".equals(operateKey)) {
                    Object id = FormOpener.getSelectedId(this, args);
                    if (id != null) {
                        FormOpener.showList(this, "isc_flow_notification", new QFilter("flow", "=", id));
                    }
                } else if ("topology".equals(operateKey)) {
                    showTopologyView(args);
                } else if ("view_flow_imp".equals(operateKey)) {
                    // The LIKE pattern matches res_type values that end with the type in
                    // parentheses. For example, a value such as "Flow(isc_service_flow)" matches,
                    // while one without the trailing parentheses does not.
                    QFilter filter = new QFilter("res_type", "like", "%(" + ISC_SERVICE_FLOW2 + ")");
                    FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter),
                            ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin"));
                }
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        } else {
            exceptionTips(getView(), args);
        }
    }

    /**
     * Joins the messages of every error or validation info of a release operation into one string,
     * with no separator, and shows it only when it is non-empty. Other operation keys and a null
     * result produce nothing. Being static, it takes the view as a parameter instead of using this
     * plugin's.
     */
    public static void exceptionTips(IFormView view, AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("release".equals(operateKey) && args.getOperationResult() != null) {
            List<IOperateInfo> infos = args.getOperationResult().getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo info : infos) {
                sb.append(info.getMessage());
            }
            String err = sb.toString();
            if (!StringUtil.isEmpty(err)) {
                FormOpener.showErrorMessage(view, new IscBizException(err));
            }
        }
    }

    /**
     * 打开拓补试图
     *
     * @param args 操作事件信息
     */
    private void showTopologyView(AfterDoOperationEventArgs args) {
        // Only a positive id opens the view; otherwise the method does nothing. The title key is
        // built as "isc_service_flow,<id>", e.g. "isc_service_flow,42" for id 42.
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("type", "isc_service_flow");
            params.put("id", id);
            FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName("isc_service_flow," + id), params, "");
        }
    }

    /**
     * The new bill tab is pre-filled with classification_id taken from the node focused in the
     * category tree.
     */
    private void openAddNew() {
        Map<String, Object> params = getCategory();
        FormOpener.showTabBill(this, "isc_service_flow", ResManager.loadKDString("服务流程", "ServiceFlowListPlugin_1", "isc-iscb-platform-formplugin"), params, null);
    }

    /**
     * 获取创建服务流程时的分类ID
     */
    private Map<String, Object> getCategory() {
        TreeView treeviewap = getView().getControl("treeviewap");
        Map<String, Object> params = new HashMap<>(1);
        // Without the tree control, new flows go to category 0.
        if (treeviewap == null) {
            params.put("classification_id", 0);
            return params;
        }
        Map<String, Object> focusNode = treeviewap.getTreeState().getFocusNode();
        // No focused node is treated like the root node, and both map to category 0. Any other
        // node id goes through D.l, so a focused node whose id yields 15 gives classification_id
        // 15.
        Object id = focusNode == null ? "root" : focusNode.get("id");
        long nodeId = id.equals("root") ? 0 : D.l(id);
        params.put("classification_id", nodeId);
        return params;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only clicks on the number column are taken over. The default hyperlink handling is
        // cancelled and the flow editor opens for the current row instead.
        if ("number".equalsIgnoreCase(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            Object id = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
            innerOpenFlowEditor(id);
        }
    }

    /**
     * Lists released versions of the selected flow by filtering isc_service_flow_r on its flow
     * field; with no selection nothing opens.
     */
    private void openRelesedFlowList(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        if (id != null) {
            QFilter filter = new QFilter("flow", "=", id);
            FormOpener.showList(this, "isc_service_flow_r", filter);
        }
    }

    private void openFlowInstList(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        if (id != null) {
            //根据id判断init_mode是否是sub_flow，子流程不能单独启动，无法查看流程实例
            DynamicObject object = QueryServiceHelper.queryOne("isc_service_flow", "init_mode", new QFilter[]{new QFilter("id", "=", id)});
            // Sub-flows stop here with a tip. Other flows list instances whose two-level flow.flow
            // path equals the selected id.
            if (object != null && "SUB_FLOW".equals(object.getString("init_mode"))) {
                getView().showTipNotification(ResManager.loadKDString("子流程不能单独启动，无法查看流程实例。", "ServiceFlowListPlugin_2", "isc-iscb-platform-formplugin"));
                return;
            }

            QFilter filter = new QFilter("flow.flow", "=", id);
            FormOpener.showList(this, "isc_sf_proc_inst", filter);
        }
    }

    /**
     * Compares the selected flow with its latest released version. A flow whose released id is 0
     * gets a message instead of a diff.
     */
    private void openDiffComp(AfterDoOperationEventArgs args) {
        long flowId = D.l(FormOpener.getSelectedId(this, args));
        if (flowId != 0) {
            long id = ServiceFlowParser.findReleasedFlowId(flowId);
            if (id == 0) {
                getView().showMessage(ResManager.loadKDString("服务流程未发布，不能查看与已发布流程的差异。", "ServiceFlowListPlugin_3", "isc-iscb-platform-formplugin"));
                return;
            }

            DynamicObject obj = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
            // Builds an unsaved, release-shaped record from the current flow with the same define
            // generation used for releasing. It is then marked as version -1 with no id or
            // createtime, and takes creator, modifier and modifytime from the flow.
            Map<String, Object> define = ServiceFlowReleaser.generateFlowDefine(obj);
            DynamicObject current = ServiceFlowReleaser.createReleaseFlow(obj, define);
            current.set("version", "-1");
            current.set("creator", obj.get("creator"));
            current.set("modifier", obj.get("modifier"));
            current.set("createtime", null);
            current.set("id", null);
            current.set("modifytime", obj.get("modifytime"));

            DynamicObject last = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow_r");

            //显示差异
            ServiceFlowReleasedListPlugin.showDiff(this, last, current);
        }
    }

    /**
     * Works on the released definition rather than the flow record itself. A released id of 0 or
     * less throws, and afterDoOperation shows that as an error. The #DEBUG option value, empty by
     * default and set by startFlowDebugger, is passed to whichever start path is chosen. An event
     * starter leads to executeEvent; every other starter goes to executeManual.
     */
    private void startFlow(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        if (id != null) {
            long releasedFlowId = ServiceFlowParser.findReleasedFlowId(D.l(id));
            if (releasedFlowId <= 0) {
                throw new IllegalArgumentException(ResManager.loadKDString("所选流程未发布。", "ServiceFlowListPlugin_4", "isc-iscb-platform-formplugin"));
            }
            OperateOption option = ((Donothing) args.getSource()).getOption();
            String debug = option.getVariableValue("#DEBUG", "");
            Flow flow = ServiceFlowParser.getFlow(releasedFlowId);
            FlowStarter starter = ServiceFlowParser.getStarter(flow);
            if (starter instanceof EventStarterParser.EventStarter) {
                executeEvent(id, (EventStarterParser.EventStarter) starter, debug);
            } else {
                executeManual(flow, debug);
            }
        }
    }

    /**
     * Passes the starter's metadata primary key, its node info, the selected flow id and the debug
     * flag to the event parameter form. MetaTypeChecker runs first, so a failing check stops
     * before the form opens. The form's close action execute_event shows a notice only when the
     * returned status is success.
     */
    private void executeEvent(Object flowId, EventStarterParser.EventStarter starter, String debug) { // 执行事件触发补偿
        DynamicObject meta = starter.getMeta();
        Map<String, Object> nodeInfo = starter.getNodeInfo();
        MetaTypeChecker.checkMetaType(meta);
        Map<String, Object> params = new HashMap<>();
        params.put("meta", meta.getPkValue());
        params.put("node", nodeInfo);
        params.put("flow_id", flowId);
        params.put("#DEBUG", debug);
        FormOpener.showForm(this, "isc_sf_event_param", ResManager.loadKDString("事件触发补偿", "ServiceFlowListPlugin_5", "isc-iscb-platform-formplugin"), params, "execute_event");
    }

    /**
     * Flows with input variables need values first, so a parameter form is opened. Flows without
     * them start at once with no arguments inside TraceStack.trace as a front caller, followed by
     * a success notification. Long.parseLong throws NumberFormatException for a non-numeric flow
     * id.
     */
    private void executeManual(Flow flow, String debug) { // 执行手动触发补偿
        List<? extends Variable> variables = flow.getInputVariables();
        if (!variables.isEmpty()) {
            setManualParams(flow, variables, debug);
        } else {
            long flowId = Long.parseLong(flow.getId());
            TraceStack.trace(Caller.Front, new TraceTask() {

                @Override
                public void run() {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("#DEBUG", debug);
                    ServiceFlowEngine.createAndStart(flowId, new Object[0], new HashMap<>(), properties);
                }
            });
            getView().showSuccessNotification(ResManager.loadKDString("流程已触发。", "ServiceFlowListPlugin_6", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Each input variable becomes one row map with name, init_value, var_desc from its title, and
     * type fields when defined; e.g. two variables give a params list of two maps. The form closes
     * with action get_params, which parseAndStartFlow handles.
     */
    private void setManualParams(Flow flow, List<? extends Variable> variables, String debug) { //设置手动触发参数
        Map<String, Object> params = new HashMap<>();
        long flowId = Long.parseLong(flow.getId());
        params.put("flow_id", flowId);
        params.put("#DEBUG", debug);
        List<Map<String, Object>> list = new ArrayList<>(variables.size());
        for (Variable var : variables) {
            Map<String, Object> m = new HashMap<>();
            m.put("name", var.getName());
            setVarType(m, var);
            m.put("init_value", var.getInitValue());
            m.put("var_desc", var.getTitle());
            list.add(m);
        }
        params.put("params", list);
        FormOpener.showForm(this, "isc_sf_manual_params", ResManager.loadKDString("设置参数值", "ServiceFlowListPlugin_7", "isc-iscb-platform-formplugin"), params, "get_params");
    }

    @SuppressWarnings("unchecked")
    private void setVarType(Map<String, Object> m, Variable var) {
        // Only a Map-valued define attribute adds type fields. Its category is lowercased and
        // stored under both class_type and category, while type and is_array are copied as they
        // are. A variable without such a define keeps only name, init_value and var_desc.
        Object define = var.getAttribute("define");
        if (define instanceof Map) {
            String category = D.s(((Map<String, Object>) define).get("category")).toLowerCase();
            m.put("class_type", category);
            m.put("type", D.s(((Map<String, Object>) define).get("type")));
            m.put("category", category);
            m.put("is_array", ((Map<String, Object>) define).get("is_array"));
        }
    }

    private void importFlow() {
        // closedCallBack refreshes the list when a child form closes with action importschema.
        FormOpener.openImportForm(this, this.getView(), "isc_service_flow");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        if ("get_params".equals(action)) {
            parseAndStartFlow(data);
        } else if (MODIFY_FLOW_CATEGORY.equals(action)) {
            classifyFlows(data);
        } else if ("importschema".equals(action)) {
            getView().invokeOperation(REFRESH);
        } else if ("execute_event".equals(action)) {
            if (data instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) data;
                if (StringUtil.equals("success", D.s(map.get("status")))) {
                    getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行。", "ServiceFlowListPlugin_9", "isc-iscb-platform-formplugin"));
                }
            }
        } else if(StringUtils.equals(evt.getActionId(),"iscExportTaskCloseCallBack")){
        	ExportUtil.iscExportTaskCallBack(this,evt.getReturnData());
        }
    }

    @SuppressWarnings("unchecked")
    private void parseAndStartFlow(Object returnData) {
        if (returnData instanceof Map) {
            Map map = (Map) returnData;
            long flowId = D.l(map.get("flow_id"));
            final List<Object> values = (List<Object>) map.get("values");
            if (values == null || values.isEmpty()) {
                return;
            }
            try {
                TraceStack.trace(Caller.Front, new TraceTask() {
                    @Override
                    public void run() {
                        Map<String, Object> properties = new HashMap<>();
                        properties.put("#DEBUG", map.get("#DEBUG"));
                        ServiceFlowEngine.createAndStart(flowId, values.toArray(), new HashMap<>(), properties);
                    }
                });
                getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行。", "ServiceFlowListPlugin_9", "isc-iscb-platform-formplugin"));
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    private void classifyFlows(Object result) {
        // Only the first returned row's key is used as the new category for every selected flow.
        // An empty return does nothing.
        if (result instanceof ListSelectedRowCollection) {
            try {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) result;
                if (!listSelectedRowCollection.isEmpty()) {
                    modifyFlowCategory(listSelectedRowCollection.get(0).getPrimaryKeyValue());
                    // 修改服务流程分类成功
                    getView().showSuccessNotification(ResManager.loadKDString("批量修改服务流程分类成功。", "ServiceFlowListPlugin_10", "isc-iscb-platform-formplugin"), Integer.valueOf(2500));
                    getView().invokeOperation(REFRESH);
                }
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    /**
     * REFRESH is the list's refresh operation key, invoked after import and after
     * reclassification.
     */
    private static final String REFRESH = "refresh";
    private static final String ISC_SERVICE_FLOW2 = "isc_service_flow";
    private static final String MODIFY_FLOW_CATEGORY = "modify_flow_category";

    /**
     * 参数:分类ID
     * 修改服务流程的分类信息
     */
    private void modifyFlowCategory(Object categoryPk) {
        // Each selected flow is reloaded. A deleted flow, or one whose entity lacks a
        // classification property, gets a message and is skipped while the loop continues.
        ListSelectedRowCollection selectedFlowRows = getSelectedRows();
        for (ListSelectedRow selectedRow : selectedFlowRows) {
            Object flowPk = selectedRow.getPrimaryKeyValue();
            DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowPk, "isc_service_flow");
            if (null == flow || null == flow.getDataEntityType().getProperties().get("classification")) {
                getView().showMessage(ResManager.loadKDString("请检查服务流程是否被删除，并修改服务流程添加分类。若无法修改，请更新元数据。", "ServiceFlowListPlugin_11", "isc-iscb-platform-formplugin"));
                continue;
            }
            // 检查当前分类与将要修改的分类是否一致，若一致，取消本次修改
            if (!flow.get("classification_id").equals(categoryPk)) {
                flow.set("classification", categoryPk);
                // The current user and the local clock are stamped before saving through
                // Util.save.
                flow.set("modifier", RequestContext.get().getUserId());
                flow.set("modifytime", Timestamp.valueOf(LocalDateTime.now()));
                kd.isc.iscb.platform.core.connector.eas.Util.save(flow);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            if (!(args.getSource() instanceof AbstractOperate)) {
                return;
            }
            AbstractOperate operate = ((AbstractOperate) args.getSource());
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection collection = args.getListSelectedData();
            if ("release".equals(operateKey) && collection.size() > 0) {
                // Releasing a selection forces a batch size of 1 through the batchop_batchsize
                // option.
                operate.getOption().setVariableValue("batchop_batchsize", "1");
                return;
            }
            // Exports of more than 100 rows skip every later check in this method.
            if ((operateKey.equals("export_flow") || operateKey.equals("export_batch"))
                    && collection.size() > 100) {
                return;
            }
            // Enable is applied here row by row. Failing rows are removed from the selection, so
            // the operation then runs only on the others, and it is cancelled when none remain.
            // For example, three flows with one failure leave two rows and one line of error text.
            if (operateKey.equals("enable")) {
                Function<Long, Boolean> enableDefine = ServiceFlowReleaser::enableDefine;
                String tip = changeState(collection, enableDefine);
                if (tip.length() > 0)
                    FormOpener.showErrorMessage(getView(), ResManager.loadKDString("以下服务流程启用失败。", "ServiceFlowListPlugin_13", "isc-iscb-platform-formplugin"), tip);
                if (collection.isEmpty())
                    args.setCancel(true);
                return;
            }
            // Disable follows the same shrink-or-cancel rule as enable, with its own message.
            if (operateKey.equals("disable")) {
                Function<Long, Boolean> disableDefine = ServiceFlowReleaser::disableDefine;
                String tip = changeState(collection, disableDefine);
                if (tip.length() > 0)
                    FormOpener.showErrorMessage(getView(), ResManager.loadKDString("以下服务流程禁用失败。", "ServiceFlowListPlugin_14", "isc-iscb-platform-formplugin"), tip);
                if (collection.isEmpty())
                    args.setCancel(true);
                return;
            }
            if (!operateKey.equals("guide_for_dc")) {
                // Viewing needs a single row; more than one cancels the operation with a message.
                if ("view".equals(operateKey) && collection.size() > 1) {
                    args.setCancel(true);
                    //请选择一行。
                    getView().showMessage(ResManager.loadKDString("请选择一行。", "ServiceFlowListPlugin_15", "isc-iscb-platform-formplugin"));
                    return;
                }
            } else {
                // guide_for_dc is handled here in full: the guide form opens with the focused
                // category unless the operation is already cancelled.
                Map<String, Object> params = getCategory();
                if (!args.isCancel()) {
                    FormOpener.showForm(this, "isc_sf_guide_by_dc", null, params, null);
                }
                return;
            }
            if ("node_debug".equals(operateKey)) {
                executeNodeDebug(args, collection);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
            args.setCancel(true);
        }
    }

    private void executeNodeDebug(BeforeDoOperationEventArgs args, ListSelectedRowCollection collection) {
        // Needs exactly one selected flow; otherwise a tip is shown and the operation is
        // cancelled. With the open_flow_editorv2 flag set, the v2 editor opens in node-debug mode.
        // Otherwise the debugger starts in NODE_LINE mode, which invokes start_flow on the
        // selected row again.
        if (collection.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条服务流程。", "ServiceFlowListPlugin_37", "isc-iscb-platform-formplugin"));
            args.setCancel(Boolean.TRUE);
            return;
        }
        Object id = collection.get(0).getPrimaryKeyValue();
        boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_flow_editorv2");
        if (id != null) {
            if(isOpenNewSceneEditor){
                // 打开流程编辑器页面
                openNodeDebug(id);
            }else{
                startFlowDebugger(LineCollector.NODE_LINE);
            }
        }
    }

    private void openNodeDebug(Object id) {
        // Uses the same parameters as innerOpenFlowEditor plus from_node_debug, and opens only the
        // v2 editor.
        HashMap<String, Object> params = new HashMap<>();
        params.put("flow", id);
        params.put("ENTITY", "isc_service_flow");
        params.put("editable", Boolean.TRUE);
        //节点调试按钮标识
        params.put("from_node_debug", Boolean.TRUE);
        FormOpener.showTabForm(this, "isc_service_flow_editorv2", ResManager.loadKDString("流程图", "ServiceFlowListPlugin_16", "isc-iscb-platform-formplugin"), params, null);
    }

    /**
     * Applies the state function to each row key and ignores its Boolean result. A row whose call
     * throws is reloaded for its name and number, reported as "name(number = ...):message" on its
     * own CRLF-ended line, and removed from the collection through the iterator. Callers rely on
     * that removal to shrink or cancel the operation.
     */
    private String changeState(ListSelectedRowCollection collection, Function<Long, Boolean> changeState) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<ListSelectedRow> it = collection.iterator(); it.hasNext(); ) {
            ListSelectedRow row = it.next();
            try {
                changeState.apply(D.l(row.getPrimaryKeyValue()));
            } catch (Exception e) {
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "isc_service_flow", "id,name,number");
                sb.append(flow.get("name")).append("(number = ").append(flow.get("number")).append("):").append(e.getMessage()).append("\r\n");
                it.remove();
            }
        }
        return sb.toString();
    }

    private void openFlowEditor(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        innerOpenFlowEditor(id);
    }

    private void innerOpenFlowEditor(Object id) {
        // Shared by the editor operation and the number hyperlink, and a null id opens nothing.
        // The open_flow_editorv2 flag chooses the v2 editor form over the older one; both get the
        // same parameters and title.
        if (id != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("flow", id);
            params.put("ENTITY", "isc_service_flow");
            params.put("editable", Boolean.TRUE);

            boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_flow_editorv2");
            if(isOpenNewSceneEditor){
                FormOpener.showTabForm(this, "isc_service_flow_editorv2", ResManager.loadKDString("流程图", "ServiceFlowListPlugin_16", "isc-iscb-platform-formplugin"), params, null);
            }else{
                FormOpener.showTabForm(this, "isc_service_flow_editor", ResManager.loadKDString("流程图", "ServiceFlowListPlugin_16", "isc-iscb-platform-formplugin"), params, null);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks from the debug_flow control, which then reach itemClick.
        super.addItemClickListeners("debug_flow");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("node_debug".equals(evt.getItemKey())) {
        } else if ("command_debug".equals(evt.getItemKey())) {
            // command_debug starts the debugger in COMMAND_LINE mode.
            startFlowDebugger(LineCollector.COMMAND_LINE);
        }
    }

    private void startFlowDebugger(LineCollector mode) {
        // Does nothing unless ScriptDebuggerFormPlugin.enableDebug allows it, and the
        // open_scene_editorv2 flag picks which debugger form opens. The debugger tab opens first,
        // then start_flow is invoked with #DEBUG set to the mode name, e.g. NODE_LINE. startFlow
        // reads that value back from the option and adds it to the flow's start properties.
        if (ScriptDebuggerFormPlugin.enableDebug(this)) {

            boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_scene_editorv2");
            String pageDataSourceId = isOpenNewSceneEditor ? "isc_script_debugger_v2" : "isc_script_debugger";

            FormOpener.showAppIdTabForm(this, pageDataSourceId, ResManager.loadKDString("流程调试", "ServiceFlowListPlugin_17", "isc-iscb-platform-formplugin"), new HashMap<String, Object>());
            OperateOption option = new OperateOptionPrivate();
            option.setVariableValue("#DEBUG", mode.name());
            getView().invokeOperation("start_flow", option);
        }
    }
}
