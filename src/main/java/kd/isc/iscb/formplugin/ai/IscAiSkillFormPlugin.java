/*
 * Shows a skill's markdown text and offers it for download. Before binding, the content field is
 * pushed into the markdown control. After the download operation, the same text is encoded as
 * UTF-8, saved in the temporary file cache under the record's number as file name, and the
 * returned URL is opened.
 */
package kd.isc.iscb.formplugin.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.service.job.plugins.FormOpener;
import kd.isc.iscb.util.script.misc.StringUtil;

/**
 * Skill 详情表单：把 content_tag 里的 markdown 渲染到 md_content，
 * 并提供"下载"按钮，文件名取 number
 */
public class IscAiSkillFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Markdown md = (Markdown) getView().getControl("md_content");
        String content = (String) getModel().getValue("content_tag");
        // A null content becomes an empty string so that the control always receives text.
        md.setText(content == null ? "" : content);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("download".equals(args.getOperateKey())) {
            String content = (String) getModel().getValue("content_tag");
            String filename = (String) getModel().getValue("number");
            try {
                // The bytes are built in memory, so a null content gives an empty file instead of
                // an error.
                InputStream is = new ByteArrayInputStream((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
                try {
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(filename, is, 10 * 60);
                    getView().openUrl(urls);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException ex) {
                // Any IOException, including one from closing the stream, is shown as an error
                // message on this form.
                FormOpener.showErrorMessage(this, StringUtil.toString(ex));
            }
        }

    }
}
