/*
 * Backs the form that binds a service-flow step to a WebAPI. It shows the API's URL parameters,
 * request headers, request body and response body in four entry grids, where the user maps each
 * entry to a variable or a fixed value. On open, beforeBindData reads the form's custom parameters
 * and fills the grids in one of two ways: from the selected WebAPI definition, overlaying values
 * saved earlier under webapi_config, or, when the form is not editable, straight from the saved
 * maps in view status. Changing the webapi field refills the grids the same way. For the
 * returndata operation, beforeDoOperation rejects duplicate output variables and child rows whose
 * parent row already carries a value, and getReturnData packs the grids back into the
 * custom-parameter layout that beforeBindData reads.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.parser.n.WebApiInvokerNewParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * The four grids url_params, req_header, req_body and resp_body are the state that the fill,
 * collect and check methods share through the model; rows in req_body and resp_body form a tree
 * through their id and pid fields.
 */
public class WebApiEditorNewFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const,ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here is routed by click: view opens the WebAPI, the four variable
        // fields open a variable picker, and the two wait_for fields open a script editor.
        addClickListeners("view", "param_var", "header_var", "body_var", "resp_body_var", "wait_for_premise", "wait_for_on_failed");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // webapi_config is the map that getReturnData stores, so reopening the form restores the
        // previous selection and bindings; when it is absent the title comes from the top-level
        // parameters instead.
        Map<String, Object> webapiConfig = (Map<String, Object>)params.get("webapi_config");
        if (webapiConfig == null) {
            // An empty map keeps the get calls below from failing when no configuration has been
            // saved yet.
            webapiConfig = Collections.emptyMap();
            getModel().setValue("title", params.get("title"));
        } else {
            getModel().setValue("title", webapiConfig.get("title"));
        }
        String alias = D.s(webapiConfig.get("webapi"));
        getModel().setValue("webapi", alias);
        // These three settings live beside webapi_config in the top-level parameters, matching
        // where getReturnData writes them back.
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed",D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise",D.s(params.get("wait_for_premise")));
        setCombo();
        setEntries(webapiConfig, alias);
        // Clears the changed flag raised by the setValue calls and grid filling above, so a
        // freshly loaded form starts out unchanged.
        getModel().setDataChanged(false);
    }

    private void setCombo() {
        // 绑定「选择WebAPI」下拉框数据
        List<ComboItem> items = EditorUtil.getComboItems(this, "isc_apic_webapi");
        ComboEdit combo = (ComboEdit)this.getView().getControl("webapi");
        combo.setComboItems(items);
    }

    private boolean isEditable() {
        // Read fresh from the custom parameters on each call; it decides between definition-driven
        // editing and read-only display of saved maps.
        return D.x(getView().getFormShowParameter().getCustomParam("editable"));
    }

    /**
     * Chooses among three cases: editable with an alias rebuilds all grids from the WebAPI
     * definition, editable without an alias leaves the grids as they are, and read-only fills them
     * from the saved maps and switches the view to VIEW status.
     */
    private void setEntries(Map<String, Object> params, String alias) {
        if (isEditable() && !StringUtil.isEmpty(alias)) {
            try {
                DynamicObject obj = EditorUtil.getObjByAlias(this, "isc_apic_webapi", alias);
                setEditableInputEntry(obj);
                setEditableOutputEntry(obj);
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                this.getModel().setValue("webapi", (Object)null);
            }
        } else if (!isEditable()) {
            setInstInputEntry(params);
            setInstOutputEntry(params);
            // VIEW status keeps the saved bindings shown here from being edited in read-only mode.
            getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Rebuilds resp_body from the saved respBody map in its iteration order, numbering seq from 1.
     * Each map key becomes the row name; collectOutputParamsReturnData built those keys with
     * getFullKeyStr rather than taking the row's own name.
     */
    private void setInstOutputEntry(Map<String, Object> params) {
        Map<String, Map<String, Object>> respBody = (Map<String, Map<String, Object>>)params.get("respBody");
        DynamicObjectCollection respBodyEntry = getModel().getEntryEntity("resp_body");
        respBodyEntry.clear();
        int j = 1;
        Iterator iterator = respBody.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> param = (Map.Entry)iterator.next();
            DynamicObject item = respBodyEntry.addNew();
            Map<String, Object> temp = (Map)param.getValue();
            item.set("resp_body_name", param.getKey());
            // id and pid are carried over so the parent links between rows survive the round trip.
            item.set("id", temp.get("id"));
            item.set("seq", j++);
            item.set("pid", temp.get("pid"));
            item.set("resp_body_data_type", temp.get("resp_body_data_type"));
            item.set("resp_body_desc", temp.get("resp_body_desc"));
            item.set("resp_body_var", temp.get("resp_body_var"));
        }

    }

    /**
     * Rebuilds the three input grids from the saved urlParams, reqHeader and reqBody maps, each
     * with its own seq counter starting at 1. The URL parameter and header maps are keyed by plain
     * name, and the body map by the key getFullKeyStr produced when it was saved.
     */
    private void setInstInputEntry(Map<String, Object> params) {
        Map<String, Map<String, Object>> urlParams = (Map<String, Map<String, Object>>)params.get("urlParams");
        DynamicObjectCollection urlParamsEntry = getModel().getEntryEntity("url_params");
        urlParamsEntry.clear();
        int j = 1;
        Iterator iterator = urlParams.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> param = (Map.Entry)iterator.next();
            DynamicObject item = urlParamsEntry.addNew();
            Map<String, Object> temp = (Map)param.getValue();
            item.set("param_name", param.getKey());
            item.set("seq", j++);
            item.set("param_desc", temp.get("param_desc"));
            item.set("param_fixed_value", temp.get("param_fixed_value"));
            item.set("param_var", temp.get("param_var"));
            item.set("param_need", temp.get("param_need"));
        }

        Map<String, Map<String, Object>> reqHeader = (Map<String, Map<String, Object>>)params.get("reqHeader");
        DynamicObjectCollection reqHeaderEntry = getModel().getEntryEntity("req_header");
        reqHeaderEntry.clear();
        // seq restarts for each grid, so the first header row is 1 even after five URL parameter
        // rows.
        j = 1;
        iterator = reqHeader.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> param = (Map.Entry)iterator.next();
            DynamicObject item = reqHeaderEntry.addNew();
            Map<String, Object> temp = (Map)param.getValue();
            item.set("header_name", param.getKey());
            item.set("header_desc", temp.get("header_desc"));
            item.set("header_fixed_value", temp.get("header_fixed_value"));
            item.set("header_var", temp.get("header_var"));
            item.set("header_need", temp.get("header_need"));
            item.set("seq", j++);
        }

        Map<String, Map<String, Object>> reqBody = (Map<String, Map<String, Object>>)params.get("reqBody");
        DynamicObjectCollection reqBodyEntry = getModel().getEntryEntity("req_body");
        reqBodyEntry.clear();
        j = 1;
        iterator = reqBody.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> param = (Map.Entry)iterator.next();
            DynamicObject item = reqBodyEntry.addNew();
            Map<String, Object> temp = (Map)param.getValue();
            item.set("body_name", param.getKey());
            // Only body rows carry id and pid, since only the request body is nested.
            item.set("id", temp.get("id"));
            item.set("pid", temp.get("pid"));
            item.set("body_data_type", temp.get("body_data_type"));
            item.set("body_desc", temp.get("body_desc"));
            item.set("body_fixed_value", temp.get("body_fixed_value"));
            item.set("body_var", temp.get("body_var"));
            item.set("body_is_array", temp.get("body_is_array"));
            item.set("body_required", temp.get("body_required"));
            item.set("seq", j++);
        }

    }

    /**
     * Clears the three input grids on the data entity and refills each from the matching
     * collection of the WebAPI definition row obj. Because rows are added directly on the data
     * entity rather than through setValue, each grid is refreshed with updateView afterwards.
     */
    private void setEditableInputEntry(DynamicObject obj) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection urlParams = dataEntity.getDynamicObjectCollection("url_params");
        DynamicObjectCollection reqHeader = dataEntity.getDynamicObjectCollection("req_header");
        DynamicObjectCollection reqBody = dataEntity.getDynamicObjectCollection("req_body");
        // Clearing first makes the row index i in the fill methods equal the position of each new
        // row, which setEntryRowDisabled relies on.
        urlParams.clear();
        reqHeader.clear();
        reqBody.clear();
        DynamicObjectCollection webUrlParams = obj.getDynamicObjectCollection("web_url_params");
        DynamicObjectCollection webReqHeader = obj.getDynamicObjectCollection("web_req_header");
        DynamicObjectCollection webReqBody = obj.getDynamicObjectCollection("web_req_body");
        setUrlParams(urlParams, webUrlParams);
        setReqHeader(reqHeader, webReqHeader);
        setReqBody(reqBody, webReqBody);
        this.getView().updateView("url_params");
        this.getView().updateView("req_header");
        this.getView().updateView("req_body");
    }

    /**
     * For each header in the definition, a value set in the definition fixes the row: it is stored
     * as a variable when it starts with $ and as a fixed value otherwise, and that row's two value
     * cells are disabled and greyed. Without a definition value, the row is marked as needing
     * input and any value the user saved earlier under the same header name is restored. For
     * example, a definition value of $token lands in header_var and locks the row.
     */
    private void setReqHeader(DynamicObjectCollection reqHeader, DynamicObjectCollection webReqHeader) {
        Map<String, Object> webapiConfig = (Map)this.getView().getFormShowParameter().getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map)webapiConfig.get("reqHeader");
        }

        // i is the zero-based row index used for disabling cells; j is the one-based seq shown to
        // the user.
        int i = 0;
        int j = 1;
        Iterator iterator = webReqHeader.iterator();

        while(iterator.hasNext()) {
            DynamicObject src = (DynamicObject)iterator.next();
            DynamicObject tar = reqHeader.addNew();
            String name = D.s(src.get("req_h_param_name"));
            tar.set("header_name", name);
            tar.set("seq", j++);
            tar.set("header_desc", src.get("req_h_param_desc"));
            String srcHeadParamValue = D.s(src.get("req_h_param_value"));
            // header_need is true only when the definition leaves the value empty, that is, when
            // the user must supply it.
            tar.set("header_need", srcHeadParamValue == null);
            if (srcHeadParamValue != null) {
                if (srcHeadParamValue.startsWith("$")) {
                    tar.set("header_var", srcHeadParamValue);
                } else {
                    tar.set("header_fixed_value", srcHeadParamValue);
                }

                this.setEntryRowDisabled("req_header", i, new String[]{"header_var", "header_fixed_value"});
            } else if (editedData != null) {
                Map<String, Object> paramMap = (Map)editedData.get(name);
                if (paramMap != null) {
                    tar.set("header_var", paramMap.get("header_var"));
                    tar.set("header_fixed_value", paramMap.get("header_fixed_value"));
                }
            }

            ++i;
        }

    }

    /**
     * Applies the same rule as setReqHeader to URL parameters: a definition value locks the row,
     * otherwise the saved param_var and param_fixed_value under the same parameter name are
     * restored.
     */
    private void setUrlParams(DynamicObjectCollection urlParams, DynamicObjectCollection webUrlParams) {
        Map<String, Object> webapiConfig = (Map)this.getView().getFormShowParameter().getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map)webapiConfig.get("urlParams");
        }

        int i = 0;
        int j = 1;
        Iterator iterator = webUrlParams.iterator();

        while(iterator.hasNext()) {
            DynamicObject src = (DynamicObject)iterator.next();
            DynamicObject tar = urlParams.addNew();
            String name = D.s(src.get("url_param_name"));
            tar.set("seq", j++);
            tar.set("param_name", name);
            tar.set("param_desc", src.get("url_param_desc"));
            String srcUrlParamValue = D.s(src.get("url_param_value"));
            tar.set("param_need", srcUrlParamValue == null);
            if (srcUrlParamValue != null) {
                if (srcUrlParamValue.startsWith("$")) {
                    tar.set("param_var", srcUrlParamValue);
                } else {
                    tar.set("param_fixed_value", srcUrlParamValue);
                }

                this.setEntryRowDisabled("url_params", i, new String[]{"param_var", "param_fixed_value"});
            } else if (editedData != null) {
                Map<String, Object> paramMap = (Map)editedData.get(name);
                if (paramMap != null) {
                    tar.set("param_var", paramMap.get("param_var"));
                    tar.set("param_fixed_value", paramMap.get("param_fixed_value"));
                }
            }

            ++i;
        }

    }

    /**
     * Applies the same rule as setReqHeader to the request body, and also copies the row's id and
     * pid from the definition so the nesting is kept. Saved values are looked up by the full key
     * that getFullKeyStr builds from the name, the rows added so far and pid.
     * collectInputParamsReturnData uses the same call for its map key when saving, so the keys
     * line up.
     */
    private void setReqBody(DynamicObjectCollection reqBody, DynamicObjectCollection webReqBody) {
        Map<String, Object> webapiConfig = (Map)this.getView().getFormShowParameter().getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map)webapiConfig.get("reqBody");
        }

        int i = 0;
        int j = 1;
        Iterator iterator = webReqBody.iterator();

        while(iterator.hasNext()) {
            DynamicObject src = (DynamicObject)iterator.next();
            String srcValue = D.s(src.get("req_b_param_value"));
            long pid = D.l(src.get("pid"));
            long id = D.l(src.getString("id"));
            DynamicObject tar = reqBody.addNew();
            tar.set("id", id);
            tar.set("seq", j++);
            String name = D.s(src.get("req_b_param_name"));
            tar.set("body_name", name);
            tar.set("body_desc", src.get("req_b_param_desc"));
            tar.set("body_data_type", src.get("req_b_param_type"));
            tar.set("body_is_array", src.get("req_b_param_is_array"));
            tar.set("body_required", src.get("req_b_param_required"));
            // A pid of 0 marks a top-level row, which is left without a parent.
            if (pid != 0L) {
                tar.set("pid", pid);
            }

            if (srcValue != null) {
                if (srcValue.startsWith("$")) {
                    tar.set("body_var", srcValue);
                } else {
                    tar.set("body_fixed_value", srcValue);
                }

                this.setEntryRowDisabled("req_body", i, new String[]{"body_var", "body_fixed_value"});
            } else if (editedData != null) {
                // getFullKeyStr gets reqBody as built so far, which already includes this row.
                name = WebApiInvokerNewParser.getFullKeyStr(name, reqBody, pid, "body_name");
                Map<String, Object> paramMap = (Map)editedData.get(name);
                if (paramMap != null) {
                    tar.set("body_var", paramMap.get("body_var"));
                    tar.set("body_fixed_value", paramMap.get("body_fixed_value"));
                }
            }

            ++i;
        }

    }

    /**
     * Fills resp_body in one of two shapes, chosen by the definition's need_format_result flag.
     * When the flag is set, each row of web_resp_body is copied with its id, pid, type and
     * description, and only the saved output variable is restored, matched by full key. Otherwise
     * a single string row named $result stands for the raw result, and its saved variable is
     * restored under the key $result. No output row is disabled here.
     */
    private void setEditableOutputEntry(DynamicObject obj) {
        Map<String, Object> webapiConfig = (Map)this.getView().getFormShowParameter().getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null) {
            editedData = (Map)webapiConfig.get("respBody");
        }

        DynamicObjectCollection respBody = getModel().getDataEntity(true).getDynamicObjectCollection("resp_body");
        respBody.clear();
        int j = 1;
        if (D.x(obj.get("need_format_result"))) {
            DynamicObjectCollection webRespBody = obj.getDynamicObjectCollection("web_resp_body");
            Iterator iterator = webRespBody.iterator();

            while(iterator.hasNext()) {
                DynamicObject src = (DynamicObject)iterator.next();
                DynamicObject tar = respBody.addNew();
                String name = D.s(src.get("resp_b_param_name"));
                long id = D.l(src.getString("id"));
                tar.set("id", id);
                tar.set("seq", j++);
                long pid = D.l(src.get("pid"));
                if (pid != 0L) {
                    tar.set("pid", pid);
                }

                tar.set("resp_body_name", name);
                tar.set("resp_body_data_type", src.get("resp_b_param_type"));
                tar.set("resp_body_is_array", src.get("resp_b_param_is_array"));
                tar.set("resp_body_desc", src.get("resp_b_param_desc"));
                if (editedData != null) {
                    name = WebApiInvokerNewParser.getFullKeyStr(name, respBody, pid, "resp_body_name");
                    Map<String, Object> paramMap = (Map)editedData.get(name);
                    if (paramMap != null) {
                        tar.set("resp_body_var", paramMap.get("resp_body_var"));
                    }
                }
            }
        } else {
            DynamicObject tar = respBody.addNew();
            tar.set("resp_body_name", "$result");
            tar.set("seq", 1);
            // The $result row gets a new id on each fill, which is why its saved variable is
            // matched by name rather than by id.
            tar.set("id", IDService.get().genLongId());
            tar.set("resp_body_data_type", "string");
            tar.set("resp_body_desc", ResManager.loadKDString("api接口返回的原始结果", "WebApiFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
            if (editedData != null) {
                Map<String, Object> paramMap = (Map)editedData.get("$result");
                if (paramMap != null) {
                    tar.set("resp_body_var", paramMap.get("resp_body_var"));
                }
            }
        }

        this.getView().updateView("resp_body");
    }

    /**
     * Disables the given fields in row i and greys that row's background through a client action
     * sent to the entry control named entryName; i is the zero-based row index within that grid.
     */
    private void setEntryRowDisabled(String entryName, int i, String[] fields) {
        for (String f : fields) {
            getView().setEnable(Boolean.FALSE, i, f);
        }
        
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        ClientActions.createRowStyleBuilder().setRows(new int[]{i}).setBackColor("#F5F5F5").buildStyle().build().invokeControlMethod(proxy, entryName);
    }

    /**
     * Dispatches on the clicked control's key. Any exception from the branches, such as the
     * IscBizException that openWebApiForm throws when no WebAPI is chosen, is shown as a tip
     * instead of propagating.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control)src).getKey();

        try {
            if ("view".equals(key)) {
                this.openWebApiForm();
            } else if (Arrays.asList("param_var", "header_var", "body_var", "resp_body_var").contains(key)) {
                EditorUtil.selectVariableProperty(this, key);
            }else if("wait_for_premise".equals(key)   ||  "wait_for_on_failed".equals(key) ){
                // The key is passed as the last two arguments; closedCallBack matches the returned
                // action id against these same two keys.
                ScriptTextUtil.openRetryScriptForm(getModel().getValue(key),this,key,key);
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }

    }

    /**
     * Opens the selected WebAPI record for viewing. An empty selection raises an IscBizException
     * for click to show; a failed id lookup is reported here and the selection cleared instead.
     */
    private void openWebApiForm() {
        String alias = D.s(this.getModel().getValue("webapi"));
        if (StringUtil.isEmpty(alias)) {
            throw new IscBizException(ResManager.loadKDString("请选择一个WebAPI。", "WebApiEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            try {
                long id = EditorUtil.getIdByAlias(this, alias);
                EditorUtil.showView(this, "isc_apic_webapi", id, null);
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                this.getModel().setValue("webapi", (Object)null);
            }

        }
    }

    /**
     * Routes the results of the child forms opened by click: get_property goes to EditorUtil to
     * write the chosen variable into the model, and the two wait_for actions go to the
     * retry-script callback.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if ("get_property".equals(action)) {
            EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
        }else if("wait_for_premise".equals(action)   ||  "wait_for_on_failed".equals(action) ){
            ScriptTextUtil.retryScriptFormCallBack(evt,this,getModel(),action);
        }

    }

    /**
     * A read-only form closes after any operation. An editable form reports the result only for
     * returndata, whose checks already ran in beforeDoOperation.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (!this.isEditable()) {
            this.getView().close();
        } else {
            String OPERATE_KEY = "returndata";
            if (OPERATE_KEY.equals(evt.getOperateKey())) {
                this.checkOpResultAndShowTipsMsg(evt);
            }

        }
    }

    /**
     * Builds the webapi_config map from the form: title and alias, then the WebAPI description and
     * id when an alias is set, then the four grids as keyed maps. It stores that map and the three
     * top-level settings into the form's custom parameters and returns them, in the same layout
     * that beforeBindData reads back.
     */
    public Map<String, Object> getReturnData() {
        Map<String, Object> params = new HashMap();
        params.put("title", getModel().getValue("title"));
        String alias = D.s(this.getModel().getValue("webapi"));
        params.put("webapi", alias);

        try {
            if (null != alias) {
                params.put("description", EditorUtil.getDescByAlias(this, alias));
                params.put("webapiId", EditorUtil.getIdByAlias(this, alias));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }

        this.collectInputParamsReturnData(params);
        this.collectOutputParamsReturnData(params);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("webapi_config", params);
        customParams.put("title", getModel().getValue("title"));
        customParams.put("save_state_on_success", getModel().getValue("save_state_on_success"));
        customParams.put("wait_for_on_failed",getModel().getValue("wait_for_on_failed"));
        customParams.put("wait_for_premise",getModel().getValue("wait_for_premise"));
        return customParams;
    }

    /**
     * Runs the same three checks as beforeDoOperation but collects every failure into a
     * CheckResult instead of stopping at the first one. It also adds the operation's own errors
     * under front_check when the operation did not succeed.
     */
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        String key = this.getRepeatRespBodyVar();
        if ((key) != null) {
            checkResult.addErrorInfo("resp_body_var", String.format(ResManager.loadKDString("输出绑定单据体中,输出变量不允许重复,存在重复值:%s", "WebApiFormPlugin_20", "isc-iscx-platform-formplugin", new Object[0]), key));
        }
        List<String> seqList = checkReqParentVar();
        if (!seqList.isEmpty()) {
            checkResult.addErrorInfo("body_fixed_value", String.format(ResManager.loadKDString("请求体单据体不允许父级和子级同时设置参数，子级行号:%s", "WebApiFormPlugin_21", "isc-iscx-platform-formplugin", new Object[0]), seqList));
        }
        List<String> seqList2 = checkRespParentVar();
        if (!seqList2.isEmpty()) {
            checkResult.addErrorInfo("resp_body", String.format(ResManager.loadKDString("输出绑定单据体不允许父级和子级同时设置参数，子级行号: %s", "WebApiFormPlugin_22", "isc-iscx-platform-formplugin", new Object[0]), seqList2));
        }
        OperationResult operationResult = evt.getOperationResult();
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }

        return checkResult;
    }

    private void setReturnData() {
        Map<String, Object> params = this.getReturnData();
        this.getView().returnDataToParent(params);
    }

    /**
     * Turns resp_body into an insertion-ordered map keyed by each row's full name from
     * getFullKeyStr, so that setInstOutputEntry later lists rows in grid order. When two rows
     * share the same full key, only the later one is kept.
     */
    private void collectOutputParamsReturnData(Map<String, Object> params) {
        DynamicObjectCollection respBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("resp_body");
        Map<String, Object> respBodyMap = new LinkedHashMap(respBody.size());

        Map line;
        String key;
        // The put runs in the loop's update step, after the body has set key and line for the
        // current row.
        for(Iterator iterator = respBody.iterator(); iterator.hasNext(); respBodyMap.put(key, line)) {
            DynamicObject i = (DynamicObject)iterator.next();
            line = new HashMap(3);
            line.put("id", i.get("id"));
            line.put("pid", i.get("pid"));
            line.put("resp_body_data_type", i.get("resp_body_data_type"));
            line.put("resp_body_is_array", i.get("resp_body_is_array"));
            line.put("resp_body_desc", i.get("resp_body_desc"));
            line.put("resp_body_var", i.get("resp_body_var"));
            line.put("resp_body_name", i.get("resp_body_name"));
            key = WebApiInvokerNewParser.getFullKeyStr(i.getString("resp_body_name"), respBody, D.l(i.get("pid")), "resp_body_name");
        }

        params.put("respBody", respBodyMap);
    }

    /**
     * Collects the three input grids into insertion-ordered maps stored under urlParams, reqHeader
     * and reqBody. URL parameters and headers are keyed by plain name, so a repeated name keeps
     * only its last row. Body rows are keyed by the full key from getFullKeyStr and keep id and
     * pid so the nesting can be rebuilt.
     */
    private void collectInputParamsReturnData(Map<String, Object> params) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection urlParams = dataEntity.getDynamicObjectCollection("url_params");
        DynamicObjectCollection reqHeader = dataEntity.getDynamicObjectCollection("req_header");
        DynamicObjectCollection reqBody = dataEntity.getDynamicObjectCollection("req_body");

        Map<String, Object> urlParamsMap = new LinkedHashMap(urlParams.size());
        Map line;
        Iterator iterator = urlParams.iterator();

        DynamicObject i;
        while(iterator.hasNext()) {
            i = (DynamicObject)iterator.next();
            line = new HashMap(4);
            line.put("param_desc", i.get("param_desc"));
            line.put("param_fixed_value", i.get("param_fixed_value"));
            line.put("param_var", i.get("param_var"));
            line.put("param_need", i.get("param_need"));
            urlParamsMap.put(i.getString("param_name"), line);
        }

        Map<String, Object> reqHeaderMap = new LinkedHashMap(reqHeader.size());
        iterator = reqHeader.iterator();

        while(iterator.hasNext()) {
            i = (DynamicObject)iterator.next();
            line = new HashMap(4);
            line.put("header_desc", i.get("header_desc"));
            line.put("header_fixed_value", i.get("header_fixed_value"));
            line.put("header_var", i.get("header_var"));
            line.put("header_need", i.get("header_need"));
            reqHeaderMap.put(i.getString("header_name"), line);
        }

        Map<String, Object> reqBodyMap = new LinkedHashMap(reqBody.size());
        iterator = reqBody.iterator();

        while(iterator.hasNext()) {
            i = (DynamicObject)iterator.next();
            line = new HashMap(8);
            line.put("id", i.get("id"));
            line.put("pid", i.get("pid"));
            line.put("body_desc", i.get("body_desc"));
            line.put("body_fixed_value", i.get("body_fixed_value"));
            line.put("body_var", i.get("body_var"));
            line.put("body_name", i.get("body_name"));
            line.put("body_data_type", i.get("body_data_type"));
            line.put("body_is_array", i.get("body_is_array"));
            line.put("body_required", i.get("body_required"));
            reqBodyMap.put(WebApiInvokerNewParser.getFullKeyStr(i.getString("body_name"), reqBody, D.l(i.get("pid")), "body_name"), line);
        }

        params.put("urlParams", urlParamsMap);
        params.put("reqHeader", reqHeaderMap);
        params.put("reqBody", reqBodyMap);
    }

    /**
     * Only the webapi field is handled. A new alias reloads both sides from its definition,
     * overlaying values saved in webapi_config, and a failed lookup shows a tip and clears the
     * field. Clearing the field empties all four grids and refreshes the whole view.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String newValue = D.s(e.getChangeSet()[0].getNewValue());
        if ("webapi".equals(name)) {
			if (newValue != null) {
                try {
					DynamicObject obj = EditorUtil.getObjByAlias(this, "isc_apic_webapi", newValue);
					setEditableInputEntry(obj);
					setEditableOutputEntry(obj);
                } catch (Exception error) {
                    this.getView().showTipNotification(error.getMessage());
                    this.getModel().setValue("webapi", (Object)null);
                }
            } else {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                dataEntity.getDynamicObjectCollection("url_params").clear();
                dataEntity.getDynamicObjectCollection("req_header").clear();
                dataEntity.getDynamicObjectCollection("req_body").clear();
                dataEntity.getDynamicObjectCollection("resp_body").clear();
                this.getView().updateView();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operation sources carry an operate key to check; any other source passes through
        // unchecked.
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate oper = (AbstractOperate)args.getSource();
        String operateKey = oper.getOperateKey();
        String OPERATE_KEY = "returndata";
        // The checks run in order (duplicate output variable, then request body parent conflict,
        // then output parent conflict), and the first failure shows a tip and cancels, so the
        // later checks do not run.
        if(OPERATE_KEY.equals(operateKey)){
            String key = this.getRepeatRespBodyVar();
            if ((key) != null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("输出绑定单据体中,输出变量不允许重复,存在重复值:%s", "WebApiFormPlugin_20", "isc-iscx-platform-formplugin", new Object[0]), key));
                args.setCancel(true);
                return;
            }
            List<String> seqList = checkReqParentVar();
            if (!seqList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请求体单据体不允许父级和子级同时设置参数，子级行号:%s", "WebApiFormPlugin_21", "isc-iscx-platform-formplugin", new Object[0]), seqList), 10000);
                args.setCancel(true);
                return;
            }
            List<String> seqList2 = checkRespParentVar();
            if (!seqList2.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("输出绑定单据体不允许父级和子级同时设置参数，子级行号: %s", "WebApiFormPlugin_22", "isc-iscx-platform-formplugin", new Object[0]), seqList2), 10000);
                args.setCancel(true);
            }
        }
    }

    /**
     * Walks resp_body in grid order, recording each row's variable under its id in varMap. A child
     * row with a variable is reported by its seq when hasParentVar finds a variable on an ancestor
     * already recorded. For example, a parent row with id 1 bound to $x, followed by a child with
     * pid 1 bound to $y, yields the child's seq.
     */
    private List<String> checkRespParentVar() {
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("resp_body");
        List<String> seqList = new ArrayList<>();
        Map<String, Object> varMap = new HashMap<>(reqBody.size());
        for (DynamicObject i : reqBody) {
            String value = D.s(i.get("resp_body_var"));
            String id = i.getString("id");
            varMap.put(id, value);
            // Rows with pid 0 are top level and cannot conflict with a parent.
            if (i.getLong("pid") != 0 && value != null) {
                if (hasParentVar(varMap, i, reqBody)) {
                    seqList.add(i.getString("seq"));
                }
            }
        }
        return seqList;
    }

    private List<String> checkReqParentVar() {
        DynamicObjectCollection reqBody = this.getModel().getDataEntity(true).getDynamicObjectCollection("req_body");
        List<String> seqList = new ArrayList<>();
        Map<String, Object> varMap = new HashMap<>(reqBody.size());
        for (DynamicObject i : reqBody) {
            // A request body row counts as set when it has either a fixed value or a variable; the
            // fixed value wins when both exist.
            String value = D.s(i.get("body_fixed_value")) == null ? D.s(i.get("body_var")) : D.s(i.get("body_fixed_value"));
            String id = i.getString("id");
            varMap.put(id, value);
            if (i.getLong("pid") != 0 && value != null) {
                if (hasParentVar(varMap, i, reqBody)) {
                    seqList.add(i.getString("seq"));
                }
            }
        }
        return seqList;
    }

    /**
     * Returns the first output variable that appears a second time in grid order, or null when
     * there is none; rows whose variable reads as null are skipped. For example, $a, $b, $a
     * returns $a.
     */
    private String getRepeatRespBodyVar() {
        DynamicObjectCollection reqBody = getModel().getDataEntity(true).getDynamicObjectCollection("resp_body");
        List<String> list = new ArrayList<>();
        for (DynamicObject object : reqBody) {
            String key = D.s(object.getString("resp_body_var"));
            if (key == null) {
                continue;
            }
            if (list.contains(key)) {
                return key;
            } else {
                list.add(key);
            }
        }
        return null;
    }

    /**
     * Reports whether an ancestor of row i holds a value in varMap. It first checks the direct
     * parent's id; if no value is found there, it finds the parent row in the collection and
     * repeats the check for that row's parent. The walk stops with false when the parent is top
     * level or no row has the parent's id.
     */
    private boolean hasParentVar(Map<String, Object> varMap, DynamicObject i, DynamicObjectCollection collection) {
        String pid = i.getString("pid");
        // varMap holds null for rows without a value, which counts the same as an id that was
        // never recorded.
        if (varMap.get(pid) != null) {
            return true;
        }
        for (DynamicObject object : collection) {
            if (!object.getString("id").equals(pid)) {
                continue;
            }
            if (object.getLong("pid") != 0) {
                return hasParentVar(varMap, object, collection);
            } else {
                break;
            }
        }
        return false;
    }
}
