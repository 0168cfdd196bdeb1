/*
 * Shared base for service-flow config item forms, relying on getValidators and getReturnData for
 * the form-specific checks and data. Any property change marks the model dirty. On auto_save in an
 * editable form, it returns either the edited data or the opening parameters, together with the
 * validation map, and then closes. checkOpResultAndShowTipsMsg returns the data and closes only
 * when validation passes.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

public abstract class ServiceFlowConfigItemCommonFormPlugin extends AbstractFormPlugin implements ServiceFlowForm, Const {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if (D.x(getView().getFormShowParameter().getCustomParam("editable"))
                && evt.getOperateKey().equals("auto_save")) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            OperationResult operationResult = evt.getOperationResult();
            // The operation's own message is hidden because the result reaches the parent through
            // "auto_save_validate".
            operationResult.setShowMessage(false);
            CheckResult saveValidate = getValidators(evt);
            // Unchanged forms send back the opening custom parameters with the changed flag left
            // unset.
            if (getModel().getDataChanged()) {
                params = getReturnData();
                saveValidate.setChanged(true);
            }
            params.put("auto_save_validate", saveValidate.toMap());
            getView().returnDataToParent(params);
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Marking every change dirty is what lets auto_save send the edited data instead of the
        // opening parameters.
        getModel().setDataChanged(true);
    }

    public void checkOpResultAndShowTipsMsg(AfterDoOperationEventArgs evt) {
        CheckResult formCheckResult = getValidators(evt);
        if(formCheckResult.isValid()) {
            Map<String, Object> params = getReturnData();
            getView().returnDataToParent(params);
            getView().close();
        } else {
            String errorInfo = formCheckResult.getErrorInfosString();
            if (null != errorInfo) {
                getView().showTipNotification(errorInfo);
            }
        }
    }

    public DynamicObject getFlowPropertyData(long flowId) {
        return EditorUtil.getFlowPropertyData(this, flowId);
    }
}
