/*
 * Base form plugin for a progress dialog that runs an import or export job. On open it reads the
 * "data" and "entity" custom parameters, stores them with progress "0" in the page cache and
 * starts doTask with the page id. The running task and the progress poll share state only through
 * page cache keys: "progress", "url" for a file to open, "errorstack" for a failure and "text" for
 * a custom label. Each onProgress call turns these keys into a bar value and a label and consumes
 * url or errorstack once. At 100 an import dialog returns its result to the parent and closes.
 */
package kd.isc.iscb.formplugin.dc.dts;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.formplugin.dc.meta.AbstractProgressBarFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class AbstractImportAndExportPlugin extends AbstractProgressBarFormPlugin {


    private static final Log logger = LogFactory.getLog(AbstractProgressBarFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        String data = D.s(fsp.getCustomParam("data"));
        String entity = D.s(fsp.getCustomParam("entity"));
        // If either parameter is missing, no task starts, and the ok, stop and sync-all buttons
        // are hidden so the job cannot be run or stopped.
        if (data == null || entity == null) {
            String msg = ResManager.loadKDString("未指定实体或未选择数据行。", "AbstractImportAndExportPlugin_0", "isc-iscb-platform-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
            getView().setVisible(Boolean.FALSE, new String[]{"btnok", "btnstop", "sync_all"});
        } else {
            getPageCache().put("data", data);
            getPageCache().put("entity", entity);
            // Progress is reset before doTask so the first poll shows 0 rather than a leftover
            // value.
            getPageCache().put("progress", "0");
            String pageId = getView().getPageId();
            doTask(pageId);
        }
    }


    @Override
    public void onProgress(ProgressEvent progressEvent) {
        boolean result = true;
        int progress = 0;
        String text = ResManager.loadKDString(" 进行中 ...", "AbstractImportAndExportPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);


        String cacheProgress = getPageCache().get("progress");
        if (StringUtils.isNotBlank(cacheProgress)) {
            // The cached value is parsed as a double and truncated for the bar, while the label
            // keeps the raw string; for example "42.7" gives bar 42 and label "42.7%".
            progress = Double.valueOf(cacheProgress).intValue();
            text = cacheProgress + "%";
        }
        // Values above 100 are clamped, and reaching 100 swaps the label for the finished text.
        if (progress >= 100) {
            progress = 100;
            text = ResManager.loadKDString(" 完成 ", "AbstractImportAndExportPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
        }

        // A pending download URL forces the bar to 100 whatever the cached progress says.
        String url = getPageCache().get("url");
        if (!StringUtil.isEmpty(url)) {
            result = download();
            progress = 100;
        }

        // An error overrides a download: the result becomes false even if a file was opened in the
        // same poll.
        String error = getPageCache().get("errorstack");
        if (!StringUtil.isEmpty(error)) {
            handleError();
            text = ResManager.loadKDString("出现异常", "AbstractImportAndExportPlugin_3", "isc-iscb-platform-formplugin", new Object[0]);
            result = false;
            progress = 100;
        }
        // A custom text from the task wins over every computed label, including the error label.
        if (!StringUtil.isEmpty(getPageCache().get("text"))) {
            text = getPageCache().get("text");
        }

        progressEvent.setProgress(progress);
        progressEvent.setText(text);
        if (progress == 100) {
            // Only the exact ImportProgressFormPlugin class returns and closes; other subclasses
            // stay open at 100.
            if (this.getClass() == ImportProgressFormPlugin.class) {
                getView().returnDataToParent(result);
                getView().invokeOperation("close");
            }
        }
    }

    private boolean download() {
        // The class-level lock makes read-then-remove atomic across polls, so a second poll finds
        // the key gone and does not open the URL again. The method returns true in every case.
        synchronized (AbstractImportAndExportPlugin.class) {
            String url = getPageCache().get("url");
            if (!StringUtil.isEmpty(url)) {
                logger.info("准备下载文件，当前页面" + getView().getFormShowParameter().getPageId() + ",缓存路径" + url);
                getPageCache().remove("url");
                getView().openUrl(url);
            }
        }
        return true;
    }

    private void handleError() {
        synchronized (AbstractImportAndExportPlugin.class) {
            String error = getPageCache().get("errorstack");
            if (!StringUtil.isEmpty(error)) {
                getPageCache().remove("errorstack");
                // The summary is cut to 100 characters, and the full stack is passed as the
                // detail.
                FormOpener.showErrorMessage(getView(), StringUtil.trim(error, 100), error);
            }
        }
    }
}
