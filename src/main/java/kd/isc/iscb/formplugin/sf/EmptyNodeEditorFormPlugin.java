/*
 * Editor plugin for a block node whose only field is a title. beforeBindData seeds the title from
 * the show parameters, a btnok click runs the inherited check that shows any errors, and
 * getReturnData hands back the show parameters with the edited title.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

public class EmptyNodeEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object title = params.get("title");
        getModel().setValue("title", title);
        // With no title parameter the field gets the localized default block name instead of
        // staying empty.
        if(title == null) {
            getModel().setValue("title", ResManager.loadKDString("块", "EmptyNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
        // Clearing the changed flag after seeding keeps the preset title from counting as a user
        // edit.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof Button && ("btnok").equals(((Button) src).getKey())) {
            // 检查表单状态，如果有错则显示错误消息
            this.checkOpResultAndShowTipsMsg(null);
        }
    }

    /**
     * Writes the title into the same custom parameter map the form was opened with and returns it,
     * so all other entries go back to the caller as they arrived.
     */
    @Override
    public Map<String, Object> getReturnData() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title", getModel().getValue("title"));
        return params;
    }


    /**
     * Adds a title error only when the title value passed through D.s is null.
     */
    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        CheckResult checkResult = new CheckResult();
        if(D.s(getModel().getValue("title")) == null) {
            checkResult.addErrorInfo("title", ResManager.loadKDString("请填写标题。", "EmptyNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin"));
        }
        return checkResult;
    }

}
