/*
 * Drives a JSON code editor dialog. The format operation re-parses the editor text and rewrites it
 * pretty-printed. The return_data operation asks for confirmation first, and only a Yes answer in
 * confirmCallBack sends the editor text to the parent form and closes the dialog. The question
 * text comes from the ok_tips custom parameter, or from a default warning that the existing
 * parameter model will be overwritten.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * 数据模型代码编辑器页面控件逻辑
 */

public class DataContentFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            if ("return_data".equals(args.getOperateKey())) {
                returnData();
            } else if ("format".equals(args.getOperateKey())) {
                formatData();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void formatData() {
        CodeEdit result = (CodeEdit) this.getView().getControl("codeeditap");
        String text = result.getText();
        // Script.parseJson parses the text, and fastjson writes it back with PrettyFormat and
        // WriteMapNullValue, so keys with null values are kept.
        String formatStr = JSON.toJSONString(Script.parseJson(text), new SerializerFeature[]{
                SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
        result.setText(formatStr);
    }


    /**
     * Null editor text raises an IscBizException. Otherwise only a confirmation with callback id
     * return_data is shown; the data is returned later, in confirmCallBack.
     */
    private void returnData() {
        CodeEdit codeEdit = (CodeEdit) getView().getControl("codeeditap");
        String text = codeEdit.getText();
        if (text != null) {
            String tips = (String) this.getView().getFormShowParameter().getCustomParam("ok_tips");
            if (tips == null) {
                tips = ResManager.loadKDString("使用json数据生成模型会覆盖原有参数模型，确定要使用吗？", "DataContentFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]);
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("return_data", this);
            this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            throw new IscBizException(ResManager.loadKDString("请填写json格式数据。", "DataContentFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        try {
            String callback = evt.getCallBackId();
            if ("return_data".equals(callback)) {
                CodeEdit codeEdit = (CodeEdit) this.getView().getControl("codeeditap");
                this.getView().returnDataToParent(codeEdit.getText());
                this.getView().close();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }


}
