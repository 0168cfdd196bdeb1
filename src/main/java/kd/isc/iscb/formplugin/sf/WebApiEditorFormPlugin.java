/*
 * Backs a dialog that configures one WebAPI call step. The user picks an API by alias, and the
 * input entries (URL params, headers, top-level body fields) and the response entry are rebuilt
 * from that API's definition. Values the user chose earlier are restored by field name from the
 * "webapi_config" custom parameter. In read-only mode the entries are filled straight from the
 * saved maps and the form is put in view status. getReturnData turns the entries back into maps of
 * the same shape, so a saved step reopens with its values in place.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @description : 函数编辑界面插件
 */
public class WebApiEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const, ClickListener {

    /**
     * Registers clicks for the view button, the four variable-picker fields and the two
     * retry-script fields so that click() receives their events; these keys must match the
     * branches in click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"view", "param_var", "header_var", "body_var", "resp_body_var", "wait_for_premise", "wait_for_on_failed"});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject e) {
        // The title comes from the saved config when there is one, otherwise from the plain custom
        // params, and the localized default is used when neither gives a value. A missing config
        // is replaced by an empty map so the alias read and setEntries can use it without a null
        // check.
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> webapiConfig = (Map<String, Object>) params.get("webapi_config");
        if (webapiConfig == null) {
            webapiConfig = Collections.emptyMap();
            getModel().setValue("title", params.get("title"));
        } else {
            getModel().setValue("title", webapiConfig.get("title"));
        }
        // The alias drives the rest of the binding: in edit mode a non-empty alias makes
        // setEntries rebuild the rows from that API, and an empty one leaves the entries as they
        // are.
        String alias = D.s(webapiConfig.get("webapi"));
        getModel().setValue("webapi", alias);
        // The state and retry options sit at the top level of the custom params, not inside
        // webapi_config, which is where getReturnData writes them.
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
        if (getModel().getValue("title") == null) {
            getModel().setValue("title", ResManager.loadKDString("函数", "WebApiEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
        }
        setCombo();
        setEntries(webapiConfig, alias);
        // Marks the model unchanged after all the programmatic setValue calls above, so opening
        // the dialog does not count as an edit.
        getModel().setDataChanged(false);
    }

    /**
     * Chooses one of two fillings. If the form is editable and the alias is non-empty, it loads
     * the API record and rebuilds the input and output rows from its definition; if that fails, it
     * shows the error and clears the alias. If the form is not editable, it copies the saved
     * instance maps into the entries and switches the view to VIEW status. If the form is editable
     * but the alias is empty, nothing changes.
     */
    private void setEntries(Map<String, Object> params, String alias) {
        // 赋值输入输出页签
        // 可编辑为真且webapi的别名存在
        if (isEditable() && !StringUtil.isEmpty(alias)) {
            try {
                DynamicObject obj = EditorUtil.getObjByAlias(this, "isc_apic_webapi", alias);
                // 设置输入页签可编辑的内容
                setEditableInputEntry(obj);
                // 设置输出页签可编辑的内容
                setEditableOutputEntry(obj);
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
                getModel().setValue("webapi", null);
            }
        }
        // 可编辑为假
        else if (!isEditable()) {
            // 设置实例的输入页签内容
            setInstInputEntry(params);
            // 设置实例的输出页签内容
            setInstOutputEntry(params);
            getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 设置不可编辑的输入页签的内容
     *
     * @param params 参数
     */
    @SuppressWarnings("unchecked")
    private void setInstInputEntry(Map<String, Object> params) {
        /*URL地址*/
        Map<String, Map<String, Object>> urlParams = (Map<String, Map<String, Object>>) params.get("urlParams");
        // Each saved map is keyed by field name, and each value is a map of column values in the
        // shape collectInputParamsReturnData writes. Every entry is cleared first and seq is
        // renumbered from 1 in the map's iteration order; for example, keys "page" and "size" get
        // seq 1 and 2.
        DynamicObjectCollection urlParamsEntry = getModel().getEntryEntity("url_params");
        urlParamsEntry.clear();
        int i = 1;
        for (Map.Entry<String, Map<String, Object>> param : urlParams.entrySet()) {
            DynamicObject item = urlParamsEntry.addNew();
            item.set("seq", Integer.valueOf(i++));
            item.set("param_name", param.getKey());
            item.set("param_desc", param.getValue().get("param_desc"));
            item.set("param_fixed_value", param.getValue().get("param_fixed_value"));
            item.set("param_var", param.getValue().get("param_var"));
            item.set("param_need", param.getValue().get("param_need"));
        }
        /*请求头*/
        Map<String, Map<String, Object>> reqHeader = (Map<String, Map<String, Object>>) params.get("reqHeader");
        DynamicObjectCollection reqHeaderEntry = getModel().getEntryEntity("req_header");
        reqHeaderEntry.clear();
        i = 1;
        for (Map.Entry<String, Map<String, Object>> param : reqHeader.entrySet()) {
            DynamicObject item = reqHeaderEntry.addNew();
            item.set("seq", Integer.valueOf(i++));
            item.set("header_name", param.getKey());
            item.set("header_desc", param.getValue().get("header_desc"));
            item.set("header_fixed_value", param.getValue().get("header_fixed_value"));
            item.set("header_var", param.getValue().get("header_var"));
            item.set("header_need", param.getValue().get("header_need"));
        }
        /*请求体*/
        Map<String, Map<String, Object>> reqBody = (Map<String, Map<String, Object>>) params.get("reqBody");
        DynamicObjectCollection reqBodyEntry = getModel().getEntryEntity("req_body");
        reqBodyEntry.clear();
        i = 1;
        for (Map.Entry<String, Map<String, Object>> param : reqBody.entrySet()) {
            DynamicObject item = reqBodyEntry.addNew();
            item.set("seq", Integer.valueOf(i++));
            item.set("body_name", param.getKey());
            item.set("body_data_type", param.getValue().get("body_data_type"));
            item.set("body_desc", param.getValue().get("body_desc"));
            item.set("body_fixed_value", param.getValue().get("body_fixed_value"));
            item.set("body_var", param.getValue().get("body_var"));
            item.set("body_is_array", param.getValue().get("body_is_array"));
            item.set("body_required", param.getValue().get("body_required"));
        }
    }

    /**
     * 设置不可编辑的输出页签的内容
     *
     * @param params 参数
     */
    @SuppressWarnings("unchecked")
    private void setInstOutputEntry(Map<String, Object> params) {
        /*响应体*/
        Map<String, Map<String, Object>> respBody = (Map<String, Map<String, Object>>) params.get("respBody");
        // Fills the response entry the same way, using the stored key as resp_body_name and
        // renumbering seq from 1.
        DynamicObjectCollection respBodyEntry = getModel().getEntryEntity("resp_body");
        respBodyEntry.clear();
        int i = 1;
        for (Map.Entry<String, Map<String, Object>> param : respBody.entrySet()) {
            DynamicObject item = respBodyEntry.addNew();
            item.set("seq", Integer.valueOf(i++));
            item.set("resp_body_name", param.getKey());
            item.set("resp_body_data_type", param.getValue().get("resp_body_data_type"));
            item.set("resp_body_desc", param.getValue().get("resp_body_desc"));
            item.set("resp_body_var", param.getValue().get("resp_body_var"));
        }
    }

    /**
     * 设置API的combo
     */
    private void setCombo() {
        // Loads the choices for the webapi combo from EditorUtil for the isc_apic_webapi entity so
        // the user can pick an API by alias.
        List<ComboItem> items = EditorUtil.getComboItems(this, "isc_apic_webapi");
        ComboEdit combo = (ComboEdit) getView().getControl("webapi");
        combo.setComboItems(items);
    }

    /**
     * 辅助函数,获取可编辑参数.
     *
     * @return true:可编辑.
     */
    private boolean isEditable() {
        // Edit mode depends only on the "editable" custom parameter passed by whoever opened the
        // form.
        return D.x(getView().getFormShowParameter().getCustomParam("editable"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is read, so this assumes a single-value change
        // event.
        String newValue = D.s(e.getChangeSet()[0].getNewValue());
        // Choosing an API rebuilds both tabs from its definition; if the lookup fails, a tip is
        // shown and the selection is reset to null. Clearing the selection empties all four
        // entries.
        if ("webapi".equals(name)) {
            if (newValue != null) {
                try {
                    DynamicObject obj = EditorUtil.getObjByAlias(this, "isc_apic_webapi", newValue);
                    // 设置函数依赖的API输入页签可编辑的内容
                    setEditableInputEntry(obj);
                    // 设置函数依赖的API输出页签可编辑的内容
                    setEditableOutputEntry(obj);
                } catch (Exception error) {
                    this.getView().showTipNotification(error.getMessage());
                    this.getModel().setValue("webapi", null);
                }
            } else {
                // 完全清空数据
                DynamicObjectCollection urlParams = getModel().getDataEntity(true).getDynamicObjectCollection("url_params");
                DynamicObjectCollection reqHeader = getModel().getDataEntity(true).getDynamicObjectCollection("req_header");
                DynamicObjectCollection reqBody = getModel().getDataEntity(true).getDynamicObjectCollection("req_body");
                DynamicObjectCollection respBody = getModel().getDataEntity(true).getDynamicObjectCollection("resp_body");

                urlParams.clear();
                reqHeader.clear();
                reqBody.clear();
                respBody.clear();

                // The whole view is refreshed because all four entries changed together.
                getView().updateView();
            }
        }
    }

    /**
     * 设置函数依赖的API可编辑的输入页签的内容.
     *
     * @param obj 函数依赖的API实例对象
     */
    private void setEditableInputEntry(DynamicObject obj) {
        /*URL地址*/
        DynamicObjectCollection urlParams = getModel().getDataEntity(true).getDynamicObjectCollection("url_params");
        /*请求头*/
        DynamicObjectCollection reqHeader = getModel().getDataEntity(true).getDynamicObjectCollection("req_header");
        /*请求体*/
        DynamicObjectCollection reqBody = getModel().getDataEntity(true).getDynamicObjectCollection("req_body");
        // 完全清空这些页签的数据
        urlParams.clear();
        // The three input entries are cleared before repopulating, so switching APIs never leaves
        // rows from the previous one; each grid is refreshed only after all its rows are built.
        reqHeader.clear();
        reqBody.clear();

        // 选中的WebAPI实例的输入属性
        DynamicObjectCollection webUrlParams = obj.getDynamicObjectCollection("web_url_params");
        DynamicObjectCollection webReqHeader = obj.getDynamicObjectCollection("web_req_header");
        DynamicObjectCollection webReqBody = obj.getDynamicObjectCollection("web_req_body");

        setUrlParams(urlParams, webUrlParams);
        setReqHeader(reqHeader, webReqHeader);
        setReqBody(reqBody, webReqBody);

        getView().updateView("url_params");
        getView().updateView("req_header");
        getView().updateView("req_body");
    }

    /*URL地址*/
    @SuppressWarnings("unchecked")
    private void setUrlParams(DynamicObjectCollection urlParams, DynamicObjectCollection webUrlParams) {
        // Builds one URL-param row per row of the API. The saved "urlParams" map from
        // webapi_config supplies values the user picked before. i is the zero-based grid row used
        // for locking, and j is the one-based seq.
        Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null)
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("urlParams");
        int i = 0;
        int j = 1;
        for (DynamicObject src : webUrlParams) {
            DynamicObject tar = urlParams.addNew();
            String name = D.s(src.get("url_param_name"));
            tar.set("param_name", name);
            tar.set("param_desc", src.get("url_param_desc"));
            String srcUrlParamValue = D.s(src.get("url_param_value"));
            // A row is required exactly when the API gives it no default value.
            tar.set("param_need", Boolean.valueOf(srcUrlParamValue == null));// 是否必输,没有默认值就是必输
            tar.set("seq", Integer.valueOf(j++));
            // 如果填写了默认值,禁止填写新值
            if (srcUrlParamValue != null) {
                // A default that starts with "$" is taken as a variable reference and goes into
                // param_var; any other default goes into param_fixed_value. For example, "$token"
                // fills param_var and "10" fills param_fixed_value. Either way, both columns of
                // that row are then locked and greyed.
                if (srcUrlParamValue.startsWith("$"))
                    tar.set("param_var", srcUrlParamValue);
                else
                    tar.set("param_fixed_value", srcUrlParamValue);
                // 默认值不为空,该行不可编辑
                setEntryRowDisabled("url_params", i, new String[]{"param_var", "param_fixed_value"});
            } else {
                // 如果没填默认值，且前面选过了数据，那么进行回显
                if (editedData != null) {
                    // Saved values are matched by parameter name, so one survives only if the API
                    // still has a field of that name; a row with an API default ignores saved
                    // values.
                    Map<String, Object> paramMap = editedData.get(name);
                    if (paramMap != null) {
                        tar.set("param_var", paramMap.get("param_var"));
                        tar.set("param_fixed_value", paramMap.get("param_fixed_value"));
                    }
                }
            }
            i++;
        }
    }

    /**
     * 设置分录行不可编辑.
     *
     * @param entryName 分录键
     * @param i         分录行
     * @param fields    字段
     */
    private void setEntryRowDisabled(String entryName, int i, String[] fields) {
        // Disables each listed field on row i one at a time, then sends a client row-style action
        // to the entry control that paints the row grey (#F5F5F5) to show it is locked. i is the
        // zero-based row index within that entry grid.
        for (String f : fields)
            this.getView().setEnable(Boolean.FALSE, i, new String[]{f});
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        //行设置背景颜色
        ClientActions.createRowStyleBuilder()
                .setRows(new int[]{i})
                .setBackColor("#F5F5F5")
                .buildStyle()
                .build()
                .invokeControlMethod(proxy, entryName);
    }

    /*请求头*/
    @SuppressWarnings("unchecked")
    private void setReqHeader(DynamicObjectCollection reqHeader, DynamicObjectCollection webReqHeader) {
        // Works like setUrlParams for request headers: saved values come from "reqHeader", and
        // rows with an API default are locked.
        Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null)
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("reqHeader");
        int i = 0;
        int j = 1;
        for (DynamicObject src : webReqHeader) {
            DynamicObject tar = reqHeader.addNew();
            String name = D.s(src.get("req_h_param_name"));
            tar.set("header_name", name);
            tar.set("header_desc", src.get("req_h_param_desc"));
            String srcHeadParamValue = D.s(src.get("req_h_param_value"));
            tar.set("header_need", Boolean.valueOf(srcHeadParamValue == null));// 是否必输,没有默认值就是必输
            tar.set("seq", Integer.valueOf(j++));
            // 如果填写了默认值,禁止填写新值
            if (srcHeadParamValue != null) {
                if (srcHeadParamValue.startsWith("$"))
                    tar.set("header_var", srcHeadParamValue);
                else
                    tar.set("header_fixed_value", srcHeadParamValue);
                // 默认值不为空该行不可以编辑
                setEntryRowDisabled("req_header", i, new String[]{"header_var", "header_fixed_value"});
            } else {
                // 如果没填默认值，且前面选过了数据，那么进行回显
                if (editedData != null) {
                    Map<String, Object> paramMap = editedData.get(name);
                    if (paramMap != null) {
                        tar.set("header_var", paramMap.get("header_var"));
                        tar.set("header_fixed_value", paramMap.get("header_fixed_value"));
                    }
                }
            }
            i++;
        }
    }

    /*请求体*/
    @SuppressWarnings("unchecked")
    private void setReqBody(DynamicObjectCollection reqBody, DynamicObjectCollection webReqBody) {
        // Works like setUrlParams for request body fields: saved values come from "reqBody".
        // Unlike URL params and headers, required is copied from the API's own flag rather than
        // derived from whether a default exists.
        Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null)
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("reqBody");
        int i = 0;
        int j = 1;
        for (DynamicObject src : webReqBody) {
            // 只取第一层
            if (D.l(src.get("pid")) != 0L)
                continue;
            // Only top-level fields (pid read as 0) are copied, and nested children are skipped.
            // The skip comes before i++, so i keeps matching the row index in the target entry.
            // For example, API rows a (pid 0), a.x (pid 5) and b (pid 0) give entry rows a at 0
            // and b at 1, so b is locked at index 1.
            DynamicObject tar = reqBody.addNew();
            String name = D.s(src.get("req_b_param_name"));
            tar.set("body_name", name);
            tar.set("body_desc", src.get("req_b_param_desc"));
            tar.set("body_data_type", src.get("req_b_param_type"));
            tar.set("body_is_array", src.get("req_b_param_is_array"));
            tar.set("body_required", src.get("req_b_param_required"));// 是否必输
            tar.set("seq", Integer.valueOf(j++));
            String srcValue = D.s(src.get("req_b_param_value"));
            // 如果填写了值,不可自己填写值
            if (srcValue != null) {
                if (srcValue.startsWith("$"))
                    tar.set("body_var", srcValue);
                else
                    tar.set("body_fixed_value", srcValue);
                setEntryRowDisabled("req_body", i, new String[]{"body_var", "body_fixed_value"});
            } else {
                // 如果没填默认值，且前面选过了数据，那么进行回显
                if (editedData != null) {
                    Map<String, Object> paramMap = editedData.get(name);
                    if (paramMap != null) {
                        tar.set("body_var", paramMap.get("body_var"));
                        tar.set("body_fixed_value", paramMap.get("body_fixed_value"));
                    }
                }
            }
            i++;
        }
    }

    /**
     * 设置函数依赖的API可编辑的输出页签的内容.
     *
     * @param obj 函数依赖的API实例对象
     */
    @SuppressWarnings("unchecked")
    private void setEditableOutputEntry(DynamicObject obj) {
        // Rebuilds the response entry. When need_format_result is set, it creates one row per
        // top-level response field and restores each variable by name from the saved "respBody".
        // Otherwise a single "$result" string row stands for the raw response, and its variable is
        // restored from the saved "$result" entry. No response row is ever locked.
        Map<String, Object> webapiConfig = (Map<String, Object>) getView().getFormShowParameter()
                .getCustomParam("webapi_config");
        Map<String, Map<String, Object>> editedData = null;
        if (webapiConfig != null)
            editedData = (Map<String, Map<String, Object>>) webapiConfig.get("respBody");
        /*响应体*/
        DynamicObjectCollection respBody = getModel().getDataEntity(true).getDynamicObjectCollection("resp_body");
        if (D.x(obj.get("need_format_result"))) {
            DynamicObjectCollection webRespBody = obj.getDynamicObjectCollection("web_resp_body");
            // Clearing happens inside each branch, so both paths start from an empty response
            // entry.
            respBody.clear();
            int j = 1;
            for (DynamicObject src : webRespBody) {
                // 只取第一层
                if (D.l(src.get("pid")) != 0L)
                    continue;
                DynamicObject tar = respBody.addNew();
                String name = D.s(src.get("resp_b_param_name"));
                tar.set("resp_body_name", name);
                tar.set("resp_body_data_type", src.get("resp_b_param_type"));
                tar.set("resp_body_desc", src.get("resp_b_param_desc"));
                tar.set("seq", Integer.valueOf(j++));
                if (editedData != null) {
                    Map<String, Object> paramMap = editedData.get(name);
                    if (paramMap != null)
                        tar.set("resp_body_var", paramMap.get("resp_body_var"));
                }
            }
        } else {
            // 如果不开启格式化,默认加入$result
            respBody.clear();
            DynamicObject tar = respBody.addNew();
            tar.set("resp_body_name", "$result");
            tar.set("seq", Integer.valueOf(1));
            tar.set("resp_body_data_type", "string");
            tar.set("resp_body_desc", ResManager.loadKDString("api接口返回的原始结果",
                    "WebApiEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
            // 如果前面选过了数据，那么进行回显
            if (editedData != null) {
                Map<String, Object> paramMap = editedData.get("$result");
                if (paramMap != null)
                    tar.set("resp_body_var", paramMap.get("resp_body_var"));
            }
        }
        getView().updateView("resp_body");
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key. Any exception from the branches, including the
        // IscBizException openWebapiForm throws when no API is chosen, is caught and shown as a
        // tip instead of propagating.
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control) src).getKey();
        try {
            if ("view".equals(key)) {
                // 打开webAPI画面
                openWebapiForm();
            } else if (Arrays.asList("param_var", "header_var", "body_var", "resp_body_var").contains(key)) {
                EditorUtil.selectVariableProperty(this, key);
            } else if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)) {
                // closedCallBack handles these same two keys as action ids when the script dialog
                // returns.
                ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
            }
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 打开WebAPI form
     */
    private void openWebapiForm() {
        // Opens the selected API's own form. An empty alias throws, and click() turns that into a
        // tip; a failed id lookup or open shows an error and clears the selection.
        String alias = D.s(getModel().getValue("webapi"));
        if (StringUtil.isEmpty(alias))
            throw new IscBizException(ResManager.loadKDString("请选择一个WebAPI。", "WebApiEditorFormPlugin_1", "isc-iscb-platform-formplugin"));
        try {
            long id = EditorUtil.getIdByAlias(this, alias);
            EditorUtil.showView(this, "isc_apic_webapi", id, null);
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            getModel().setValue("webapi", null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Routes dialog results by action id: "get_property" writes the chosen variable back into
        // the model, and the two retry keys pass the script result to ScriptTextUtil for the field
        // of the same name.
        String action = evt.getActionId();
        if ("get_property".equals(action)) {
            EditorUtil.setReturnDataAfterChosedVar(this.getModel(), evt);
        } else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
            ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // 不可编辑的webAPI，退出时不需要验证，直接关闭即可
        if (!isEditable()) {
            this.getView().close();
            return;
        }
        // 点击确认时，验证数据后再返回数据至首页
        if ("returndata".equals(evt.getOperateKey())) {
            checkOpResultAndShowTipsMsg(evt);
        }
    }

    @Override
    public Map<String, Object> getReturnData() {
        // Builds the saved config: the title, plus the API's alias, description and id, then the
        // four entries as name-keyed maps. If the id lookup fails, a tip is shown and "webapiId"
        // is left out, but the rest is still returned.
        Map<String, Object> params = new HashMap<>();
        params.put("title", getModel().getValue("title"));
        String alias = D.s(getModel().getValue("webapi"));
        params.put("webapi", alias);
        params.put("description", EditorUtil.getDescByAlias(this, alias));
        try {
            params.put("webapiId", EditorUtil.getIdByAlias(this, alias));
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }
        collectInputParamsReturnData(params);
        collectOutputParamsReturnData(params);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The config is stored under "webapi_config" in the map from getCustomParams, next to the
        // title and retry options, and that map is returned. These are the keys beforeBindData and
        // the row builders read, so reopening with this map restores the same values.
        customParams.put("webapi_config", params);
        customParams.put("title", getModel().getValue("title"));
        customParams.put("save_state_on_success", getModel().getValue("save_state_on_success"));
        customParams.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        customParams.put("wait_for_premise", getModel().getValue("wait_for_premise"));
        return customParams;
    }

    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        // A failed operation adds all its error or validation messages under "front_check"; a
        // successful one returns an empty result.
        CheckResult checkResult = new CheckResult();
        OperationResult operationResult = evt.getOperationResult();
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }

    /**
     * 一体化设置,返回页面后生效.
     */
    @SuppressWarnings("unused")
    private void setReturnData() {
        // Passes the same map that getReturnData builds to the parent view.
        Map<String, Object> params = getReturnData();
        getView().returnDataToParent(params);
    }

    /**
     * 获取所有输入值.
     *
     * @param params 返回值参数
     */
    private void collectInputParamsReturnData(Map<String, Object> params) {
        /*URL地址*/
        DynamicObjectCollection urlParams = getModel().getDataEntity(true).getDynamicObjectCollection("url_params");
        /*请求头*/
        DynamicObjectCollection reqHeader = getModel().getDataEntity(true).getDynamicObjectCollection("req_header");
        /*请求体*/
        DynamicObjectCollection reqBody = getModel().getDataEntity(true).getDynamicObjectCollection("req_body");
        // Each entry becomes a LinkedHashMap keyed by field name, so keys keep the grid's row
        // order, and each value holds that row's columns. If two rows share a name, only the later
        // row's values are kept. The initial capacities are sizing hints only.
        Map<String, Object> urlParamsMap = new LinkedHashMap<>(urlParams.size());
        for (DynamicObject i : urlParams) {
            Map<String, Object> line = new HashMap<>(4);
            line.put("param_desc", i.get("param_desc"));
            line.put("param_fixed_value", i.get("param_fixed_value"));
            line.put("param_var", i.get("param_var"));
            line.put("param_need", i.get("param_need"));
            urlParamsMap.put(i.getString("param_name"), line);
        }
        Map<String, Object> reqHeaderMap = new LinkedHashMap<>(reqHeader.size());
        for (DynamicObject i : reqHeader) {
            Map<String, Object> line = new HashMap<>(4);
            line.put("header_desc", i.get("header_desc"));
            line.put("header_fixed_value", i.get("header_fixed_value"));
            line.put("header_var", i.get("header_var"));
            line.put("header_need", i.get("header_need"));
            reqHeaderMap.put(i.getString("header_name"), line);
        }
        Map<String, Object> reqBodyMap = new LinkedHashMap<>(reqBody.size());
        for (DynamicObject i : reqBody) {
            Map<String, Object> line = new HashMap<>(7);
            line.put("body_data_type", i.get("body_data_type"));
            line.put("body_desc", i.get("body_desc"));
            line.put("body_fixed_value", i.get("body_fixed_value"));
            line.put("body_var", i.get("body_var"));
            line.put("body_is_array", i.get("body_is_array"));
            line.put("body_required", i.get("body_required"));
            reqBodyMap.put(i.getString("body_name"), line);
        }
        params.put("urlParams", urlParamsMap);
        params.put("reqHeader", reqHeaderMap);
        params.put("reqBody", reqBodyMap);
    }

    /**
     * 获取所有输出值.
     *
     * @param params 返回值参数
     */
    private void collectOutputParamsReturnData(Map<String, Object> params) {
        /*响应体*/
        DynamicObjectCollection respBody = getModel().getDataEntity(true).getDynamicObjectCollection("resp_body");
        // Collects response rows the same way, keyed by resp_body_name; when formatting is off
        // this gives a single "$result" key.
        Map<String, Object> respBodyMap = new LinkedHashMap<>(respBody.size());
        for (DynamicObject i : respBody) {
            Map<String, Object> line = new HashMap<>(3);
            line.put("resp_body_data_type", i.get("resp_body_data_type"));
            line.put("resp_body_desc", i.get("resp_body_desc"));
            line.put("resp_body_var", i.get("resp_body_var"));
            respBodyMap.put(i.getString("resp_body_name"), line);
        }
        params.put("respBody", respBodyMap);
    }

}
