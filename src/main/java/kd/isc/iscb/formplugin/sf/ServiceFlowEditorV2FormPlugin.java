/*
 * Backs a service-flow diagram editor that also serves as a runtime monitor: when the form is
 * opened with an ENTITY custom parameter it edits a flow definition, and otherwise it displays a
 * process instance. The diagram definition lives in a page-scoped cache managed through Util.
 * Custom events from the "editor" custom control mutate that cached definition, and
 * returnDataToCustomControl sends cmd/uuid/info messages back to the control. Page-cache keys hold
 * the shared state: is_changed tracks unsaved edits, and flow_start_save_process ("def", "save",
 * custom_close, "end") sequences a save or quit that must first wait for an inner property or
 * node/link config page to auto-save and report back. Toolbar operations pass through
 * beforeDoOperation and afterDoOperation, which log them and dispatch to actions such as enable,
 * disable, release, retry, terminate, jump and ignore.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.trace.TraceUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.platform.core.content.searcher.ServiceFlowSearcher;
import kd.isc.iscb.platform.core.permission.ResourceControl;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Implements SearchEnterListener so that search() receives the text entered in the searchap
 * control, which registerListener attaches.
 */
public class ServiceFlowEditorV2FormPlugin extends AbstractFormPlugin implements Const, SearchEnterListener {

    private static final String ENABLE = "enable";

    private static final String FLOW_INST_DETAIL = "flow_inst_detail";

    private static final String DEFINE_JSON_TAG2 = "define_json_tag";

    /**
     * Command names put in the cmd field of messages sent to the editor control; update_cell and
     * update_block_node carry merged element data back after an inner editor closes, while
     * close_editor and close_block report that a panel was dismissed without data.
     */
    private static final String CMD_UPDATE_CELL = "update_cell";
    private static final String CMD_UPDATE_BLOCK_NODE = "update_block_node";
    private static final String CMD_VIEW_FLOW_PROPERTY = "view_flow_property";
    private static final String CMD_EXPORT_FULL_PNG = "export_full_png";
    private static final String CMD_EXPORT_PNG = "export_png";
    private static final String CMD_CLOSE_EDITOR = "close_editor";
    private static final String CMD_CLOSE_BLOCK = "close_block";
    /**
     * Used three ways: as the quit operation key, as the confirm-dialog callback id, and as the
     * flow_start_save_process value that marks a quit waiting for an inner page to auto-save.
     */
    private static final String OPT_CUSTOM_CLOSE = "custom_close";
    /**
     * Page-cache key for the unsaved-changes flag: "N" after binding, "Y" after any diagram or
     * element edit, and "saved" after a save that actually persisted; checkFlowDataChanged reads
     * this flag before doing any comparison.
     */
    private static final String IS_CHANGED = "is_changed";

    private static final Log LOG = LogFactory.getLog(ServiceFlowEditorV2FormPlugin.class);


    /**
     * Only these operation keys are written to the operation log after they run; view-only actions
     * such as refresh, show_log or the PNG exports are not logged.
     */
    private static final Set<String> OPERATE_KEYS = new HashSet<>(Arrays.asList(new String[]{
            "save", "retry", "terminate", "enable", "disable", "release", "jump",
            "edit_var", "ignore", "creator_retry"
    }));


    /**
     * Key of the search box; beforeBindData shows it only in edit mode, and registerListener
     * attaches this plugin as its enter listener.
     */
    private static final String SEARCH = "searchap";

    /**
     * Prepares the editor before data binding: it resolves the definition, pushes it to the
     * control, and caches it for later events. If caching fails, the page cannot work, so it shows
     * a distributed-cache error and closes. Otherwise it sets toolbar visibility. In edit mode the
     * editing buttons are shown and the instance-detail button is hidden. In monitor mode without
     * an instance every instance action is hidden; with an instance, view_flow_r appears only when
     * released_id is positive and the trace button only when tracing is enabled.
     */
    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);

        Map define = loadDefine();

        // The $tag parameter must be copied into the definition before setEditorData so that it
        // reaches the control together with the diagram.
        setFocusNodeInfo(define);

        boolean editable = isEditable();
        Util.setEditorData(this, define, editable);

        // "def" is the idle save state; flowQuitEffect only starts an inner auto-save while the
        // state is "def", so it must be set before any operation can run.
        getPageCache().put("flow_start_save_process", "def");

        // The boolean result of caching decides whether the editor is usable at all, since every
        // later event reads and writes the definition through this cache.
        if (Util.saveDefineToCache(this, define)) {
            getView().setVisible(editable, "btn_save", "showhelptips", "set_flow", "disable", ENABLE, "release", "searchap");
            getView().setVisible(!editable, FLOW_INST_DETAIL);

            if (CommonUtil.isEmpty(getProcInstId())) {
                getView().setVisible(Boolean.FALSE, "retry",
                        "show_log", "terminate", "refresh", "show_var", FLOW_INST_DETAIL,
                        "btn_view_trace", "view_flow_r");
            } else {
                long released_id = getReleasedId();
                getView().setVisible(released_id > 0, "view_flow_r");
                getView().setVisible(TraceStack.isTraceEnabled(), "btn_view_trace");
            }

        } else {
            getView().showMessage(ResManager.loadKDString("由于分布式缓存异常，流程图功能暂时不能使用，请稍后再试。", "ServiceFlowEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
            getView().close();
        }

        // Resets the change flag so that a fresh page starts from comparison rather than from a
        // "Y" or "saved" left by an earlier page sharing the cache.
        setFlowIsChanged("N");
    }

    /**
     * Reads released_id from the custom parameters; openSubProcessDiagram writes this parameter
     * before reopening the form, and beforeBindData shows view_flow_r only when the result is
     * positive.
     */
    public long getReleasedId() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.l(params.get("released_id"));
    }

    /**
     * Stores the $tag custom parameter under the "$tag" key of the definition map; the value is
     * put even when the parameter is absent, so the key may hold null.
     */
    private void setFocusNodeInfo(Map define) {
        String tag = (String) getView().getFormShowParameter().getCustomParam("$tag");
        define.put("$tag", tag);
    }

    /**
     * Drops the cached definition when the page closes, so the cache entry does not outlive the
     * editor page.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Util.removeDefineFromCache(this);
    }

    /**
     * Edit mode depends only on whether the ENTITY key is present, not on its value. Monitor pages
     * opened by refreshImage and openSubProcessDiagram reuse parameters that lack this key.
     */
    private boolean isEditable() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        return params.containsKey("ENTITY");
    }

    /**
     * Resolves the diagram in priority order. First comes a "diagram" custom parameter, which
     * monitor opens supply with the released diagram. Next comes the stored define_json_tag of the
     * flow record, and last the default diagram of the flow's init_mode. checkFlowDataChanged also
     * calls this to get its baseline to compare with the cache.
     */
    private Map loadDefine() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Map diagram = (Map) params.get("diagram");
        if (diagram != null)
            return diagram;

        DynamicObject flow = loadFlow();
        String define = D.s(flow.getString(DEFINE_JSON_TAG2));
        // When the stored definition comes back null, the default diagram for the init_mode enum
        // constant is used instead; an init_mode that names no constant makes valueOf throw
        // IllegalArgumentException.
        if (define == null)
            define = FlowStarter.Type.valueOf(flow.getString("init_mode")).defaultDiagram();

        return (Map) Json.toObject(define);
    }

    /**
     * Loads the flow record afresh on each call, using the flow id and the entity name from
     * ENTITY, so callers such as checkEnable and saveFlow see the current database state rather
     * than a copy held by the page.
     */
    private DynamicObject loadFlow() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object id = params.get("flow");
        String entity = (String) params.get("ENTITY");
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * A "save" can be cancelled by checkEnable when the flow is still enabled. In edit mode a
     * custom_close goes through flowQuitEffect, which may cancel it either to wait for an inner
     * auto-save or to ask before discarding changes.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            checkEnable(evt);
        } else if (OPT_CUSTOM_CLOSE.equals(operationKey)) {
            if (isEditable())
                flowQuitEffect(evt);
        }
    }

    /**
     * Decides whether the edit session holds unsaved work, with checks in a fixed order. "saved"
     * returns false at once and "Y" returns true at once. Otherwise it compares "count", then
     * scans the nodes and links for auto_save_validate.isChanged flags left by inner pages, and
     * finally checks the flow property params. Any hit also sets the flag to "Y", so the next call
     * returns at the second check. Monitor mode always returns false.
     */
    private boolean checkFlowDataChanged() {
        if (isEditable()) {

            //已经保存了就直接放过去
            if ("saved".equals(this.getPageCache().get(IS_CHANGED)))
                return false;

            if ("Y".equals(this.getPageCache().get(IS_CHANGED)))
                return true;

            Map<String, Object> defaultDefineMap = this.loadDefine();

            Map<String, Object> currentDefineMap = (Map) Json.toObject(Util.getDefineStringFromCache(this));

            // addNode and addLink overwrite count with the id of the newly added element, so a
            // mismatch with the stored definition means an element was added. For example, a load
            // with count "n5" followed by adding "n6" gives "n6" and true. Removals do not touch
            // count; they are caught by the "Y" flag that updateDefine sets.
            if (!currentDefineMap.get("count").equals(defaultDefineMap.get("count")))
                return true;

            LinkedHashMap<String, LinkedHashMap> nodes = (LinkedHashMap) currentDefineMap.get("nodes");
            for (Map.Entry<String, LinkedHashMap> node : nodes.entrySet()) {
                Map<String, LinkedHashMap> nodeData = node.getValue();
                Map<String, Object> saveValidate = nodeData.get("auto_save_validate");
                boolean isChanged = (null != saveValidate) && D.x(saveValidate.get("isChanged"));
                if (isChanged) {
                    this.setFlowIsChanged("Y");
                    return true;
                }
            }

            LinkedHashMap<String, LinkedHashMap> links = (LinkedHashMap) currentDefineMap.get("links");
            for (Map.Entry<String, LinkedHashMap> link : links.entrySet()) {
                Map<String, LinkedHashMap> linkData = link.getValue();
                Map<String, Object> saveValidate = linkData.get("auto_save_validate");
                boolean isChanged = (null != saveValidate) && D.x(saveValidate.get("isChanged"));
                if (isChanged) {
                    this.setFlowIsChanged("Y");
                    return true;
                }
            }

            //流程图属性
            Map<String, Object> propParams = (Map<String, Object>) Json.toObject(this.getPageCache().get("flow_open_prop_params"));
            if (null != propParams) {
                Map<String, Object> propValidate = (Map<String, Object>) propParams.get("validate");
                if (D.x(propValidate.get("isChanged"))) {
                    this.setFlowIsChanged("Y");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Strips every auto_save_validate entry from the map in place, at any depth of nested maps, so
     * that editor bookkeeping is not persisted by saveFlow. Removal goes through the iterator to
     * avoid ConcurrentModificationException. Maps inside lists are not visited, and a null input
     * returns null.
     */
    private Map<String, Object> removeValidateValueInMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();

            if ("auto_save_validate".equals(key)) {
                iterator.remove();
            } else if (value instanceof Map) {
                removeValidateValueInMap((Map<String, Object>) value);
            }
        }
        return map;
    }


    /**
     * An enabled flow cannot be saved, so the operation is cancelled and the user is asked whether
     * to disable it; a Yes reply arrives in confirmCallBack under the id disable_proc.
     */
    private void checkEnable(BeforeDoOperationEventArgs evt) {
        DynamicObject flow = loadFlow();
        if (D.x(flow.get(ENABLE))) {
            evt.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_proc", this);
            this.getView().showConfirm(ResManager.loadKDString("服务流程禁用后才能保存，是否禁用并保存？", "ServiceFlowEditorFormPlugin_23", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * After a Yes to disable_proc, the "disable" action is logged and the flow is disabled before
     * "save" is invoked again. Because the stored enable flag is now "0", checkEnable lets the
     * second save through. A Yes to custom_close closes the view directly. A No, or any other
     * callback id, does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        try {
            if (MessageBoxResult.Yes == evt.getResult() && "disable_proc".equals(evt.getCallBackId())) {
                Object flowId = getView().getFormShowParameter().getCustomParam("flow");
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
                recodingLogs("disable");
                this.disableFlow(flow);
                this.getView().invokeOperation("save");
            } else if (MessageBoxResult.Yes == evt.getResult() && OPT_CUSTOM_CLOSE.equals(evt.getCallBackId())) {
                this.getView().close();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * The releaser is called before the flag is written, so if the engine-side enable throws, the
     * stored enable value stays unchanged.
     */
    private void enableFlow(DynamicObject flow) {
        ServiceFlowReleaser.enableDefine(flow.getLong("id"));
        flow.set(ENABLE, "1");
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /**
     * Mirrors enableFlow: the engine-side disable runs first, and only after it succeeds is the
     * flag set to "0" and saved.
     */
    private void disableFlow(DynamicObject flow) {
        ServiceFlowReleaser.disableDefine(flow.getLong("id"));
        flow.set(ENABLE, "0");
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /**
     * Each operation is logged first if its key is listed in OPERATE_KEYS, then dispatched by its
     * key; an exception from any handler is shown to the user as an error message instead of
     * propagating. The auto_save and auto_save_prop keys are the callbacks that complete an
     * inner-page auto-save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            String operateKey = args.getOperateKey();

            // Logging happens before the handler below runs; recodingLogs catches its own
            // exceptions, so a logging failure never blocks the action.
            if (OPERATE_KEYS.contains(operateKey))
                recodingLogs(operateKey);

            if ("save".equalsIgnoreCase(operateKey)) {
                this.flowSaveEffect();
            } else if (OPT_CUSTOM_CLOSE.equals(operateKey)) {
                this.getView().close();
            } else if ("set_flow".equals(operateKey)) {
                editFlow();
            } else if (FLOW_INST_DETAIL.equals(operateKey)) {
                showInstDetail();
            } else if ("show_log".equals(operateKey)) {
                showLog();
            } else if ("retry".equals(operateKey)) {
                retry(false);
            } else if ("terminate".equals(operateKey)) {
                terminate();
            } else if ("refresh".equals(operateKey)) {
                refreshImage();
            } else if (ENABLE.equals(operateKey)) {
                enable();
            } else if ("disable".equals(operateKey)) {
                disable();
            } else if ("showhelptips".equals(operateKey)) {
                showTips();
            } else if ("show_var".equals(operateKey)) {
                showVariables();
            } else if ("view_trace".equals(operateKey)) {
                showTrace();
            } else if ("export_png".equals(operateKey)) {
                exportPng();
            } else if ("export_fullpng".equals(operateKey)) {
                exportFullPng();
            } else if ("release".equals(operateKey)) {
                releaseFlow();
            } else if ("jump".equals(operateKey)) {
                jump();
            } else if ("edit_var".equals(operateKey)) {
                editVar();
            } else if ("ignore".equals(operateKey)) {
                ignoreCurrentAct();
            } else if ("creator_retry".equals(operateKey)) {
                retry(true);
            } else if ("view_flow_r".equals(operateKey)) {
                showReleasedFlow();
            } else if ("auto_save".equals(operateKey)) {
                flowSwitchNodeOrLinkConfigAutoSaveParams();
            } else if ("auto_save_prop".equals(operateKey)) {
                this.flowPropertyAutoSaveParams();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * In edit mode, if an inner page is open on the active tab, the save waits: the state becomes
     * "save" and that page is told to auto-save. Later, flowSwitchNodeOrLinkConfigAutoSaveParams
     * or flowPropertyAutoSaveParams sends the save command to the control. Without an inner page,
     * the save command goes to the editor at once. Any tab other than tab_property is treated as
     * the node tab here, unlike flowQuitEffect, which tests for tab_node explicitly.
     */
    private void flowSaveEffect() {
        if (!isEditable())
            return;
        String activeTab = this.getView().getPageCache().get("flow_inner_active_tab");
        if ("tab_property".equals(activeTab)) {
            if (Util.existSubViewPage(this, "flow_inner_property_page_id")) {
                this.getPageCache().put("flow_start_save_process", "save");
                //等待backData返回保存数据过来
                autoSaveFlowProperty();
            } else
                this.returnDataToCustomControl("save", null);
        } else {
            if (Util.existSubViewPage(this, "flow_inner_node_or_link_config_page_id")) {
                this.getPageCache().put("flow_start_save_process", "save");
                //等待backData返回保存数据过来
                autoSaveFlowCellConfig();
            } else
                this.returnDataToCustomControl("save", null);
        }
    }

    /**
     * The inner auto-save starts only when the state is "def", which prevents re-entry. With a
     * node page open, the state becomes custom_close, auto_save is triggered and the close is
     * cancelled. When the auto_save result arrives, the state is "end" before custom_close is
     * invoked again, so this method reaches the change check. That check either lets the close
     * through or asks for confirmation.
     */
    private void flowQuitEffect(BeforeDoOperationEventArgs evt) {
        String activeTab = this.getView().getPageCache().get("flow_inner_active_tab");
        String saveProcess = this.getPageCache().get("flow_start_save_process");
        if ("tab_property".equals(activeTab)) {
            if (Util.existSubViewPage(this, "flow_inner_property_page_id") && "def".equals(saveProcess)) {
                this.getPageCache().put("flow_start_save_process", OPT_CUSTOM_CLOSE);
                this.autoSaveFlowProperty();
                evt.setCancel(true);
                return;
            }
        } else {
            if ("tab_node".equals(activeTab)) {
                if (Util.existSubViewPage(this, "flow_inner_node_or_link_config_page_id") && "def".equals(saveProcess)) {
                    this.getPageCache().put("flow_start_save_process", OPT_CUSTOM_CLOSE);
                    this.autoSaveFlowCellConfig();
                    evt.setCancel(true);
                    return;
                }
            }
        }
        // If unsaved changes remain, the close is cancelled and a Yes/No confirmation is shown; a
        // Yes reaches confirmCallBack, which closes the view without running this check again.
        if (this.checkFlowDataChanged()) {
            evt.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OPT_CUSTOM_CLOSE, this);
            this.getView().showConfirm(ResManager.loadKDString("流程图已修改，是否确认放弃并退出？", "ServiceFlowEditorFormPlugin_62", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * Applies the node/link config page's result. The form-only keys flow, editable and
     * released_id are removed so they do not become element attributes, then the rest is merged
     * into the cached definition by id. The command sent to the control depends on the save state:
     * auto_save_and_save, auto_save_and_quit followed by the quit operation, or a plain auto_save.
     * The state then returns to "def". An id that matches no node or link throws, and
     * afterDoOperation reports it.
     */
    private void flowSwitchNodeOrLinkConfigAutoSaveParams() {
        Map<String, Object> cellParams = (Map) Json.toObject(this.getPageCache().get("flow_auto_save_cell_params"));
        if (null != cellParams) {
            cellParams.remove("flow");
            cellParams.remove("editable");
            cellParams.remove("released_id");
            Object id = cellParams.get("id");
            Map<String, Object> define = Util.getDefineFromCache(this);
            updateFlowDefine(define, cellParams, id);
            Util.saveDefineToCache(this, define);

            String saveProcess = this.getPageCache().get("flow_start_save_process");
            if ("save".equals(saveProcess)) {
                this.getPageCache().put("flow_start_save_process", "end");
                this.returnDataToCustomControl("auto_save_and_save", cellParams);
                this.getPageCache().put("flow_start_save_process", "def");
            } else if (OPT_CUSTOM_CLOSE.equals(saveProcess)) {
                this.getPageCache().put("flow_start_save_process", "end");
                this.returnDataToCustomControl("auto_save_and_quit", cellParams);
                this.getView().invokeOperation(OPT_CUSTOM_CLOSE);
                this.getPageCache().put("flow_start_save_process", "def");
            } else {
                this.returnDataToCustomControl("auto_save", cellParams);
            }
            // Clearing the parameters afterwards ensures that a repeated auto_save with nothing
            // new does not merge the same data a second time.
            this.getPageCache().put("flow_auto_save_cell_params", null);
        }
    }

    /**
     * Property counterpart of the cell handler. It reads flow_open_prop_params from the page cache
     * and forwards only its validate sub-map to the control, with the same save/quit/plain
     * branching and the same return to "def". Unlike the cell handler, it does not change the
     * cached definition.
     */
    private void flowPropertyAutoSaveParams() {
        Map<String, Object> propParams = (Map<String, Object>) Json.toObject(this.getPageCache().get("flow_open_prop_params"));
        Map<String, Object> validate = (Map<String, Object>) propParams.get("validate");

        String saveProcess = this.getPageCache().get("flow_start_save_process");
        if ("save".equals(saveProcess)) {
            this.getPageCache().put("flow_start_save_process", "end");
            this.returnDataToCustomControl("auto_save_prop_and_save", validate);
            this.getPageCache().put("flow_start_save_process", "def");
        } else if (OPT_CUSTOM_CLOSE.equals(saveProcess)) {
            this.getPageCache().put("flow_start_save_process", "end");
            this.returnDataToCustomControl("auto_save_prop_and_quit", validate);
            this.getView().invokeOperation(OPT_CUSTOM_CLOSE);
            this.getPageCache().put("flow_start_save_process", "def");
        } else {
            this.returnDataToCustomControl("auto_save_prop", validate);
        }
    }

    /**
     * Opens the released version's diagram, using the released_id that beforeBindData required to
     * be positive before showing this button.
     */
    private void showReleasedFlow() {
        long releasedId = this.getReleasedId();
        Util.openFlowDiagram(this, releasedId, null);
    }

    /**
     * Writes one isc_operation_log row for an operation. In edit mode the row refers to the
     * isc_service_flow record. In monitor mode it takes its number and key from the process
     * instance and its name from the instance's flow. desc stores the edit-mode boolean, and
     * creator is the current user id parsed as a long. Any failure, including a proc_inst_id
     * parameter that is not a Long and so fails the cast, is only logged as a warning.
     */
    private void recodingLogs(String operateKey) {
        try {
            if (isEditable()) {
                Object id = this.getView().getFormShowParameter().getCustomParam("flow");
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
                DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
                opLog.set("number", flow.get("number"));
                opLog.set("name", flow.get("name"));
                opLog.set("schemaid", flow.getPkValue());
                opLog.set("desc", isEditable());
                opLog.set("type", "isc_service_flow_editorv2");
                opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
                opLog.set("operation_code", operateKey);
                SaveServiceHelper.save(new DynamicObject[]{opLog});
            } else {
                long id = (Long) this.getView().getFormShowParameter().getCustomParam("proc_inst_id");
                DynamicObject proc_inst = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
                DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
                opLog.set("number", proc_inst.get("number"));
                opLog.set("name", proc_inst.getDynamicObject("flow").get("name"));
                opLog.set("schemaid", proc_inst.getPkValue());
                opLog.set("desc", isEditable());
                opLog.set("type", "isc_service_flow_editorv2");
                opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
                opLog.set("operation_code", operateKey);
                SaveServiceHelper.save(new DynamicObject[]{opLog});
            }

        } catch (Exception e) {
            LOG.warn("记录操作日志失败，操作：" + operateKey + "，实体：isc_service_flow_editorv2, 原因：" + StringUtil.getCascadeMessage(e), e);
        }

    }

    /**
     * Ignoring a failed node is refused on a closed runtime and when no failed leaf activity
     * exists; otherwise the ignore-list form opens with the failed activities' ids and titles.
     */
    private void ignoreCurrentAct() {
        try {
            long procInstId = D.l(getView().getFormShowParameter().getCustomParam("proc_inst_id"));
            FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
            if (flowRuntime.isClosed()) {
                getView().showTipNotification(ResManager.loadKDString("已关闭的流程不支持忽略失败节点。", "ServiceFlowEditorFormPlugin_5", "isc-iscb-platform-formplugin"));
                return;
            }
            List<Map<String, Object>> actList = getFailedActList(flowRuntime);
            if (actList.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("只有失败的节点才允许忽略。", "ServiceFlowEditorFormPlugin_6", "isc-iscb-platform-formplugin"));
                return;
            }
            openIgnoreForm(procInstId, actList);
        } catch (Exception ex) {
            FormOpener.showErrorMessage(getView(), ex);
        }
    }

    /**
     * Variables may be edited only on an instance whose state is exactly "Failed"; a proc_inst_id
     * of 0 is reported as a missing instance id.
     */
    private void editVar() {
        long procInstId = this.getProcInstId();
        if (procInstId != 0L) {
            FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
            DynamicObject flowInst = ProcessRuntime.getProcessObj(runtime);
            if ("Failed".equals(flowInst.get("state"))) {
                Map<String, Object> invokeParams = new HashMap();
                invokeParams.put("proc_inst_id", procInstId);
                FormOpener.showForm(this, "isc_sf_var_edit", ResManager.loadKDString("修改变量", "ServiceFlowEditorFormPlugin_7", "isc-iscb-platform-formplugin"), invokeParams, null);
            } else {
                getView().showTipNotification(ResManager.loadKDString("只有失败状态的流程才允许修改变量。", "ServiceFlowEditorFormPlugin_8", "isc-iscb-platform-formplugin"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("流程实例ID为空。", "ServiceFlowEditorFormPlugin_9", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Uses the same guards as ignoreCurrentAct, a closed runtime or no failed leaf activity, but
     * reports them with a message dialog and then opens the jump form.
     */
    private void jump() {
        try {
            long procInstId = D.l(getView().getFormShowParameter().getCustomParam("proc_inst_id"));
            FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
            if (flowRuntime.isClosed()) {
                this.getView().showMessage(ResManager.loadKDString("已关闭的流程不支持跳转。", "ServiceFlowEditorFormPlugin_10", "isc-iscb-platform-formplugin"));
                return;
            }
            List<Map<String, Object>> actList = getFailedActList(flowRuntime);
            if (actList.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("只有失败的节点才支持进行跳转。", "ServiceFlowEditorFormPlugin_11", "isc-iscb-platform-formplugin"));
                return;
            }
            openJumpForm(procInstId, actList);
        } catch (Exception ex) {
            FormOpener.showErrorMessage(getView(), ex);
        }
    }

    /**
     * The jump form and the ignore form both use the callback id get_jump_target; in monitor mode
     * closedCallBack reacts only to open_editor and viewBlock, so their return data is not handled
     * there.
     */
    private void openJumpForm(long procInstId, List<Map<String, Object>> actList) {
        Map<String, Object> params = new HashMap();
        params.put("proc_inst_id", procInstId);
        params.put("act_list", actList);
        FormOpener.showForm(this, "isc_sf_jump", ResManager.loadKDString("跳转", "ServiceFlowEditorFormPlugin_12", "isc-iscb-platform-formplugin"), params, "get_jump_target");
    }

    private void openIgnoreForm(long procInstId, List<Map<String, Object>> actList) {
        Map<String, Object> params = new HashMap();
        params.put("proc_inst_id", procInstId);
        params.put("act_list", actList);
        FormOpener.showForm(this, "isc_sf_ignore_list", ResManager.loadKDString("忽略失败节点", "ServiceFlowEditorFormPlugin_13", "isc-iscb-platform-formplugin"), params, "get_jump_target");
    }

    /**
     * Collects failed activities from the direct children of the root execution only. The nested
     * loops skip a child unless it has started, has no children of its own, and has the state
     * "failed". For example, with children A (not started), B (started, with children) and C
     * (started, leaf, failed), only C is returned as {id, title}. The list is pre-sized to the
     * child count.
     */
    private List<Map<String, Object>> getFailedActList(FlowRuntime flowRuntime) {
        List<? extends Execution> executions = flowRuntime.getRootExecution().getChildren();
        List<Map<String, Object>> actList = new ArrayList(executions.size());
        Iterator iterator = executions.iterator();

        while (true) {
            Execution execution;
            do {
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return actList;
                        }

                        execution = (Execution) iterator.next();
                    } while (!execution.isStarted());
                } while (!execution.getChildren().isEmpty());
            } while (!"failed".equals(ActivitySync.getState(execution, "state")));

            Map<String, Object> item = new HashMap();
            item.put("id", execution.getId());
            item.put("title", execution.getDefine().getTitle());
            actList.add(item);
        }
    }

    /**
     * Releases the flow by the primary key of its freshly loaded record and reports success; any
     * exception is shown as an error message.
     */
    private void releaseFlow() {
        try {
            ServiceFlowReleaser.releaseDefine(D.l(this.loadFlow().getPkValue()));
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "ServiceFlowEditorFormPlugin_14", "isc-iscb-platform-formplugin"));
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }

    }

    /**
     * Builds the export name and caption lines. In edit mode both come from the flow record, with
     * a design-time label. In monitor mode they come from the name, number and version custom
     * params. Caption lines are added only for non-null values, but String.format writes "null"
     * into the file name for missing ones. For example, name "Order" and number "SF01" yield
     * "Order-SF01-" followed by the design-time suffix.
     */
    private Map<String, Object> getExportPngInfo() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        ArrayList<String> infoArray = new ArrayList<>();
        String fileName;
        if (isEditable()) {
            DynamicObject flow = loadFlow();
            fileName = String.format(ResManager.loadKDString("%1$s-%2$s-设计期.png", "ServiceFlowImage_13", "isc-iscb-platform-formplugin"), flow.getString("name"), flow.getString("number"));
            infoArray.add(ResManager.loadKDString("设计期", "ServiceFlowImage_1", "isc-iscb-platform-formplugin"));
            if (flow.getString("number") != null) {
                infoArray.add(flow.getString("number"));
            }
            if (flow.getString("name") != null) {
                infoArray.add(flow.getString("name"));
            }
        } else {
            fileName = String.format(ResManager.loadKDString("%1$s-%2$s-版本号%3$s.png", "ServiceFlowImage_12", "isc-iscb-platform-formplugin"), params.get("name"), params.get("number"), params.get("version"));
            if (params.get("version") != null) {
                infoArray.add(String.format(ResManager.loadKDString("版本号：%s", "ServiceFlowImage_10", "isc-iscb-platform-formplugin"), params.get("version")));
            }
            if (params.get("number") != null) {
                infoArray.add(D.s(params.get("number")));
            }
            if (params.get("name") != null) {
                infoArray.add(D.s(params.get("name")));
            }
        }
        Map<String, Object> pngInfoMap = new HashMap<>(2);
        pngInfoMap.put("fileName", fileName);
        pngInfoMap.put("info", infoArray);
        return pngInfoMap;
    }

    public void exportPng() {
        returnDataToCustomControl("export_png", getExportPngInfo());
    }

    private void exportFullPng() {
        returnDataToCustomControl("export_full_png", getExportPngInfo());
    }

    /**
     * Asks the control to open the flow property view; customEvent also handles a
     * view_flow_property event, which opens the inner property panel.
     */
    private void editFlow() {
        returnDataToCustomControl("view_flow_property", null);
    }

    private void showInstDetail() {
        long id = this.getProcInstId();
        FormOpener.showView(this, "isc_sf_proc_inst", id);
    }

    /**
     * Opens the process log list filtered on its proc_inst field by the current instance id.
     */
    private void showLog() {
        long id = this.getProcInstId();
        FormOpener.showList(this, "isc_sf_proc_log", "proc_inst", id);
    }

    private void showTrace() {
        long id = this.getProcInstId();
        TraceUtil.showTrace(this, id);
    }

    /**
     * Only Failed or Ignored instances may be resumed. creator_retry passes true so that the
     * resume runs under the instance creator's context instead of the current user's. The success
     * notice says only that the job was queued; the result must be checked by refreshing.
     */
    private void retry(boolean useCreatorCtx) {
        long id = this.getProcInstId();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst", "number,state,creator");
        String state = obj.getString("state");
        if (!ProcessState.Ignored.name().equals(state) && !ProcessState.Failed.name().equals(state)) {
            this.getView().showTipNotification(ResManager.loadKDString("只能重新执行失败或忽略的流程。", "ServiceFlowEditorFormPlugin_16", "isc-iscb-platform-formplugin"), 2500);
        } else {
            if (useCreatorCtx) {
                resumeByCreator(id, obj);
            } else {
                ProcessTraceUtil.resume(id);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("流程已经提交任务队列，请稍候刷新查看执行结果。", "ServiceFlowEditorFormPlugin_15", "isc-iscb-platform-formplugin"), 2500);
        }
    }

    /**
     * The context is switched to a proxy context for the instance creator and restored in finally.
     * Even if the resume throws, the rest of the request then keeps running as the original user.
     */
    private void resumeByCreator(long id, DynamicObject obj) {
        RequestContext currentContext = RequestContext.get();
        try {
            RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(currentContext, obj.getDynamicObject("creator").getPkValue().toString()));
            ProcessTraceUtil.resume(id);
        } finally {
            RequestContextCreator.restoreForMQ(currentContext);
        }
    }

    /**
     * Reads proc_inst_id from the custom params; editVar treats a result of 0 as a missing
     * instance.
     */
    private long getProcInstId() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        return D.l(params.get("proc_inst_id"));
    }

    /**
     * Termination is submitted for any state except Terminated and Complete; the notice says the
     * result must be checked by refreshing.
     */
    private void terminate() throws SQLException {
        long id = this.getProcInstId();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst", "number,state");
        String state = obj.getString("state");
        if (!ProcessState.Terminated.name().equals(state) && !ProcessState.Complete.name().equals(state)) {
            ProcessTraceUtil.terminate(D.l(id));
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销任务已提交，请稍后刷新查看流程状态。", "ServiceFlowEditorFormPlugin_17", "isc-iscb-platform-formplugin"), 2500);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不允许撤销已结束和已撤销的流程。", "ServiceFlowEditorFormPlugin_18", "isc-iscb-platform-formplugin"), 2500);
        }

    }

    /**
     * The current flag is checked before acting, so a second click on an enabled flow only shows a
     * tip instead of re-enabling it.
     */
    private void enable() {
        Object id = this.getView().getFormShowParameter().getCustomParam("flow");
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
        if (D.x(flow.get(ENABLE))) {
            this.getView().showTipNotification(ResManager.loadKDString("服务流程已为启用状态。", "ServiceFlowEditorFormPlugin_19", "isc-iscb-platform-formplugin"), 1500);
        } else {
            this.enableFlow(flow);
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ServiceFlowEditorFormPlugin_20", "isc-iscb-platform-formplugin"), 1000);
        }
    }

    /**
     * Same pattern as enable: an already disabled flow only produces a tip.
     */
    private void disable() {
        Object id = this.getView().getFormShowParameter().getCustomParam("flow");
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
        if (!D.x(flow.get(ENABLE))) {
            this.getView().showTipNotification(ResManager.loadKDString("服务流程已为禁用状态。", "ServiceFlowEditorFormPlugin_21", "isc-iscb-platform-formplugin"), 1500);
        } else {
            this.disableFlow(flow);
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ServiceFlowEditorFormPlugin_22", "isc-iscb-platform-formplugin"), 1000);
        }
    }

    private void showTips() {
        returnDataToCustomControl("show_help", null);
    }

    /**
     * Passes all of this page's custom params to the variable list, so it sees the same
     * proc_inst_id and flow.
     */
    private void showVariables() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        FormOpener.showForm(this, "isc_sf_var_list", ResManager.loadKDString("变量列表", "ServiceFlowEditorFormPlugin_29", "isc-iscb-platform-formplugin"), params, null);
    }

    /**
     * This check also guards the save and Ctrl+S custom events, which reach saveFlow without going
     * through beforeDoOperation and checkEnable. After persisting, the cached definition is
     * replaced with the cleaned map that was saved.
     */
    private void save(DynamicObject flow, Map<String, Object> map) {
        if (D.x(flow.get(ENABLE))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先禁用服务流程。", "ServiceFlowEditorFormPlugin_30", "isc-iscb-platform-formplugin"), 1200);
        } else {
            ConnectorUtil.save(flow);
            Util.saveDefineToCache(this, map);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ServiceFlowEditorFormPlugin_31", "isc-iscb-platform-formplugin"), 1200);
        }
    }

    /**
     * Rebuilds the monitor page. It reloads the instance, fetches the diagram for the instance's
     * flow_id, and writes the diagram and the instance states into this page's custom params,
     * which are mutated in place. It then closes this view and opens a new main tab with those
     * params.
     */
    private void refreshImage() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object id = params.get("proc_inst_id");
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst", "flow,state,exec_time,context_tag");
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(D.l(proc.get("flow_id")));

        params.put("diagram", diagram);

        Util.setStates(proc, params);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_service_flow_editorv2");
        p.setCustomParams(params);
        p.setCaption(ResManager.loadKDString("服务流程监控", "ServiceFlowEditorFormPlugin_32", "isc-iscb-platform-formplugin"));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().close();
        this.getView().showForm(p);
    }

    /**
     * Handles events from the editor control. Before open_editor, and before switching to another
     * tab or to flow properties, the panel being left is auto-saved so its edits reach the cache
     * before another panel opens. save and Ctrl+S check the "modify" permission and then call
     * saveFlow. cache_define replaces the whole cached definition and marks it changed.
     * get_node_improvements returns the tips for a node type.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        if ("open_editor".equals(event)) {
            String activeTab = getView().getPageCache().get("flow_inner_active_tab");
            if ("tab_property".equals(activeTab)) {
                this.autoSaveFlowProperty();
            }
            openEditor(e, event);
        } else if ("save_editor".equals(event)) {
            String activeTab = getView().getPageCache().get("flow_inner_active_tab");
            if ("tab_property".equals(activeTab)) {
                this.autoSaveFlowProperty();
            } else {
                this.autoSaveFlowCellConfig();
            }
        } else if ("switch_tab".equals(event)) {
            Map tabData = (Map) Json.toObject(e.getEventArgs());
            String tab = D.s(tabData.get("tab"));
            Map<String, Object> node = (Map) tabData.get("node");
            if ("tab_property".equals(tab)) {
                this.autoSaveFlowCellConfig();
                Util.openInnerViewPanel(this, event, null, isEditable(), "view_property");
            } else if ("tab_node".equals(tab)) {
                this.autoSaveFlowProperty();
                Util.openInnerViewPanel(this, event, node, isEditable(), "view_prop_and_node");
            }
        } else if ("Ctrl+S".equals(event)) {
            DynamicObject flow = loadFlow();
            String checkOpPermission = ResourceControl.checkOpPermission("modify", flow);
            if (checkOpPermission != null) {
                this.getView().showTipNotification(checkOpPermission, 1500);
            } else {
                Map<String, Object> map = (Map) Json.toObject(e.getEventArgs());
                saveFlow(map);
            }
        } else if ("viewBlock".equals(event)) {
            Util.openBlock(this, (Map) Json.toObject(e.getEventArgs()), event, isEditable());
        } else if (CMD_VIEW_FLOW_PROPERTY.equals(event)) {
            String activeTab = getView().getPageCache().get("flow_inner_active_tab");
            if ("tab_node".equals(activeTab)) {
                this.autoSaveFlowCellConfig();
            }
            Util.openInnerViewPanel(this, event, null, isEditable(), "view_property");
        } else if ("save".equals(event)) {
            DynamicObject flow = loadFlow();
            String checkOpPermission = ResourceControl.checkOpPermission("modify", flow);
            if (checkOpPermission != null) {
                this.getView().showTipNotification(checkOpPermission, 1500);
            } else {
                Map<String, Object> map = (Map) Json.toObject(e.getEventArgs());
                saveFlow(map);
            }
        } else if ("cache_define".equals(event)) {
            Map<String, Object> map = (Map) Json.toObject(e.getEventArgs());
            Util.saveDefineToCache(this, map);
            setFlowIsChanged("Y");
        } else if ("get_node_improvements".equals(event)) {
            Map<String, Object> map = (Map) Json.toObject(e.getEventArgs());
            String node_type = D.s(map.get("node_type"));
            Map<String, Object> data = new HashMap();
            data.put("node_improvements", Util.getServiceFlowNodeTips(node_type));
            this.returnDataToCustomControl("get_node_improvements", data);
        } else {
            // Any other event name, such as move_node, add_link or drop_node, is treated as a
            // diagram edit and applied under the page lock; names that updateDefine does not
            // recognise still rewrite the cache without changing it.
            updateDiagram(event, e.getEventArgs());
        }
    }

    private void initSummaryTemplate(Map<String, Object> map) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        long flowId = D.l(customParams.get("flow"));
        DynamicObject serviceFlow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow", "proc_digest");
        if (D.s(serviceFlow.get("proc_digest")) != null) {
            return;
        }
        Map<String, Object> nodes = (Map) ((Map) map.get("define")).get("nodes");
        Pair<String, Set<String>> pair = getEventStarterFields(nodes);
        String digestPattern = determineDigestPattern((Set) pair.getB(), pair.getA());
        if (digestPattern != null) {
            serviceFlow.set("proc_digest", digestPattern);
            SaveServiceHelper.update(serviceFlow);
        }
    }

    private Pair<String, Set<String>> getEventStarterFields(Map<String, Object> nodes) {
        Set<String> fields = new HashSet<>();
        Collection<Object> nodeValues = nodes.values();
        String src = "";
        for (Object value : nodeValues) {
            if (!(value instanceof Map)) {
                continue;
            }
            Map<String, Object> node = (Map) value;
            if ("EventStarter".equals(D.s(node.get("type")))) {
                continue;
            }
            src = D.s(node.get("variables_value"));
            Object selectorEntry = node.get("selector_entry");
            if (!(selectorEntry instanceof List)) {
                continue;
            }
            List<Map<String, Object>> selectors = (List) selectorEntry;
            for (Map<String, Object> selector : selectors) {
                String field = D.s(selector.get("field"));
                fields.add(field);
            }
        }
        return new Pair(src, fields);
    }

    private String determineDigestPattern(Set<String> fields, String src) {
        if (fields == null || fields.isEmpty() || src == null) {
            return null;
        }
        if (fields.contains("billno")) {
            return "#{" + src + ".billno}";
        }
        if (fields.contains("number")) {
            return "#{" + src + ".number}";
        }
        if (fields.contains("bollino")) {
            return "#{" + src + ".bollino}";
        }
        return "#{" + src + ".id}";
    }

    /**
     * Persists the definition that the control sends. The inner property page is told to save
     * first, so its own record is written in the same round. The auto_save_validate markers are
     * stripped, and is_released is reset, so any edit needs a new release. is_changed becomes
     * "saved" only when the flow is disabled, because save() refuses an enabled flow.
     */
    private void saveFlow(Map<String, Object> map) {
        String propertyPageId = this.getView().getPageCache().get("flow_inner_property_page_id");
        if (null != propertyPageId) {
            IFormView subView = this.getView().getView(propertyPageId);
            if (null != subView) {
                subView.invokeOperation("save");
                this.getView().sendFormAction(subView);
            }
        }
        DynamicObject flow = loadFlow();
        Map<String, Object> flowDefine = this.removeValidateValueInMap((Map<String, Object>) map.get("define"));
        flow.set(DEFINE_JSON_TAG2, Json.toString(flowDefine));
        //服务流程保存后就把发布状态置为未发布
        flow.set("is_released", Boolean.FALSE);
        this.save(flow, flowDefine);
        if (!D.x(flow.get(ENABLE)))
            this.setFlowIsChanged("saved");
    }

    /**
     * Only in edit mode, and only while a node/link config page is open, is that page told to
     * auto-save. sendFormAction pushes the sub-view's action to the client in the same response.
     * The auto_save branch of afterDoOperation later consumes the flow_auto_save_cell_params it
     * leaves in the page cache.
     */
    private void autoSaveFlowCellConfig() {
        if (!isEditable())
            return;

        if (Util.existSubViewPage(this, "flow_inner_node_or_link_config_page_id")) {
            String cellConfigPageId = this.getView().getPageCache().get("flow_inner_node_or_link_config_page_id");
            IFormView subView = this.getView().getView(cellConfigPageId);
            subView.invokeOperation("auto_save");
            this.getView().sendFormAction(subView);
            this.getView().getPageCache().put("flow_auto_save_trigger", this.getView().getPageId());
        }
    }

    /**
     * Property-page counterpart; the auto_save_prop branch of afterDoOperation then reads
     * flow_open_prop_params from the page cache.
     */
    private void autoSaveFlowProperty() {
        if (!isEditable())
            return;

        if (Util.existSubViewPage(this, "flow_inner_property_page_id")) {
            String propertyPageId = this.getView().getPageCache().get("flow_inner_property_page_id");
            IFormView subView = this.getView().getView(propertyPageId);
            subView.invokeOperation("auto_save_prop");
            this.getView().sendFormAction(subView);
        }
    }

    /**
     * In monitor mode a SubFlow node drills into its sub-process, an RPA node opens its task log,
     * and any other element opens a read-only node panel. In edit mode every element opens the
     * combined property and node panel.
     */
    private void openEditor(CustomEventArgs e, String event) {
        Map<String, Object> map = (Map) Json.toObject(e.getEventArgs());
        String type = D.s(map.get("type"));
        if (!isEditable()) {
            if ("SubFlow".equals(type)) {
                openSubProcessDiagram(map);
            } else if ("RPA".equals(type)) {
                openRPAProcessDiagram(map);
            } else {
                Util.openInnerViewPanel(this, event, map, isEditable(), "view_node_or_link");
            }
        } else {
            Util.openInnerViewPanel(this, event, map, isEditable(), "view_prop_and_node");
        }
    }

    /**
     * Looks up the node's runtime entry in the "acts" param by element id; a node with no entry
     * has not finished. The log URL is requested only when the RPA task status is success or
     * failed. The two try blocks give a separate message depending on which service call failed,
     * the task lookup or the URL lookup.
     */
    private void openRPAProcessDiagram(Map<String, Object> map) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> acts = (Map) params.get("acts");
        Map<String, Object> node = (Map) acts.get(map.get("id"));
        if (node == null) {
            this.getView().showTipNotification(ResManager.loadKDString("任务尚未执行完成无法查看，请等待。", "ServiceFlowEditorFormPlugin_35", "isc-iscb-platform-formplugin"));
            return;
        }
        String taskId = D.s(node.get("rpa_task_id"));
        try {
            Map<String, Object> task = (Map<String, Object>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getTaskInfo", new Object[]{taskId});
            String status = D.s(task.get("status"));
            if ("success".equals(status) || "failed".equals(status)) {
                try {
                    String url = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getTaskLogUrl", new Object[]{taskId});
                    this.getView().openUrl(url);
                } catch (Exception e) {
                    LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取结果url失败，原因是：%s", "ServiceFlowEditorFormPlugin_50", "isc-iscb-platform-formplugin"), StringUtil.getCascadeMessage(e)));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("任务尚未执行完成无法查看，请等待。", "ServiceFlowEditorFormPlugin_35", "isc-iscb-platform-formplugin"));
            }
        } catch (Exception e) {
            LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取任务失败，原因是：%s", "ServiceFlowEditorFormPlugin_51", "isc-iscb-platform-formplugin"), StringUtil.getCascadeMessage(e)));
        }
    }

    /**
     * Chooses what to open for a sub-flow node. With no "acts" there is no runtime data, so the
     * design panel opens. With no entry for the node, the sub-flow has not run. A non-zero
     * subProcInstId opens that instance. Otherwise the released id is looked up under "subflows",
     * or under "subflows.<parent_id>" when nested, and a zero id means the sub-flow failed before
     * starting.
     */
    private void openSubProcessDiagram(Map<String, Object> map) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> acts = (Map) params.get("acts");
        if (acts == null) {
            Util.openInnerViewPanel(this, "", map, isEditable(), "view_prop_and_node");
            return;
        }
        Object node_id = map.get("id");
        Map<String, Object> node = (Map) acts.get(node_id);
        if (node == null) {
            getView().showTipNotification(ResManager.loadKDString("子流程尚未执行，请稍等。", "ServiceFlowEditorFormPlugin_37", "isc-iscb-platform-formplugin"));
            return;
        }
        long subProcInstId = D.l(node.get("subProcInstId"));
        if (subProcInstId != 0L) {
            Util.openProcessDiagram(this, subProcInstId, null);
        } else {
            String parent_id = D.s(params.get("parent_id"));
            String full_key;
            if (parent_id != null) {
                full_key = "subflows." + parent_id;
            } else {
                full_key = "subflows";
            }
            Map<String, Object> value = (Map) params.get(full_key);
            if (value != null && D.l(value.get(node_id)) != 0L) {
                // Builds the parent path for nested drill-downs. At top level with node "n3", the
                // parent is "n3" and "acts.n3" and "trans.n3" are read. Inside "n3", node "n7" is
                // looked up in "subflows.n3" and the parent becomes "n7.n3".
                Object parent;
                if (parent_id == null) {
                    parent = node_id;
                } else {
                    parent = node_id + "." + parent_id;
                }

                // These writes go into this page's own custom params map, which is then passed to
                // the new tab.
                params.put("parent_id", parent);

                long released_id = D.l(value.get(node_id));

                Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(released_id);
                params.put("diagram", diagram);
                params.put("released_id", released_id);
                params.put("acts", params.get("acts." + parent));
                params.put("trans", params.get("trans." + parent));
                FormOpener.showTabForm(this, "isc_service_flow_editorv2", ResManager.loadKDString("服务流程监控", "Util_21", "isc-iscb-platform-formplugin"), params, null);

            } else {
                getView().showTipNotification(ResManager.loadKDString("子流程尚未开始执行就已经失败，请查看流程日志。", "ServiceFlowEditorFormPlugin_38", "isc-iscb-platform-formplugin"));
            }
        }
    }

    /**
     * In monitor mode, closing an inner panel only tells the control to close it. In edit mode,
     * returned data is merged into the cached definition just as in an auto-save. It is then sent
     * back with numbers turned into strings, under update_block_node for blocks and update_cell
     * otherwise. Null data means the panel closed without changes, and only the close command is
     * sent.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String event = e.getActionId();
        if (!isEditable()) {
            if ("open_editor".equals(event)) {
                returnDataToCustomControl(CMD_CLOSE_EDITOR, null);
            } else if ("viewBlock".equals(event)) {
                returnDataToCustomControl(CMD_CLOSE_BLOCK, null);
            }
            return;
        }
        Map<String, Object> data = (Map) e.getReturnData();
        if (data != null) {
            data.remove("flow");
            data.remove("editable");
            data.remove("released_id");
            Object id = data.get("id");
            Map<String, Object> define = Util.getDefineFromCache(this);
            updateFlowDefine(define, data, id);
            Util.saveDefineToCache(this, define);
            if ("viewBlock".equals(event)) {
                returnDataToCustomControl(CMD_UPDATE_BLOCK_NODE, convertNumbersToStringRecursively(data));
            } else {
                returnDataToCustomControl(CMD_UPDATE_CELL, convertNumbersToStringRecursively(data));
            }
        } else if ("open_editor".equals(event)) {
            returnDataToCustomControl(CMD_CLOSE_EDITOR, null);
        } else if ("viewBlock".equals(event)) {
            returnDataToCustomControl(CMD_CLOSE_BLOCK, null);
        }
    }

    /**
     * A distributed lock per page id serialises the read-modify-write of the cached definition, so
     * rapid events such as moves and link changes cannot overwrite each other. tryLock waits up to
     * 300000 ms, and the lock is always released in finally.
     */
    private void updateDiagram(String event, String args) {
        DLock lock = DLock.create("/isc/sf/" + getView().getPageId()).fastMode();
        try {
            lock.tryLock(300000);
            Map<String, Object> define = Util.getDefineFromCache(this);
            updateDefine(define, event, args);
            Util.saveDefineToCache(this, define);
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    /**
     * Maps event names to edits: move_node and node_resize merge node attributes, path_change and
     * link_change merge link attributes, and add_node, drop_node, add_link and drop_link insert or
     * remove elements. Each recognised event marks the flow changed; unrecognised names leave both
     * the definition and the flag untouched.
     */
    private void updateDefine(Map<String, Object> define, String event, String args) {
        if (!"move_node".equals(event) && !"node_resize".equals(event)) {
            if (!"path_change".equals(event) && !"link_change".equals(event)) {
                if ("add_node".equals(event)) {
                    addNode(args, define);
                    this.setFlowIsChanged("Y");
                } else if ("drop_node".equals(event)) {
                    dropNode(args, define);
                    this.setFlowIsChanged("Y");
                } else if ("add_link".equals(event)) {
                    addLink(args, define);
                    this.setFlowIsChanged("Y");
                } else if ("drop_link".equals(event)) {
                    dropLink(args, define);
                    this.setFlowIsChanged("Y");
                }
            } else {
                updateLink(args, define);
                this.setFlowIsChanged("Y");
            }
        } else {
            updateNode(define, args);
            this.setFlowIsChanged("Y");
        }
    }

    /**
     * For drop events the argument is the bare element id, not JSON. If the config page currently
     * shows that link, it is closed so that it cannot later write back to a removed element.
     */
    private void dropLink(String args, Map<String, Object> define) {
        Map<String, Object> links = (Map) define.get("links");
        links.remove(args);
        Map<String, Object> cellParams = (Map<String, Object>) Json.toObject(this.getPageCache().get("flow_open_cell_params"));
        if (null != cellParams && cellParams.get("id").equals(args)) {
            closeInnerContainer();
        }
    }

    /**
     * putIfAbsent rejects a duplicate id with IllegalArgumentException, leaving both the link map
     * and count unchanged; on success, count takes the new id, which checkFlowDataChanged
     * compares.
     */
    private void addLink(String args, Map<String, Object> define) {
        Map<String, Object> links = (Map) define.get("links");
        Map<String, Object> data = (Map) Json.toObject(args);
        String id = (String) data.get("id");
        if (links.putIfAbsent(id, data) == null) {
            define.put("count", id);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("连接（%s）已存在。", "ServiceFlowEditorFormPlugin_52", "isc-iscb-platform-formplugin"), id));
        }
    }

    /**
     * Same as dropLink for nodes: the node is removed by its bare id, and an open config page
     * showing it is closed.
     */
    private void dropNode(String args, Map<String, Object> define) {
        Map<String, Object> nodes = (Map) define.get("nodes");
        nodes.remove(args);

        Map<String, Object> cellParams = (Map<String, Object>) Json.toObject(this.getPageCache().get("flow_open_cell_params"));
        if (null != cellParams && cellParams.get("id").equals(args)) {
            closeInnerContainer();
        }
    }

    /**
     * Same duplicate rule as addLink; a new node id becomes the value of count.
     */
    private void addNode(String args, Map<String, Object> define) {
        Map<String, Object> nodes = (Map) define.get("nodes");
        Map<String, Object> data = (Map) Json.toObject(args);
        String id = (String) data.get("id");
        if (nodes.putIfAbsent(id, data) == null) {
            define.put("count", id);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点（%s）已存在。", "ServiceFlowEditorFormPlugin_53", "isc-iscb-platform-formplugin"), id));
        }
    }

    /**
     * The id is removed from the parsed data before merging, so it is used only to find the link
     * and is not written back as an attribute.
     */
    private void updateLink(String args, Map<String, Object> define) {
        Map<String, Object> data = (Map) Json.toObject(args);
        Object id = data.remove("id");
        Map<String, Object> link = Util.findLink(define, id);
        mergeElementDefine(link, data);
    }

    /**
     * Closes the node/link config page only if it is still open, since its page id in the page
     * cache may refer to a closed view.
     */
    private void closeInnerContainer() {
        if (Util.existSubViewPage(this, "flow_inner_node_or_link_config_page_id")) {
            String cellConfigPageId = this.getView().getPageCache().get("flow_inner_node_or_link_config_page_id");
            IFormView subView = this.getView().getView(cellConfigPageId);
            subView.close();
        }
    }

    /**
     * For move and resize events, only the attributes sent, such as position or size, overwrite
     * those of the node found by id.
     */
    private void updateNode(Map<String, Object> define, String args) {
        Map<String, Object> data = (Map) Json.toObject(args);
        Object id = data.remove("id");
        Map<String, Object> node = Util.findNode(define, id);
        mergeElementDefine(node, data);
    }

    /**
     * Nodes are searched before links, so if a node and a link share an id, the node receives the
     * data. An id found in neither throws IllegalArgumentException.
     */
    private void updateFlowDefine(Map<String, Object> define, Map<String, Object> data, Object id) {
        Map<String, Object> node = Util.findNode(define, id);
        if (node != null) {
            mergeElementDefine(node, data);
            return;
        }
        Map<String, Object> link = Util.findLink(define, id);
        if (link == null)
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("流程元素(%s)不存在。", "ServiceFlowEditorFormPlugin_54", "isc-iscb-platform-formplugin"), id));
        mergeElementDefine(link, data);
    }

    /**
     * A shallow overwrite: keys absent from data keep their old values, and a nested map in data
     * replaces the stored one wholesale instead of being merged.
     */
    private void mergeElementDefine(Map<String, Object> element, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet())
            element.put(e.getKey(), e.getValue());
    }

    /**
     * Wraps each message as cmd, a fresh random uuid and info, so two consecutive identical
     * commands still produce different data maps for the "editor" control.
     */
    private void returnDataToCustomControl(final String cmd, final Object info) {
        Map<String, Object> data = new HashMap(3);
        data.put("cmd", cmd);
        data.put("uuid", UUID.randomUUID().toString());
        data.put("info", info);
        ((CustomControl) this.getControl("editor")).setData(data);
    }

    /**
     * 将数值转为字符串（coordinate 除外），嵌套的 Map 递归处理
     */
    public static Map<String, Object> convertNumbersToStringRecursively(Map<String, Object> originalMap) {
        // Builds a new map and leaves the input untouched; values inside lists are not converted.
        // For example, {timeout: 30, cfg: {retry: 2}, coordinate: {x: 10}} becomes {timeout: "30",
        // cfg: {retry: "2"}, coordinate: {x: 10}}, because the coordinate branch is tested before
        // the Number and Map branches.
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : originalMap.entrySet()) {
            Object value = entry.getValue();
            if ("coordinate".equals(entry.getKey())) {
                result.put(entry.getKey(), value);
            } else if (value instanceof Number) {
                result.put(entry.getKey(), value.toString());
            } else if (value instanceof Map) {
                result.put(entry.getKey(), convertNumbersToStringRecursively((Map<String, Object>) value));
            } else {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    /**
     * Attaches this plugin to the search box so that pressing enter calls search().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = (Search) this.getControl(SEARCH);
        search.addEnterListener(this);

    }

    /**
     * An empty keyword sends a search command with null info, clearing the control's highlights.
     * Otherwise the text is split on ";" and each piece is searched in the cached definition JSON,
     * which includes unsaved edits. Pieces for which D.s gives null are skipped. The hits are
     * merged without duplicates, for example "amount;status" yields the union of both searches.
     * The counts in the notice are the distinct node and link ids found.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String keyword = searchEnterEvent.getText();
        if (StringUtil.isEmpty(keyword)) {
            returnDataToCustomControl("search", null);
            return;
        }
        String[] keywords = keyword.split(";");
        ServiceFlowSearcher searcher = new ServiceFlowSearcher(ResourceType.isc_service_flow);
        long id = D.l(getView().getFormShowParameter().getCustomParam("flow"));
        String defineJson = Util.getDefineStringFromCache(this);
        Map<String, List<String>> idsMap = new HashMap<>();
        for (String key : keywords) {
            if (D.s(key) == null) {
                continue;
            }
            SearchItem searchItem = searcher.searchVariable(id, key, defineJson);
            Map<String, List<String>> ids = getIds(searchItem);
            mergeIds(idsMap, ids);
        }
        returnDataToCustomControl("search", idsMap);
        if (idsMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未搜索到关键字的节点和转移。", "ServiceFlowEditorV2FormPlugin_0", "isc-iscb-platform-formplugin"));
        } else {
            int nodeSize = idsMap.get("nodes") == null ? 0 : idsMap.get("nodes").size();
            int linkSize = idsMap.get("links") == null ? 0 : idsMap.get("links").size();
            getView().showSuccessNotification(ResManager.loadKDString("搜索成功，共匹配：%1$s个节点，%2$s条转移。", "ServiceFlowEditorV2FormPlugin_1", "isc-iscb-platform-formplugin", nodeSize, linkSize));
        }
    }

    /**
     * 将搜索到服务流程转化为前端能解析的对象
     *
     * @param item 搜索到的结果
     * @return 搜索结果
     */
    public Map<String, List<String>> getIds(SearchItem item) {
        // Locations whose isNode is set go to nodes, and the others to links; entries that are
        // null or have an empty id are dropped. A key is added only when its list is non-empty, so
        // an empty result map means nothing matched, which is what search tests.
        List<Map<String, Object>> locations = item.getLocations();
        Map<String, List<String>> map = new HashMap<>();

        if (locations == null || locations.isEmpty()) {
            return map;
        }

        List<String> nodeList = new ArrayList<>();
        List<String> linkList = new ArrayList<>();
        for (Map<String, Object> location : locations) {
            if (location == null) {
                continue;
            }
            String id = D.s(location.get("id"));
            if (!StringUtil.isEmpty(id)) {
                if (D.x(location.get("isNode"))) {
                    nodeList.add(id);
                } else {
                    linkList.add(id);
                }
            }
        }
        if (!nodeList.isEmpty()) {
            map.put("nodes", nodeList);
        }
        if (!linkList.isEmpty()) {
            map.put("links", linkList);
        }
        return map;
    }

    /**
     * Appends each source id not already in the target list, keeping first-seen order. For
     * example, target nodes [a, b] and source nodes [b, c] give [a, b, c]. Keys missing from the
     * target are created.
     */
    private void mergeIds(Map<String, List<String>> target, Map<String, List<String>> source) {
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            String key = entry.getKey();
            List<String> sourceList = entry.getValue();

            List<String> targetList = target.getOrDefault(key, new ArrayList<>());
            for (String item : sourceList) {
                if (!targetList.contains(item)) {
                    targetList.add(item);
                }
            }
            target.put(key, targetList);
        }
    }

    /**
     * All writes to the is_changed flag go through here; the values used are "N", "Y" and "saved".
     */
    private void setFlowIsChanged(String isChanged) {
        this.getPageCache().put(IS_CHANGED, isChanged);
    }
}
