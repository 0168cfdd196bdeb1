/*
 * Lets the user type or upload API description text into a code editor and, on the "parse"
 * operation, turns that text into a model and opens a new form for it. registerListener hooks this
 * plugin to the attachment panel, so afterUpload can download the first uploaded file and place
 * its content in the editor, where the parse step then reads it. The parser is picked by the
 * "format_type" custom parameter. The resulting model is passed as a JSON string, together with
 * the schema category id and source app, to a new form whose entity comes from the "api_entity"
 * custom parameter. Parse failures are shown as an error message, while upload failures are
 * rethrown wrapped.
 */
package kd.isc.iscb.formplugin.apic.parse;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.DownLoadUtil;
import kd.isc.iscb.platform.core.api.parsers.ApiParserFactory;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ImportContentFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String PARSE = "parse";
    private static final String FORMAT_TYPE = "format_type";
    private static final String API_ENTITY = "api_entity";
    private static final String API_MODEL_STRING = "apiModelString";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, afterUpload is never called and uploaded files never reach
        // the editor.
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (PARSE.equals(args.getOperateKey())) {

            try {
                CodeEdit codeEdit = getView().getControl("codeeditap");
                // The editor holds either text the user typed or content that afterUpload filled
                // in.
                String text = D.s(codeEdit.getText());
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                String formatType = D.s(formShowParameter.getCustomParam(FORMAT_TYPE));
                // A null text stops here, before any parser lookup, and the thrown message names
                // the expected format type.
                if (text == null) {
                    throw new IscBizException(String.format(ResManager.loadKDString("请上传或填写%s格式数据后再进行解析。", "ImportContentFormPlugin_4", "isc-iscb-platform-formplugin"), formatType));
                }
                String apiEntity = D.s(formShowParameter.getCustomParam(API_ENTITY));
                long schema_category_id = D.l(formShowParameter.getCustomParam("schema_category_id"));
                String source_app = D.s(formShowParameter.getCustomParam("source_app"));
                // An unknown format type or text that does not parse throws here and ends up in
                // the catch below.
                Model model = ApiParserFactory.getParser(formatType).parse(text);

                Map<String, Object> params = new HashMap<String, Object>(1);
                // The model travels as a JSON string so the target form can rebuild it from the
                // parameter map.
                params.put(API_MODEL_STRING, JSON.toJSONString(model));
                params.put("schema_category_id", schema_category_id);
                params.put("source_app", source_app);
                IFormView parentView = getView().getParentView();
                // The new form is opened against the parent of this dialog's view.
                FormOpener.addNewByParent(this, apiEntity, params, parentView);
            } catch (Throwable e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is used, and an empty array does nothing.
        if (urls.length > 0) {
            String url = (String) ((Map<String, Object>) urls[0]).get("url");
            try {
                String data = DownLoadUtil.getData(url);
                CodeEdit codeEdit = (CodeEdit) getView().getControl("codeeditap");
                codeEdit.setText(data);
            } catch (Throwable e) {
                // The message is built from the whole first entry of the event's array, not only
                // the extracted url.
                throw new IscBizException(String.format(ResManager.loadKDString("从redis缓存%s中获取api模型内容失败：", "ImportContentFormPlugin_5", "isc-iscb-platform-formplugin"), urls[0]), e);
            }
        }
    }
}
