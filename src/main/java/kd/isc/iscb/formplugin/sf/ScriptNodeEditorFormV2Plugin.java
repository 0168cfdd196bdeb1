/*
 * Backs the script-node editor of a service flow. Before binding, it puts the editor settings into
 * the custom parameters: context variable names and completion tips built from the flow, plus the
 * retry fields. The tips come from one of two places: the enclosing loop-block definition cached
 * under an ancestor page's id plus the flow resources, or the flow variables plus the flow
 * resources. The script control reports back through custom events. "return_script_data" validates
 * the data, returns it to the parent and closes the form. "auto_save_script", started by the
 * auto_save operation, always returns the data with a validation map and then asks the parent to
 * refresh.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.tools.NewSceneScriptExecuteFromPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.PseudoBase64;

public class ScriptNodeEditorFormV2Plugin extends NewSceneScriptExecuteFromPlugin implements Const{

    @Override
    public void beforeBindData(EventObject e) {
        // The editor entries ("env", "remark", and the tip lists when the form is editable) are
        // put into the parameters before super.beforeBindData runs. The title is copied into
        // "remark", so the editor starts with the node title as its remark.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("env", "sf_script_node");
        params.put("remark", params.get("title"));
        //构建变量和依赖资源等提示
        if (D.x(params.get("editable"))) {
            if (D.x(params.get("is_loop_block"))) {
                buildLoopBlockScriptTips(params);
            } else {
                // D.l turns the "flow" parameter into the id of the flow record. A flow that
                // cannot be loaded yields two empty lists rather than an error.
                Pair<List<String>, List<Map<String, Object>>> innervarPair = getInnerVars(D.l(params.get("flow")));
                params.put("context_variables", innervarPair.getA());
                params.put("dynamic_tips", innervarPair.getB());
            }
        }
        super.beforeBindData(e);
        boolean editable = D.x(params.get("editable"));
        if (!editable) {
            getView().setStatus(OperationStatus.VIEW);
        }
        // The three retry-related values come from the parameters. setDataChanged(false) follows
        // so that these initial writes do not count as user edits.
        getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
        getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
        getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
        getModel().setDataChanged(false);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();

        // The event arguments are JSON holding a PseudoBase64-encoded "script" and a "remark".
        // getReturnData later moves the remark into "title".
        if ("return_script_data".equals(event)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(eventArgs);
            String remark = D.s(map.get("remark"));
            String script = PseudoBase64.decode((String) map.get("script"));
            Map<String, Object> returns = returnScriptDataToParams(script, remark, false);
            try {
                Map<String, Object> params = getReturnData(returns);
                CheckResult formCheckResult = getValidators(params);
                // Only a valid result returns data and closes the form. An invalid one is rethrown
                // as IscBizException, caught below and shown as a tip, so the form stays open. If
                // the error text is null, nothing is shown and the form also stays open.
                if(formCheckResult.isValid()) {
                    getView().returnDataToParent(params);
                    getView().close();
                } else {
                    String errorInfo = formCheckResult.getErrorInfosString();
                    if (null != errorInfo) {
                        throw new IscBizException(errorInfo);
                    }
                }
            } catch (Exception error) {
                // This catches failures from getReturnData and validation as well as the rethrown
                // validation error, and shows each one as its message.
                getView().showTipNotification(error.getMessage());
            }
            return;
        }

        // Unlike "return_script_data", this path returns data and closes the form even when
        // validation fails. The verdict travels to the parent under "auto_save_validate".
        if ("auto_save_script".equals(event)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(eventArgs);
            String script = PseudoBase64.decode((String) map.get("script"));
            String remark = D.s(map.get("remark"));
            Map<String, Object> returns = returnScriptDataToParams(script, remark, false);
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            Map<String, Object> currPageParams = getReturnData(returns);
            CheckResult saveValidate = getValidators(currPageParams);
            // When nothing differs from the opening parameters, the original custom parameters are
            // sent back unchanged and the changed flag is not set. When something differs, the
            // edited values are sent and the flag is set.
            if(checkFormDataChanged(currPageParams)) {
                params = currPageParams;
                saveValidate.setChanged(true);
            }
            params.put("auto_save_validate", saveValidate.toMap());

            getView().returnDataToParent(params);
            getView().close();
            // After closing, this page id is stored in the grandparent's page cache under
            // "flow_auto_save_trigger". The parent is then asked to run "view_node_or_link", and
            // sendFormAction pushes that action to the parent view.
            getView().getParentView().getParentView().getPageCache().put("flow_auto_save_trigger", getView().getPageId());
            getView().getParentView().invokeOperation("view_node_or_link");
            getView().sendFormAction(getView().getParentView());
            return;
        }

        super.customEvent(e);
    }

    /**
     * Compares the edited values with the parameters the form was opened with and returns true at
     * the first difference. D.s with a "" default makes a missing value equal to an empty one.
     */
    private boolean checkFormDataChanged(Map<String, Object> params) {
        Map<String, Object> defaultFormParams = getView().getFormShowParameter().getCustomParams();

        // 对比标题
        String title = D.s(params.get("title"), "");
        if(!title.equals(D.s(defaultFormParams.get("title"), ""))) {
            return true;
        }
        // 对比脚本，忽略\r的差异
        String script = D.s(params.get("script"), "").replace("\r", "");
        String originScript = D.s(defaultFormParams.get("script"), "").replace("\r", "");
        if(!script.equals(originScript)) {
            return true;
        }
        // 对比成功保存
        if(D.x(params.get("save_state_on_success")) != D.x(defaultFormParams.get("save_state_on_success"))) {
            return true;
        }
        // 对比执行失败时等待
        String wait_for_on_failed = D.s(params.get("wait_for_on_failed"), "");
        if(!wait_for_on_failed.equals(D.s(defaultFormParams.get("wait_for_on_failed"), ""))) {
            return true;
        }
        // 对比执行前提条件等待
        String wait_for_premise = D.s(params.get("wait_for_premise"), "");
        if(!wait_for_premise.equals(D.s(defaultFormParams.get("wait_for_premise"), ""))) {
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // The "auto_save_script" key passed to returnDataToCustomControl is the event name that
        // customEvent handles.
        if ("auto_save".equals(operateKey)) {
            returnDataToCustomControl("auto_save_script", null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners on these two fields let click open the retry script sub-form for them.
        this.addClickListeners(new String[]{"wait_for_premise", "wait_for_on_failed"});
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String key = control.getKey();
        boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));
        // Sub-forms open only on editable forms. The field key is passed as both trailing
        // arguments, and closedCallBack matches on the same keys as action ids.
        if(editable && ("wait_for_premise".equals(key)||"wait_for_on_failed".equals(key))) {
            ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        // Routes the sub-form result back to the field whose key equals the action id.
        if ("wait_for_premise".equals(action)||"wait_for_on_failed".equals(action)) {
            ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
        }
    }

    /**
     * Mutates and returns the map it is given. "remark" becomes "title" and is then removed, and
     * the three retry values are read from the model, not from the editor event.
     */
    public Map<String, Object> getReturnData(Map<String, Object> params) {
        // 取得当前编辑参数，返回给父页面
        String remark = (String)params.get("remark");
        params.put("title", remark);
        params.put("script", params.get("script"));
        params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
        params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
        params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
        params.remove("remark");
        return params;
    }

    /**
     * Only a null title is rejected. An empty string passes. A null title results when the editor
     * event carries no remark.
     */
    public CheckResult getValidators(Map<String, Object> params) {
        CheckResult checkResult = new CheckResult();
        String title = (String) params.get("title");
        if (title == null) {
            checkResult.addErrorInfo("title", ResManager.loadKDString("请填写标题。",
                    "EditorUtil_3", "isc-iscb-platform-formplugin", new Object[0]));
        }
        return checkResult;
    }

    @Override
    protected int getHeight() {
        return 280;
    }

    @Override
    protected int getWidth() {
        return 700;
    }

    public void buildLoopBlockScriptTips(Map<String, Object> params) {
        List<String> innerVars = new ArrayList<>();
        List<Map<String, Object>> tips = new ArrayList<>();
        // The cache key is the page id of the view three levels up. Util.getDefineStringFromCache
        // yields the flow definition JSON, in which the node with "loop_block_id" is looked up.
        String pageId = getView().getParentView().getParentView().getParentView().getPageId();
        String stringFromCache = Util.getDefineStringFromCache(pageId);
        if(!StringUtil.isEmpty(stringFromCache)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(stringFromCache);
            Object id = params.get("loop_block_id");
            Map<String, Object> node = Util.findNode(map, id);
            // The order is loop inputs, then outputs, then the loop variable, so the suggestions
            // appear in that order ahead of the resources.
            buildLoopInputTips(innerVars, tips, node);
            buildLoopOutputTips(innerVars, tips, node);
            buildLoopVarTips(innerVars, tips, node);
        }
        // Resource tips are added even when no cached definition exists. In that case the lists
        // hold only the flow resources.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(params.get("flow"), "isc_service_flow");
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Pair<List<String>, List<Map<String, Object>>> resourcesPair = buildResourcesTips(resources);
        innerVars.addAll(resourcesPair.getA());
        tips.addAll(resourcesPair.getB());
        params.put("context_variables", innerVars);
        params.put("dynamic_tips", tips);
    }

    public void buildLoopVarTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
        // A non-empty "inner_split_var" wins, and "loop_var" is then ignored. For example,
        // inner_split_var "row" with loop_var "item" yields only "row". With an empty
        // inner_split_var, "item" is used.
        String inner_split_var = D.s(node.get("inner_split_var"));
        if(!StringUtil.isEmpty(inner_split_var)) {
            innerVars.add(inner_split_var);
            Map<String, Object> tip = new HashMap<>();
            tip.put("title", inner_split_var + ResManager.loadKDString("// 循环块映射变量", "ScriptNodeEditorFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
            tip.put("text", inner_split_var);
            tips.add(tip);
        } else {
            String loop_var = D.s(node.get("loop_var"));
            if(!StringUtil.isEmpty(loop_var)) {
                innerVars.add(loop_var);
                Map<String, Object> tip = new HashMap<>();
                tip.put("title", loop_var + ResManager.loadKDString("// 循环块变量", "ScriptNodeEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
                tip.put("text", loop_var);
                tips.add(tip);
            }
        }
    }

    public void buildLoopOutputTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
        String loop_block_output = D.s(node.get("output"));
        if(!StringUtil.isEmpty(loop_block_output)) {
            // The output names are comma-separated and empty pieces are skipped, so "a,,b" yields
            // tips for "a" and "b". Each tip title is the name plus a localized comment suffix,
            // and its text is the bare name.
            for(String s : loop_block_output.split(",")) {
                if(!StringUtil.isEmpty(s)) {
                    innerVars.add(s);
                    Map<String, Object> tip = new HashMap<>();
                    tip.put("title", s + ResManager.loadKDString("// 循环块输出变量", "ScriptNodeEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                    tip.put("text", s);
                    tips.add(tip);
                }
            }
        }
    }

    public void buildLoopInputTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
        String loop_block_input = D.s(node.get("input"));
        if(!StringUtil.isEmpty(loop_block_input)) {
            // Same splitting as the outputs. For example, ",x" yields only "x".
            for (String s : loop_block_input.split(",")) {
                if (!StringUtil.isEmpty(s)) {
                    innerVars.add(s);
                    Map<String, Object> tip = new HashMap<>();
                    tip.put("title", s + ResManager.loadKDString("// 循环块输入变量", "ScriptNodeEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
                    tip.put("text", s);
                    tips.add(tip);
                }
            }
        }
    }

    private Pair<List<String>, List<Map<String, Object>>> getInnerVars(long flowid) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowid, "isc_service_flow");
        if (flow == null) {
            return new Pair<>(Collections.emptyList(), Collections.emptyList());
        }
        // The pairs are copied into new ArrayLists before the resource entries are appended, so
        // the flow variables come first.
        Pair<List<String>, List<Map<String, Object>>> inputs = buildVarTips(flow);
        List<String> innerVars = new ArrayList<>(inputs.getA());
        List<Map<String, Object>> tips = new ArrayList<>(inputs.getB());
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Pair<List<String>, List<Map<String, Object>>> resourcesPair = buildResourcesTips(resources);
        innerVars.addAll(resourcesPair.getA());
        tips.addAll(resourcesPair.getB());
        return new Pair<>(innerVars, tips);
    }

    private Pair<List<String>, List<Map<String, Object>>> buildVarTips(DynamicObject flow) {
        DynamicObjectCollection entries = flow.getDynamicObjectCollection("variables");
        // Every variable name becomes a context variable. A variable whose category is
        // "isc_metadata_schema" gets a group tip with its properties as children instead of a flat
        // tip.
        List<String> innerVars = new ArrayList<>(entries.size());
        List<Map<String, Object>> tips = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            String field = entry.getString("var_name");
            String fieldDesc = entry.getString("var_desc");
            innerVars.add(field);
            String descMark = ResManager.loadKDString("流程变量 - ", "ScriptNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]);
            // For example, variable "order" described as "Sales order" gives the title "order // "
            // followed by the localized prefix and "Sales order".
            String titleDesc = field + " // " + descMark + fieldDesc;
            if(entry.getString("var_category").equals("isc_metadata_schema")) {
                buildMetaProp(tips, entry, field, titleDesc);
            } else {
                HashMap<String, Object> tip = new HashMap<>();
                tip.put("title", titleDesc);
                tip.put("text", field);
                tips.add(tip);
            }
        }
        return new Pair<>(innerVars, tips);
    }

    public static Pair<List<String>, List<Map<String, Object>>> buildResourcesTips(DynamicObjectCollection resources) {
        List<String> innerVars = new ArrayList<>(resources.size());
        List<Map<String, Object>> tips = new ArrayList<>(resources.size());
        for (DynamicObject entry : resources) {
            String field = entry.getString("res_alias");
            // The alias is recorded as a context variable before the null check, so a resource
            // without a referenced record is still known by name but gets no tip.
            innerVars.add(field);
            DynamicObject basedata = entry.getDynamicObject("res_ref");
            if(basedata == null) {
                continue;
            }
            // The description has the form "name（number）" and uses full-width parentheses.
            String fieldDesc = basedata.getString("name")+"（"+basedata.getString("number")+"）";
            String descMark = ResManager.loadKDString("依赖资源 - ", "ScriptNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
            String res_category = entry.getString("res_category");
            buildTipsByResource(tips, field, basedata, fieldDesc, descMark, res_category);
        }
        return new Pair<>(innerVars, tips);
    }

    private void buildMetaProp(List<Map<String, Object>> tips, DynamicObject entry, String field, String titleDesc) {
        Map<String, Object> childTip = new HashMap<>();
        childTip.put("title", titleDesc);
        // The group key is the variable name plus '.', so the children are offered after typing
        // "order.". The children are loaded from the metadata schema found by "var_type_id".
        childTip.put("group", field + '.');
        List<Map<String, Object>> childList = new ArrayList<>();
        childTip.put("children", childList);
        long id = entry.getLong("var_type_id");
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
        DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
        for(DynamicObject object : collection) {
            String propName = object.getString("prop_name");
            String data_schema = object.getString("data_schema");
            String data_type = object.getString("data_type");
            // File-list properties, attachment schemas and "ENTRIES" data types are left out of
            // the child list.
            if(!"$FILE_LIST".equalsIgnoreCase(propName) && !"bd_attachment".equals(data_schema)
                    && !"bos_attachment".equals(data_schema) && !"ENTRIES".equals(data_type)){
                buildProp(childList, object, propName);
            }
        }
        tips.add(childTip);
    }

    private void buildProp(List<Map<String, Object>> childList, DynamicObject object, String propName) {
        Map<String, Object> each = new HashMap<>();
        // The title reads "prop // label-type", for example "qty // Quantity-" followed by the
        // data type.
        String prop_label = propName + " // " + object.getString("prop_label") + '-' + object.getString("data_type");
        each.put("title", prop_label);
        each.put("text", propName);
        childList.add(each);
    }

    private static void buildTipsByResource(List<Map<String, Object>> tips, String field, DynamicObject basedata, String fieldDesc, String descMark, String res_category) {
        // Callable categories get a call snippet, web APIs get two call snippets, and every other
        // category gets a plain alias tip.
        if (Arrays.asList("isc_custom_function", "isc_apic_script", "isc_apic_mservice", "isc_service_flow", "isc_apic_for_external_api").contains(res_category)) {
            Map<String, Object> tip = buildResourceWithInput(res_category, basedata.getLong("id"), field, descMark+fieldDesc);
            tips.add(tip);
        } else if("isc_apic_webapi".equalsIgnoreCase(res_category)) {
            buildWebapiTips( tips,  field,  basedata,  fieldDesc,  descMark,  res_category);
        } else {
            Map<String, Object> tip = new HashMap<>();
            tip.put("title", field + " // " + descMark + fieldDesc);
            tip.put("text", field);
            tips.add(tip);
        }
    }

    /**
     * Builds "alias(args); // desc" and uses it as both title and text. Categories that match
     * neither branch, such as "isc_service_flow", produce "alias(); // desc".
     */
    private static Map<String, Object> buildResourceWithInput(String res_category, long id, String field, String titleDesc) {
        StringBuilder sb = new StringBuilder();
        sb.append(field).append('(');
        if(Arrays.asList("isc_apic_script", "isc_apic_mservice", "isc_apic_for_external_api").contains(res_category)) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, res_category);
            DynamicObjectCollection collection = object.getDynamicObjectCollection("inputs");
            int j = 0;
            for (int i = 0; i < collection.size(); i++) {
                String input_field = collection.get(i).getString("input_field");
                // Input fields containing a dot are skipped. j counts only the names actually
                // written, so commas fall between them. For example, inputs id, item.qty and name
                // give "alias(id,name); // desc".
                if (input_field.contains(".")) {
                    continue;
                }
                if (j > 0) {
                    sb.append(',');
                }
                sb.append(input_field);
                j++;
            }
        } else if (res_category.equalsIgnoreCase("isc_custom_function")) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, res_category);
            DynamicObjectCollection collection = object.getDynamicObjectCollection("function_entries");
            for (int i = 0; i < collection.size(); i++) {
                // Every function entry is listed in order. For example, entries f and g give
                // "alias(f,g); // desc".
                if(i > 0) {
                    sb.append(',');
                }
                sb.append(collection.get(i).getString("function_name"));
            }
        }

        sb.append("); // ").append(titleDesc);
        Map<String, Object> tip = new HashMap<>();
        tip.put("title", sb.toString());
        tip.put("text", sb.toString());
        return tip;
    }

    private static void buildWebapiTips(List<Map<String, Object>> tips, String field, DynamicObject basedata, String fieldDesc, String descMark, String res_category) {
        // Two tips are produced: a body-only call, and a body, head and queryParam call whose
        // description fills six positional placeholders. Each description lists only the
        // parameters that have no preset value.
        DynamicObject webapi = BusinessDataServiceHelper.loadSingle(basedata.getLong("id"), res_category);
        String bodyDesc = buildWebapiBodyDesc(webapi);
        Map<String, Object> tip = new HashMap<>();
        String fun1 = field + "(body); // (只需传入未设置参数值的参数) - body请求体 - " + bodyDesc + " - " + descMark + fieldDesc;
        tip.put("title", fun1);
        tip.put("text", fun1);
        tips.add(tip);
        Map<String, Object> tip1 = new HashMap<>();
        String queryStringDesc = buildQueryStringDesc(webapi);
        String headDesc = buildHeadDesc(webapi);
        String fun2 = String.format(ResManager.loadKDString("%1$s(body,head,queryParam); // (只需传入未设置参数值的参数) - body请求体 -%2$s  head请求头 -%3$s url参数 -  %4$s - %5$s %6$s", "ScriptNodeEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), field, bodyDesc, headDesc, queryStringDesc, descMark, fieldDesc);
        tip1.put("title", fun2);
        tip1.put("text", fun2);
        tips.add(tip1);

    }

    private static String buildHeadDesc(DynamicObject webapi) {
        DynamicObjectCollection web_req_body = webapi.getDynamicObjectCollection("web_req_header");
        Map<String, Object> desc = new HashMap<>();
        for(DynamicObject object : web_req_body) {
            // Only headers with an empty preset value are included, as a JSON object that maps
            // each header name to its description.
            if(StringUtil.isEmpty(object.getString("req_h_param_value"))) {
                desc.put(object.getString("req_h_param_name"), object.getString("req_h_param_desc"));
            }
        }
        return Json.toString(desc, true);
    }

    private static String buildQueryStringDesc(DynamicObject webapi) {
        DynamicObjectCollection web_req_body = webapi.getDynamicObjectCollection("web_url_params");
        Map<String, Object> desc = new HashMap<>();
        for(DynamicObject object : web_req_body) {
            // Only URL parameters with an empty preset value are included, mapping each name to
            // its description.
            if(StringUtil.isEmpty(object.getString("url_param_value"))) {
                desc.put(object.getString("url_param_name"), object.getString("url_param_desc"));
            }
        }
        return Json.toString(desc, true);
    }

    private static String buildWebapiBodyDesc(DynamicObject webapi) {
        DynamicObjectCollection web_req_body = webapi.getDynamicObjectCollection("web_req_body");
        Map<String, Object> desc = new HashMap<>();
        for(DynamicObject object : web_req_body) {
            // Only top-level body parameters (pid 0) with an empty preset value are listed. Nested
            // fields are left out.
            if(StringUtil.isEmpty(object.getString("req_b_param_value")) && object.getLong("pid") == 0) {
                desc.put(object.getString("req_b_param_name"), object.getString("req_b_param_desc"));
            }
        }
        return Json.toString(desc, true);
    }
}
