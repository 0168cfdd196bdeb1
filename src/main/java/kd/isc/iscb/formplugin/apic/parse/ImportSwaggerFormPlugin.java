/*
 * Lets the user type or upload a Swagger document into a code editor, then parses it on the
 * "parse" operation. The upload flow matches ImportContentFormPlugin: afterUpload downloads the
 * first file into the editor, and the parse step reads that editor. The Swagger parser can return
 * several models. If it returns exactly one, that model is opened as a new "isc_apic_webapi" form
 * under the parent view. In every other case, all models are handed to the
 * "isc_swagger_oper_select" form so the user can choose among them. Empty input produces a tip,
 * and any failure while parsing produces a fixed message saying the file may not be a 3.0 Swagger,
 * with stack-trace details attached.
 */
package kd.isc.iscb.formplugin.apic.parse;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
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
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.DownLoadUtil;
import kd.isc.iscb.platform.core.api.parsers.SwaggerApiParser;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ImportSwaggerFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String PARSE = "parse";
    private static final String FORMAT_TYPE = "format_type";
    private static final String API_ENTITY = "api_entity";
    private static final String API_MODEL_STRING = "apiModelString";
    private static final String CLOSE_CURRENT_WIN = "close_current_win";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (PARSE.equals(args.getOperateKey())) {

            try {
                CodeEdit codeEdit = getView().getControl("codeeditap");
                String text = D.s(codeEdit.getText());
                // Unlike the content plugin, missing text gives a tip notification instead of an
                // exception, so the error path is not reached.
                if (text != null) {
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    long schema_category_id = D.l(formShowParameter.getCustomParam("schema_category_id"));
                    String source_app = D.s(formShowParameter.getCustomParam("source_app"));
                    // Each model is later cast to SwaggerModel, so a model of any other type
                    // throws ClassCastException, which the catch below handles.
                    List<Model> models = new SwaggerApiParser().parseMulti(text);
                    // Only a size of exactly one takes the direct route. A list of zero models
                    // also goes to the selection form, with an empty map.
                    if (models.size() == 1) {
                        SwaggerModel model = (SwaggerModel) models.get(0);
                        Map<String, Object> params = new HashMap<>(1);
                        params.put("SwaggerString", JSON.toJSONString(model));
                        params.put("schema_category_id", schema_category_id);
                        params.put("source_app", source_app);
                        IFormView parentView = getView().getParentView();
                        FormOpener.addNewByParent(this, "isc_apic_webapi", params, parentView);
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> swagger = new HashMap<>(models.size());
                        for (Model mod : models) {
                            SwaggerModel model = (SwaggerModel) mod;
                            // Each key is url, then "/", then method. For example, url "/pets" and
                            // method "GET" give "/pets/GET". Two models with the same url and
                            // method share a key, so only the last one is kept.
                            swagger.put(model.getUrl() + "/" + model.getMethod(), JSON.toJSONString(model));
                        }
                        params.put("swagger", swagger);
                        params.put("schema_category_id", schema_category_id);
                        params.put("source_app", source_app);
                        FormOpener.showForm(this, "isc_swagger_oper_select", "", params, "isc_swagger_oper_select");
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请输入或选择文件。", "ImportContentFormPlugin_6", "isc-iscb-platform-formplugin"));
                }
            } catch (Throwable e) {
                // Every Throwable, including errors from opening the forms, is reported with this
                // same Swagger-version message.
                String s = ResManager.loadKDString("导入的文件无法正确解析成Swagger，请检查是否错误的传入了非3.0版本的Swagger文件。", "ImportContentFormPlugin_7", "isc-iscb-platform-formplugin");
                FormOpener.showErrorMessage(getView(), s, ShowStackTraceUtil.getErrorMsg(e));
            }

        }
    }

    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is read, and an empty upload leaves the editor unchanged.
        if (urls.length > 0) {
            String url = (String) ((Map<String, Object>) urls[0]).get("url");
            try {
                String data = DownLoadUtil.getData(url);
                CodeEdit codeEdit = (CodeEdit) getView().getControl("codeeditap");
                codeEdit.setText(data);
            } catch (Throwable e) {
                // Unlike parse errors, a download failure is rethrown wrapped rather than shown as
                // a message on this view.
                throw new IscBizException(String.format(ResManager.loadKDString("从redis缓存%s中获取api模型内容失败：", "ImportContentFormPlugin_5", "isc-iscb-platform-formplugin"), urls[0]), e);
            }
        }
    }
}
