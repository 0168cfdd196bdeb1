/*
 * Drives the list of backup tasks. On opening, it hides "pull" in the process environment. If the
 * user holds role ISC_Role_002 and no git configuration record exists, it opens that configuration
 * form modally. Push requires exactly one selected row, and a successful push opens the compare
 * window for that task; closing the compare window refreshes the list. Row clicks show or hide
 * push and delete according to the first selected row's bill status, and pull checks the
 * repository before opening the cloud resource form.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.resource.backup.GitlabParam;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class BackupTaskListPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // When SystemContext.isProcEnv() is true, the pull button is hidden.
        if (SystemContext.isProcEnv()) {
            getView().setVisible(Boolean.FALSE, "pull");
        }

        // 如果当前用户是管理员，配置基础数据还不存在，则自动跳转到基础数据的页面进行配置操作。
        DynamicObject config = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg", new QFilter[0]);
        // The configuration form opens only when both hold: the current user is among the users of
        // role ISC_Role_002, and no record of isc_res_backup_git_cfg was found.
        List<Long> iscRoleAdmin = PermissionServiceHelper.getUsersByRoleNum("ISC_Role_002");
        if (iscRoleAdmin.contains(RequestContext.get().getCurrUserId()) && config == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("isc_res_backup_git_cfg");
            p.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(p);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate oper = (AbstractOperate) args.getSource();
        String key = oper.getOperateKey();

        if ("push".equals(key)) {
            ListSelectedRowCollection collection = args.getListSelectedData();
            // Pushing zero or several rows is cancelled, since afterDoOperation opens the compare
            // window for only the first successful primary key.
            if (collection.size() != 1) {
                String tips = ResManager.loadKDString("只能选择一条数据进行推送。", "BackupTaskListPlugin_1", "isc-iscb-platform-formplugin");
                getView().showTipNotification(tips);
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String key = args.getOperateKey();
        if ("pull".equals(key)) {
            pull();
        } else if ("push".equals(key) && args.getOperationResult().isSuccess()) {
            // 推送资源并弹出对比窗口
            Object pk = args.getOperationResult().getSuccessPkIds().get(0);
            // D.l turns the pushed task's primary key into the long task id that the compare form
            // reads from its custom parameter.
            openCompare(D.l(pk));
        } else if ("refresh".equals(key)) {
            // A refresh shows push and delete again, which listRowClick may have hidden.
            getView().setVisible(Boolean.TRUE, "push", "delete");
        } else if ("git_config".equals(key)) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("isc_res_backup_git_cfg");
            p.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(p);
        }
    }

    /**
     * 打开对比窗口
     */
    private void openCompare(long taskId) {
        try {
            // The result is discarded. If this call throws, the compare form is not opened and the
            // cascaded message is shown as a tip instead.
            GitlabParam.get();
            FormShowParameter p = new FormShowParameter();
            p.setFormId("isc_res_backup_compare");
            p.setCustomParam("taskId", taskId);
            p.getOpenStyle().setShowType(ShowType.Modal);
            // With this callback, closing the compare window reaches closedCallBack, which
            // refreshes the list.
            p.setCloseCallBack(new CloseCallBack(this, "opencompare"));
            getView().showForm(p);
        } catch (Throwable t) {
            getView().showTipNotification(StringUtil.getCascadeMessage(t));
        }
    }

    /**
     * 从代码仓库拉取
     */
	private void pull() {
		try {
			// 先访问代码仓库，失败时提示错误
			GitlabNetUtil.queryRepositoryTree(GitlabNetUtil.createDataCenterCatalogPath(), 1, 1);

			// This is reached only after the repository query succeeded; any failure of that query
			// skips opening the form and is shown via StringUtil.getCascadeMessage.
			FormShowParameter p = new FormShowParameter();
			p.setFormId("isc_res_backup_res_cloud");
			p.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(p);
		} catch (Throwable t) {
			getView().showTipNotification(StringUtil.getCascadeMessage(t));
		}
	}

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
        // With nothing selected, both buttons are shown.
        if (selectedRows.isEmpty()) {
            getView().setVisible(Boolean.TRUE, "push", "delete");
        } else {
            // Only the first selected row's status decides visibility, even when several rows are
            // selected.
            String billStatus = selectedRows.get(0).getBillStatus();
            if (PushJob.BillStatus.A.name().equals(billStatus)) {
                // 初始能推送
                getView().setVisible(Boolean.TRUE, "push", "delete");
            } else if (PushJob.BillStatus.B.name().equals(billStatus)) {
                // 提交后不能推送
                getView().setVisible(Boolean.TRUE, "delete");
                // Status B keeps delete but hides push.
                getView().setVisible(Boolean.FALSE, "push");
            } else {
                // Any other status hides both push and delete.
                getView().setVisible(Boolean.FALSE, "push", "delete");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // This runs for every close callback this list registers, which here is only the compare
        // window. It reloads the list through the refresh operation, which also shows push and
        // delete again.
        getView().invokeOperation("refresh");
    }

}
