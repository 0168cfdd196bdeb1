/*
 * Newer error-link condition editor built on the scene script plugin, talking to its custom
 * control through events. The control sends return_script_data on confirm and auto_save_script on
 * auto save, each with a PseudoBase64-encoded script. Confirm validates and returns a copy of the
 * parameters. Auto save returns either the original or the changed parameters with a validation
 * map, then records the triggering page on the grandparent. An auto_save operation asks the
 * control for its script, which starts that round trip.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.isc.iscb.formplugin.tools.NewSceneScriptExecuteFromPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.PseudoBase64;

public class ErrorLinkEditorFormV2Plugin extends NewSceneScriptExecuteFromPlugin implements Const {
    private static final String EDITOR = "editor";

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("title", params.get("title"));
        getModel().setValue("error_type", params.get("error_type"));
        Boolean editable = D.x(params.get("editable"));

        // Here the editor control key is common_script_editorv2; it and the title are enabled only
        // when the editable parameter is set.
        getView().setEnable(editable, "title", "common_script_editorv2");
        params.put("script", params.get("condition"));
        params.put("env", "sf_error_condition");
        if (D.x(params.get("editable"))) {
            params.put("context_variables", Collections.singletonList("$error"));
        }
        super.beforeBindData(e);
        // Reset after the parent binds, so seeded values do not count as user edits.
        getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("error_type".equals(e.getProperty().getName())) {
            // Same reaction as the first editor, but the script goes through
            // returnDataToCustomControl as set_script_data.
            String type = D.s(getModel().getValue("error_type"));
            if (type != null) {
                String script = ErrorType.valueOf(type).getScript();
                Map<String, Object> data = new HashMap<>();
                data.put("script", script);
                data.put("breakpoints", Collections.emptyList());
                returnDataToCustomControl("set_script_data", data);
            }
        }
    }

    @Override
    protected int getHeight() {
        return 280;
    }

    @Override
    protected int getWidth() {
        return 700;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("return_script_data".equals(event)) {
            Map<String, Object> map = (Map<String, Object>)Json.toObject(eventArgs);
            // Any failure in decoding, validating or returning, including the IscBizException
            // built from validation errors, is shown as a tip and keeps the form open.
            try {
                String script = PseudoBase64.decode((String)map.get("script"));
                // 对表单数据做验证
                CheckResult formCheckResult = getValidators(script);
                if (formCheckResult.isValid()) {
                    Map<String, Object> params = getReturnData(script);
                    getView().returnDataToParent(params);
                    getView().close();
                } else {
                    String errorInfo = formCheckResult.getErrorInfosString();
                    // An invalid result without error text throws nothing, so the form simply
                    // stays open.
                    if (null != errorInfo) {
                        throw  new IscBizException(errorInfo);
                    }
                }
            } catch (Exception error) {
                getView().showTipNotification(error.getMessage());
            }
            return;
        }
        if ("auto_save_script".equals(event)) {
            Map<String, Object> map = (Map<String, Object>)Json.toObject(eventArgs);
            String script = PseudoBase64.decode((String)map.get("script"));
            Map<String, Object> currPageParams = getReturnData(script);
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            // 对表单数据做验证
            CheckResult saveValidate = getValidators(script);
            // If the title, script, condition or error type differs from the opening parameters,
            // the rebuilt map is returned and the result marked changed; otherwise the original
            // show parameters go back with only the validation map added.
            if (checkFormDataChanged(currPageParams)) {
                params = currPageParams;
                saveValidate.setChanged(true);
            }
            // Validation rides along under auto_save_validate even when it fails, so auto save
            // closes the form regardless.
            params.put("auto_save_validate", saveValidate.toMap());
            getView().returnDataToParent(params);
            getView().close();
            // 在上两级界面记录触发自动保存的页面pageId
            getView().getParentView().getParentView().getPageCache().put("flow_auto_save_trigger", getView().getPageId());
            // The parent then runs view_node_or_link, and sendFormAction pushes the parent's
            // resulting actions to the client.
            getView().getParentView().invokeOperation("view_node_or_link");
            getView().sendFormAction(getView().getParentView());
            return;
        }
        super.customEvent(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // The null payload only asks the control to send back its current script as an
        // auto_save_script event.
        if ("auto_save".equals(operateKey)) {
            returnDataToCustomControl("auto_save_script", null);
        }
    }

    /**
     * Returns true at the first field that differs. Values go through D.s with an empty-string
     * default, and carriage returns are stripped from both scripts, so "a\r\nb" and "a\nb" count
     * as equal.
     */
    private boolean checkFormDataChanged(Map<String, Object> params) {
        Map<String, Object> defaultFormParams = getView().getFormShowParameter().getCustomParams();
        String title = D.s(params.get("title"), "");
        if (!title.equals(D.s(defaultFormParams.get("title"), ""))) {
            return true;
        }
        String script = D.s(params.get("script"), "").replace("\r", "");
        String originScript = D.s(defaultFormParams.get("script"), "").replace("\r", "");
        if (null != script && !script.equals(originScript)) {
            return true;
        }
        String condition = D.s(params.get("condition"), "");
        if (!condition.equals(D.s(defaultFormParams.get("condition"), ""))) {
            return true;
        }
        String error_type = D.s(params.get("error_type"), "");
        if (!error_type.equals(D.s(defaultFormParams.get("error_type"), ""))) {
            return true;
        }
        return false;
    }

    public Map<String, Object> getReturnData(String script) {
        // Works on a new HashMap, so the show parameters stay as opened and checkFormDataChanged
        // can compare against them; the error type is derived from an exact script match, as in
        // the first editor.
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        params.put("title", getModel().getValue("title"));
        params.put("script", script);
        params.put("condition", script);
        params.put("error_type", null);
        for (ErrorType error : ErrorType.values()) {
            if (error.getScript().equals(script)) {
                params.put("error_type", error.name());
            }
        }
        return params;
    }


    /**
     * Only a non-empty script with a blank title is an error; an empty script passes without a
     * title.
     */
    public CheckResult getValidators(String script) {
        CheckResult checkResult = new CheckResult();
        if (!StringUtil.isEmpty(script) && StringUtil.isEmpty(D.s(getModel().getValue("title")))) {
            checkResult.addErrorInfo("title", ResManager.loadKDString("请填写标题。", "ErrorLinkEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
        }
        return checkResult;
    }
}
