/*
 * Customizes a list of connection types. It swaps in a data provider that turns each row's stored
 * logo name into a full, language-aware image URL, and it checks operations before they run and
 * reacts to them afterwards. beforeDoOperation cancels deleting preset types, cancels enabling or
 * disabling types whose config form has a form design under the isc_cn_config parent, and rejects
 * the cloud resource update when SystemContext.isProcEnv() is true. afterDoOperation sends export,
 * import, history and guide actions to FormOpener and ExportUtil. It starts background jobs either
 * directly or, for rebuild, after the user confirms a dialog that confirmCallBack handles.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.UpdateCloudCnTypeJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

public class ConnectionTypeListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The list grid reads its pages through MyListDataProvider, so setLogoField post-processes
        // every page.
        args.setListDataProvider(new MyListDataProvider());
    }

    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The standard provider supplies the rows, and only their logo and domain values are
            // rewritten in place before the page is returned.
            DynamicObjectCollection rows = super.getData(start, limit);
            // The first row's entity type decides for the whole page, so an empty page or a list
            // without a logo column is returned untouched.
            if (!rows.isEmpty() && rows.get(0).getDataEntityType().getProperties().containsKey("logo")) {
                setLogoField(rows);
            }

            return rows;
        }

        private void setLogoField(DynamicObjectCollection rows) {
            // Each logo becomes the base URL, then the fixed connection_type_logo folder, then the
            // file name localized by ConnectionTypeLogoUtil.
            String url = DatabaseLinkUtil.getLogoUrl();

            for (DynamicObject row : rows) {
                String logo = D.s(row.get("logo"));
                // A missing logo falls back to default_logo.png before localization, so the URL
                // always names a file.
                logo = (logo != null) ? logo : "default_logo.png";
                row.set("logo", url + "/kingdee/isc/connection_type_logo/" + ConnectionTypeLogoUtil.getRealLogoPath(logo));
                String domain = D.s(row.get("domain"));
                // A missing domain is shown as ConnectionTypeChooseFormPlugin.Domain.F.
                row.set("domain", (domain != null) ? domain : ConnectionTypeChooseFormPlugin.Domain.F);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate oper = (AbstractOperate) args.getSource();
        String operateKey = oper.getOperateKey();

        String entityId = oper.getEntityId();

        // Each branch cancels or rejects the operation before the framework executes it, and any
        // other operation key passes through unchanged.
        if ("delete".equals(operateKey)) {
            delete(args, entityId);
        } else if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            List<DataRow> icMetas = getIcMetas(args, entityId);
            // One matching meta row is enough to block the whole selection, not just that row.
            if (icMetas.size() > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("第三方接口发布到集成管理的连接类型，不允许启用/禁用。", "ConnectionTypeListPlugin_0", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
            }
        } else if ("update_cloud_res".equals(operateKey) && SystemContext.isProcEnv()) {
            // Throwing here, rather than calling setCancel, aborts the operation with the
            // localized message as a business error.
            throw new KDBizException(ResManager.loadKDString("生产环境不允许执行该操作。", "ConnectionTypeListPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Reads the config_form value of every selected row from the sys.meta route and returns the
     * form designs whose number equals one of those values and whose parent is the isc_cn_config
     * design.
     */
    private List<DataRow> getIcMetas(BeforeDoOperationEventArgs args, String entityId) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", pks);
        DynamicObjectCollection config_forms = QueryServiceHelper.query(entityId, "config_form", new QFilter[] { filter });

        int length = config_forms.size();
        List<Object> values = new ArrayList<>(length);
        List<Integer> types = new ArrayList<>(length);

        // getSql fills values and types in the same order as its placeholders, so all three stay
        // aligned for DbUtil.executeList.
        String sql = getSql(config_forms, length, values, types);

        List<DataRow> metas = new ArrayList<>();

        // With no selected rows the SQL would end in "in ()", so the query is skipped and an empty
        // list is returned.
        if (values.size() > 0) {
            Connection cn = TX.getConnection("sys.meta", true);
            try {
                metas = DbUtil.executeList(cn, sql, values, types);
            } finally {
                // The connection is closed in finally, so it is released even when the query
                // throws.
                DbUtil.close(cn);
            }
        }

        return metas;
    }

    /**
     * Appends one placeholder per row and adds that row's config_form string as a VARCHAR
     * parameter; for example, two rows with forms a and b give "... fnumber in (?,?)" with values
     * [a, b] and types [VARCHAR, VARCHAR].
     */
    private String getSql(DynamicObjectCollection config_forms, int length, List<Object> values, List<Integer> types) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT fid FROM t_meta_formdesign WHERE FPARENTID = (SELECT top 1 fid FROM t_meta_formdesign WHERE FNUMBER = 'isc_cn_config') AND fnumber in (");

        for (int i = 0; i < length; i++) {
            sql.append('?');
            values.add(config_forms.get(i).getString("config_form"));
            types.add(Types.VARCHAR);

            // A comma goes only between placeholders, never after the last one.
            if (i < length - 1) {
                sql.append(',');
            }
        }

        sql.append(')');

        return sql.toString();
    }


    private void delete(BeforeDoOperationEventArgs args, String entityId) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        // Only selected rows whose preset flag is "1" match, so the exists check is true when at
        // least one preset type is selected.
        QFilter filter = new QFilter("id", "in", pks).and("preset", "=", "1");
        boolean exists = QueryServiceHelper.exists(entityId, new QFilter[] { filter });
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("预置连接类型不允许删除。", "ConnectionTypeListPlugin_2", "isc-iscb-platform-formplugin"));
            // Cancelling stops the delete for the whole selection, including the rows that are not
            // preset.
            args.setCancel(true);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String entityId = operate.getEntityId();
        if ("exporttype".equals(operationKey)) {
            // Only the keys whose operation succeeded are exported.
            List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
            ExportUtil.exportDts(this, pkIds, entityId);
        } else if ("importtype".equals(operationKey)) {
            FormOpener.openImportForm(this, this.getView(), entityId);
        } else if ("exportzip".equals(operationKey)) {
            ExportUtil.exportZip(this, evt, entityId);
        } else if ("enable".equals(operationKey)) {
            DatabaseType.resetEnvironment();
        } else if ("rebuild".equals(operationKey)) {
            // The update itself runs in confirmCallBack under the "updateLinkType" callback id,
            // and only when the user answers Yes.
            this.getView().showConfirm(
                    ResManager.loadKDString("此操作将会更新所有的预置连接类型，是否更新？", "ConnectionTypeListPlugin_4", "isc-iscb-platform-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("updateLinkType", this));
        } else if ("update_cloud_res".equals(operationKey)) {
            updateConnectionType();
        } else if ("show_history".equals(operationKey)) {
            Object id = FormOpener.getSelectedId(this, evt);
            // When no selected id is returned, nothing is opened.
            if (id != null) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_connection_type", "number");
                // Opens the operation log list filtered to entries that have the same number as
                // the selected connection type.
                FormOpener.openBillList(this, "isc_operation_log",
                        Collections.singletonList(new QFilter("number", "=", object.get("number"))),
                        ResManager.loadKDString("操作日志","ConnectionTypeListPlugin_5",
                                "isc-iscb-platform-formplugin"));
            }
        } else if ("guide_new".equals(operationKey)) {
            FormOpener.showTabForm(this, "isc_conn_guide", new HashMap<>());
        }

    }

    private void updateConnectionType() {
        UpdateCloudCnTypeJob updateJob = new UpdateCloudCnTypeJob(
                ResManager.loadKDString("更新云端资源", "ConnectionTypeListPlugin_6", "isc-iscb-platform-formplugin"),
                "update_cloud_cn_type");
        // If JobEngine already lists a job for this owner id, the first one found is reopened
        // instead of a second job being started.
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
        if (jobs.isEmpty()) {
            FormOpener.startJob(this, updateJob, "update_cloud_cn_type");
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), "update_cloud_cn_type");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Other callbacks and a No answer are ignored.
        if ("updateLinkType".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // Imports the connector resources under "isc/iscb/connector", reusing an existing job
            // for the same owner id just as updateConnectionType does.
            JarResourceImportJob job = new JarResourceImportJob(
                    ResManager.loadKDString("更新预置连接类型", "ConnectionTypeListPlugin_7", "isc-iscb-platform-formplugin"),
                    "isc/iscb/connector");
            List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
            if (jobs.isEmpty()) {
                FormOpener.startJob(this, job);
            } else {
                FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle());
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Clicking a hyperlink in the list opens the isc_connection_type record in a tab.
        FormOpener.showTabView(this,"isc_connection_type",args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the export task's close callback is handled here, and its return data goes back to
        // ExportUtil.
        if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
            ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
        }
    }
}
