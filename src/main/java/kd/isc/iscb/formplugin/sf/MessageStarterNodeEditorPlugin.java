/*
 * Edits a message-start node by choosing a message-queue subscriber resource and a metadata-schema
 * variable from the node's service flow. beforeBindData loads the flow from the cache by id, or
 * from the define JSON of a released record when that lookup fails. It then refills both combos,
 * keeping a preselected value only if the flow still offers it, and saves the flow id in the page
 * cache. The two view buttons resolve the selected alias back to the referenced record's primary
 * key through the cached flow and open that record. getReturnData writes the title and both
 * selections back into the custom-parameter map.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 消息启动节点编辑器
 */
public class MessageStarterNodeEditorPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {

    private static final String VIEW_SUBSCRIBER = "view_subscriber";
    private static final String VIEW_VARIABLE = "view_var";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addClickListeners(new String[] {VIEW_SUBSCRIBER, VIEW_VARIABLE});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Only an explicit false switches the form to view status. A missing editable parameter
        // keeps the default status.
        if (params.get("editable") != null && !(Boolean)params.get("editable")) {
            getView().setStatus(OperationStatus.VIEW);
        }
        Object flowId = params.get("flow");
        // The flow is looked up by id in the cached service-flow data.
        DynamicObject flow = DynamicObjectCacheProxy.getById(D.l(flowId), "isc_service_flow");
        
        if (flow != null) {
            // 重置下拉列表选项
            reSetSubscriber(flow, "isc_mq_subscriber", params.get("mq_subscriber"));
            reSetVariablesValue(flow, params.get("variables_value"));
        } else if(params.get("released_id")!=null) {
            DynamicObject releaseDefine = BusinessDataServiceHelper.loadSingle(params.get("released_id"),"isc_service_flow_r");
            String defineJson = releaseDefine.getString("define_json_tag");
            Map<String, Object> map = (Map<String, Object>) Json.toObject(defineJson);
            flowId = map.get("flow_id");
            flow = getFlowPropertyData(D.l(flowId));
            
            reSetSubscriber(flow, "isc_mq_subscriber", params.get("mq_subscriber"));
            reSetVariablesValue(flow, params.get("variables_value"));
        }
        
        // The flow id stored here is the only way the click lookups find the flow again. When
        // neither branch runs, it is the raw flow parameter converted to text.
        getPageCache().put("flow_id", D.s(flowId));

        getModel().setValue("title", params.get("title"));
        // Clearing the changed flag keeps the values loaded above from counting as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Only btnok is handled. A read-only form closes immediately, and an editable one goes on
        // to the inherited result check.
        if ("btnok".equals(operateKey)) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            if (!D.x(params.get("editable"))) { // 若参数不可编辑，点击按钮时应直接关闭页面
                getView().close();
                return;
            }
            checkOpResultAndShowTipsMsg(evt);
        }
    }

    @Override
    public Map<String, Object> getReturnData() {
       
        // The same custom-parameter map is returned with three keys overwritten, so any other key
        // passes through unchanged.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        IDataModel model = getModel();
        params.put("title", model.getValue("title"));
        params.put("mq_subscriber", model.getValue("mq_subscriber"));
        params.put("variables_value", model.getValue("variables_value"));
        return params;
    }
    
    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        OperationResult operationResult = evt.getOperationResult();
        // A successful operation returns an empty CheckResult. A failure records all of its error
        // and validation info under front_check.
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }


    /**
     * Writes the same three fields as getReturnData into the given map and sends it to the parent
     * view.
     */
    private void clickOkBtn(Map<String, Object> params) {
        // 页面参数字段转成里面保存的 Map 参数
        IDataModel model = getModel();
        params.put("title", model.getValue("title"));
        params.put("mq_subscriber", model.getValue("mq_subscriber"));
        params.put("variables_value", model.getValue("variables_value"));

        getView().returnDataToParent(params);
    }

    /**
     * Only variables whose var_category is isc_metadata_schema become options. The caption comes
     * from the schema name and the variable name. If selected matches no offered var_name, for
     * example because the variable was removed from the flow, the model value is reset to null. A
     * non-String selection never matches.
     */
    private void reSetVariablesValue(DynamicObject flow, Object selected) {
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");

        Object existed = null;

        List<ComboItem> items = new ArrayList<>(variables.size());
        for (DynamicObject variable : variables) {
            if ("isc_metadata_schema".equals(variable.get("var_category"))) {
                String varName = variable.getString("var_name");
                String varDesc = variable.getString("var_type.name");
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
                item.setValue(varName);
                items.add(item);
                if (varName.equals(selected)) {
                    existed = selected;
                }
            }
        }

        // 重置下拉列表中的选项
        ComboEdit combo = (ComboEdit)getView().getControl("variables_value");
        combo.setComboItems(items);
        getModel().setValue("variables_value", existed);
    }

    /**
     * Only resources whose res_category equals resFormId become options, keyed by res_alias. A
     * previous selection survives only if that alias is still present; otherwise mq_subscriber is
     * set to null.
     */
    private void reSetSubscriber(DynamicObject flow, String resFormId, Object selected) {
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");

        List<ComboItem> items = new ArrayList<>(resources.size());
        Object existed = null;
        for (DynamicObject resource : resources) {
            if (resFormId.equals(D.s(resource.get("res_category")))) {
                String resAlias = D.s(resource.get("res_alias"));
                String resName = D.s(resource.get("res_ref.name"));
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
                item.setValue(resAlias);
                items.add(item);
                if (resAlias.equals(selected)) {
                    existed = selected;
                }
            }
        }

        // 重置下拉列表中的选项
        ComboEdit combo = (ComboEdit)getView().getControl("mq_subscriber");
        combo.setComboItems(items);
        getModel().setValue("mq_subscriber", existed);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        // The source is cast to Control, and its key picks which lookup runs. The two checks are
        // independent of each other.
        String key = ((Control)src).getKey();
        if (VIEW_VARIABLE.equals(key)) {
            String value = D.s(getModel().getValue("variables_value"));
            if (StringUtil.isEmpty(value)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择赋值变量。",
                    "MessageStarterNodeEditorPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            } else {
                // An alias that no longer matches any variable makes the lookup return 0, and that
                // id is still passed to showView.
                long id = getFromVariableId(value);
                FormOpener.showView(this, "isc_metadata_schema", Long.valueOf(id));
            }
        }
        if(VIEW_SUBSCRIBER.equals(key)) {
            String value = D.s(getModel().getValue("mq_subscriber"));
            if (StringUtil.isEmpty(value)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择消息订阅主题。",
                    "MessageStarterNodeEditorPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            } else {
                long id = getFromSubscriberId(value);
                FormOpener.showView(this, "isc_mq_subscriber", Long.valueOf(id));
            }
            
        }
    }

    /**根据res_alias获取id值
     */
    private long getFromSubscriberId(String aliasName) {
        // The flow is read again from the cache using the id saved in the page cache during
        // beforeBindData.
        long flowId = D.l(getPageCache().get("flow_id"));
        DynamicObject flow = DynamicObjectCacheProxy.getById(flowId, "isc_service_flow");
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject res : resources) {
            if ("isc_mq_subscriber".equals(D.s(res.get("res_category")))) {
                String name = D.s(res.get("res_alias"));
                // The first subscriber resource whose alias matches wins, and the result is the
                // primary key of its res_ref.
                if (aliasName.equals(name)) {
                    DynamicObject subscriberTmp = res.getDynamicObject("res_ref");
                    return D.l(subscriberTmp.getPkValue());
                }
            }
        }
        // 0 means no subscriber resource had this alias.
        return 0;
    }

    /**
     * Mirrors getFromSubscriberId over the flow's variables, returning the primary key of the
     * first matching schema variable's var_type, or 0 if none match.
     */
    private long getFromVariableId(String aliasName) {
        long flowId   = D.l(getPageCache().get("flow_id"));
        DynamicObject flow = DynamicObjectCacheProxy.getById(flowId, "isc_service_flow");
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("variables");
        for (DynamicObject res : resources) {
            if ("isc_metadata_schema".equals(D.s(res.get("var_category")))) {
                String name = D.s(res.get("var_name"));
                if (aliasName.equals(name)) {
                    DynamicObject varTmp = res.getDynamicObject("var_type");
                    return D.l(varTmp.getPkValue());
                }
            }
        }
        return 0;
    }
}
