/*
 * Progress form that starts a metadata-list sync for one data source. The data source id arrives
 * as a custom parameter and is copied into the model. The OK and sync-all buttons disable
 * themselves and start the progress run, and doTask asks for confirmation. On Yes, confirmCallBack
 * checks licences before starting SyncMetaListTask, with is_sync_all deciding whether everything
 * is synced. Outcomes go to the page cache entries text, startprogress and progress, or to a
 * notification, with resetState re-enabling the buttons.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.meta.SyncMetaListTask;
import kd.isc.iscb.util.dt.D;

public class SyncMetaProgressFormPlugin extends AbstractProgressBarFormPlugin {

    /**
     * Both constants hold the same key: one names the custom parameter, the other the model field
     * it is copied into.
     */
    private static final String DATA_SOURCE_ID2 = "datasourceid";
    private static final String DATA_SOURCE_ID = "datasourceid";
    private static final String KEY_SYNC_ALL = "btnsync_all";

    private static final String IS_SYNC_ALL = "is_sync_all";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Without an id the action buttons are hidden, so no sync can start for an empty data
        // source.
        if (formShowParameter.getCustomParam(DATA_SOURCE_ID) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据源ID为空。", "SyncMetaProgressFormPlugin_0", "isc-iscb-platform-formplugin"));
            this.getView().setVisible(Boolean.FALSE, "btnok", "btnstop", "sync_all");
            return;
        }
        this.getModel().setValue(DATA_SOURCE_ID2, formShowParameter.getCustomParam(DATA_SOURCE_ID));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
        this.addClickListeners("btnok", "btnstop", "btnexit", KEY_SYNC_ALL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("btnok", source.getKey())) {
            // Both start buttons are disabled before starting so this page cannot trigger a second
            // run; only resetState enables them again.
            this.getView().setEnable(Boolean.FALSE, "btnok", KEY_SYNC_ALL);
            super.start();
        } else if (StringUtils.equals("btnstop", source.getKey())) {
            super.stop();
        } else if (StringUtils.equals("btnexit", source.getKey())) {
            this.getView().invokeOperation("close");
        } else if (StringUtils.equals(KEY_SYNC_ALL, source.getKey())) {
            // The flag is set before start, so confirmCallBack already sees it. Plain OK leaves
            // the flag at its current value, which resetState sets to false.
            this.getModel().setValue(IS_SYNC_ALL, Boolean.TRUE);
            this.getView().setEnable(Boolean.FALSE, "btnok", KEY_SYNC_ALL);
            super.start();
        }
    }


    @Override
    public void doTask(String pageId) {
        // confirmCallBack matches on the callback id execute; the sync starts only after a Yes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("execute", this);
        this.getView().showConfirm(
                ResManager.loadKDString("同步元数据列表时间可能较长,是否继续？", "SyncMetaProgressFormPlugin_1", "isc-iscb-platform-formplugin"),
                MessageBoxOptions.YesNo,
                confirmCallBacks);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        try {
            // Any other answer or callback id goes to resetState, which clears the sync-all flag
            // and restores the buttons.
            if (StringUtils.equals("execute", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long dataSource = D.l(this.getModel().getValue(DATA_SOURCE_ID));
                // A failed licence check ends the run by caching the reason as text, startprogress
                // false and progress 100. The buttons stay disabled and the flag keeps its value.
                if (!hasLicense(dataSource)) {
                    this.getPageCache().put("text", ResManager.loadKDString("连接没有许可", "SyncMetaProgressFormPlugin_2", "isc-iscb-platform-formplugin"));
                    this.getPageCache().put("startprogress", "false");
                    this.getPageCache().put("progress", "100");
                    return;
                }
                if (IscLicenseUtil.getTenantLicenseInfo().isExpired()) {
                    this.getPageCache().put("text", ResManager.loadKDString("许可失效禁同步", "SyncMetaProgressFormPlugin_3", "isc-iscb-platform-formplugin"));
                    this.getPageCache().put("startprogress", "false");
                    this.getPageCache().put("progress", "100");
                    return;
                }

                // A false return means the task was not launched, which is reported as a sync
                // already running for this data source; the form is reset so the user can retry.
                boolean started = SyncMetaListTask.start(dataSource, D.x(this.getModel().getValue(IS_SYNC_ALL)),
                        this.getView().getPageId());
                if (!started) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据源正在同步，请稍后再进行同步。", "SyncMetaProgressFormPlugin_4", "isc-iscb-platform-formplugin"));
                    resetState();
                } else {
                    this.getPageCache().put("text", ResManager.loadKDString("同步中，请稍候。", "SyncMetaProgressFormPlugin_5", "isc-iscb-platform-formplugin"));
                }
            } else {
                this.resetState();
            }
        } catch (Exception e) {
            // Errors from the licence lookups or the task start appear as an error message instead
            // of propagating.
            FormOpener.showErrorMessage(this.getView(), e);
        }

    }

    /**
     * The licence is tied to the data source's database link. The source is loaded with only its
     * dblink field, and a missing source counts as unlicensed.
     */
    private boolean hasLicense(long dataSourceId) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "isc_data_source", "dblink");
        if (dataSource != null) {
            long dblinkId = dataSource.getLong("dblink_id");
            return IscLicenseUtil.hasLicense(dblinkId);
        }
        return false;
    }

    /**
     * Returns the form to its idle state: sync-all off and both start buttons enabled.
     */
    public void resetState() {
        this.getModel().setValue(IS_SYNC_ALL, Boolean.FALSE);
        this.getView().setEnable(Boolean.TRUE, "btnok", KEY_SYNC_ALL);
    }
}
