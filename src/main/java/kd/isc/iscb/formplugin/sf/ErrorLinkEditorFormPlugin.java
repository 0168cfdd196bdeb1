/*
 * Script-editor plugin for the condition on an error link of a service flow. beforeBindData maps
 * the link's parameters onto what the inherited script editor uses: condition becomes script and
 * env is sf_error_condition. Picking an error type pushes that type's predefined script into the
 * editor control. handleScript writes the title and script back, derives the error type from the
 * script and returns the parameters to the parent form.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ErrorLinkEditorFormPlugin extends AbstractScriptEditorFormPlugin implements Const {
    private static final String EDITOR = "editor";

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("title", params.get("title"));
        getModel().setValue("error_type", params.get("error_type"));
        Boolean editable = D.x(params.get("editable"));

        // Title and editor control are enabled only when the editable parameter is set.
        getView().setEnable(editable, "title", EDITOR);
        // These entries are placed before the parent's beforeBindData is called, so that call
        // finds the condition as script, the error-condition environment and, when editable, the
        // $error context variable.
        params.put("script", params.get("condition"));
        params.put("env", "sf_error_condition");
        if (D.x(params.get("editable"))) {
            params.put("context_variables", Collections.singletonList("$error"));
        }
        super.beforeBindData(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The chosen type name is resolved with ErrorType.valueOf, and its script is sent to the
        // editor control as a set_script_data command with a fresh random id and no breakpoints;
        // clearing the type sends nothing.
        if ("error_type".equals(e.getProperty().getName())) {
            String type = D.s(getModel().getValue("error_type"));
            if (type != null) {
                String script = ErrorType.valueOf(type).getScript();
                Map<String, Object> data = new HashMap<>();
                data.put("cmd", "set_script_data");
                data.put("id", UUID.randomUUID().toString());
                data.put("script", script);
                data.put("breakpoints", Collections.emptyList());
                CustomControl customControl = (CustomControl)getControl(EDITOR);
                customControl.setData(data);
            }
        }
    }

    /**
     * Fixed dialog size of 700 by 280 for the base editor.
     */
    @Override
    protected int getHeight() {
        return 280;
    }

    @Override
    protected int getWidth() {
        return 700;
    }

    /**
     * A non-empty script with a blank title only shows a tip and keeps the form open; otherwise
     * script and condition both receive the text. The error type is reset to null and then set to
     * the ErrorType whose script equals the text exactly, so a hand-edited script returns no type.
     */
    @Override
    protected void handleScript(String script) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title", getModel().getValue("title"));
        params.put("script", script);
        params.put("condition", script);
        if (!StringUtil.isEmpty(script) && StringUtil.isEmpty(D.s(params.get("title")))) {
            getView().showTipNotification(ResManager.loadKDString("请填写标题。", "ErrorLinkEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
        } else {
            params.put("error_type", null);
            for (ErrorType error : ErrorType.values()) {
                if (error.getScript().equals(script)) {
                    params.put("error_type", error.name());
                }
            }
            getView().returnDataToParent(params);
            getView().close();
        }
    }
}
