/*
 * Edits the log cleanup policy: retention days per log type, a cron schedule and the current log
 * storage location. beforeBindData fills the fields from CleanRequestManager and EsLogUtil, and
 * beforeDoOperation rejects a save whose cron expression is invalid. afterDoOperation then either
 * stores the collected parameters as JSON and enables the scheduled cleanup job, or opens the
 * manual cleanup form or the cleanup record list. Clicking the cron field opens a cron editor, and
 * its result comes back through closedCallBack under the shared action id cron_expr.
 */
package kd.isc.iscb.formplugin.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.log.CleanRequestManager;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Quad;

import org.quartz.CronExpression;

public class CleanUpPolicyFormPlugin extends AbstractFormPlugin {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The four Quad slots map in order to data copy, MQ, API and sf retention days.
		Quad<Integer, Integer, Integer, Integer> days = CleanRequestManager.getDays();
		this.getModel().setValue("data_copy_days", days.getA());
		this.getModel().setValue("mq_days", days.getB());
		this.getModel().setValue("api_days", days.getC());
		this.getModel().setValue("sf_days", days.getD());

		// Status filters are reset to all on every bind and are not part of collectParams.
		this.getModel().setValue("data_copy_status", "all");
		this.getModel().setValue("mq_status", "all");
		this.getModel().setValue("api_status", "all");
		this.getModel().setValue("sf_status", "all");

		this.getModel().setValue("cron_expr", CleanRequestManager.getCronExpr());

		boolean elasticEnabled  = EsLogUtil.isElasticEnabled();
		if(elasticEnabled){
			this.getModel().setValue("current_location", "es");
		}
		// Log DB is checked after Elasticsearch, so when both are enabled current_location ends as
		// log_db; when neither is enabled, it is left unset here.
		boolean logDbEnabled = EsLogUtil.isLogDbEnabled();
		if(logDbEnabled)
		{
			this.getModel().setValue("current_location", "log_db");
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Donothing) {
			Donothing donothing = (Donothing) args.getSource();
			if ("save".equals(donothing.getOperateKey())) {
				String cronExpr = D.s(this.getModel().getValue("cron_expr"));
				// A null expression skips validation; setting cancel stops the save, so
				// afterDoOperation sees no successful save.
				if (cronExpr != null && !CronExpression.isValidExpression(cronExpr)) {
					this.getView().showErrorNotification(ResManager.loadKDString("请输入正确的Cron表达式。", "CleanUpPolicyFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		// Each branch also requires a successful operation result, so a cancelled or failed
		// operation does nothing here.
		if ("save".equals(evt.getOperateKey()) && isSuccess(evt)) {
			Map<String, Object> map = collectParams();
			Map<String, Object> params = new HashMap<String, Object>();
            params.put("isc_log_cleanup_policy",Json.toString(map));
			try {
				String title = ResManager.loadKDString("定时日志清理", "CleanUpPolicyFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]);
				// Parameters are stored before the job is enabled; if either call throws, the
				// error is shown and no success message appears.
				AppParameterServiceHelper.putAppParameters(params);
				// The cron expression comes from the collected map, which is the same value
				// validated in beforeDoOperation.
				CronJobUtil.enable("DataCopyLogCleanCron", D.s(map.get("cron_expr")), null, null, CleanRequestManager.getOwnerId(), title, RequestContext.get().getCurrUserId());
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AppParameterFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			} catch (Exception e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		} else if ("manual_clean".equals(evt.getOperateKey()) && isSuccess(evt)) {
			FormOpener.showModalForm(this, "isc_log_manual_cleanup", null, collectParams(), null);
		} else if ("view_log".equals(evt.getOperateKey()) && isSuccess(evt)) {
			FormOpener.openExistedBillList(this, "isc_clear_log_record", null);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "cron_expr" });
	}

	@Override
	public void click(EventObject evt) {
		String operationKey = ((Control) evt.getSource()).getKey();
		if ("cron_expr".equals(operationKey)) {
			showCronForm();
		}
	}

	private void showCronForm() {
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("cron_expr", getModel().getValue("cron_expr"));
		// The last argument is the callback id that closedCallBack matches in order to copy the
		// chosen expression back.
		FormOpener.showForm(this, "isc_cron_expression", "", params, "cron_expr");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		if ("cron_expr".equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// A null return leaves the current expression unchanged.
			if (returnData == null) {
				return;
			}
			getModel().setValue("cron_expr", ((Map) returnData).get("cron_expr"));
		}
	}

	/**
	 * Gathers the four day counts and the cron expression; the same map feeds both the saved JSON
	 * policy and the manual cleanup form's parameters.
	 */
	private Map<String, Object> collectParams() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("data_copy_days", getModel().getValue("data_copy_days"));
		map.put("mq_days", getModel().getValue("mq_days"));
		map.put("api_days", getModel().getValue("api_days"));
		map.put("sf_days", getModel().getValue("sf_days"));
		map.put("cron_expr", getModel().getValue("cron_expr"));
		return map;
	}

	private boolean isSuccess(AfterDoOperationEventArgs evt) {
		// A missing operation result counts as failure.
		return evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
	}
}
