/*
 * Backs the editor for a timer start node: it loads the title, start and end time, cron
 * expression, interval and executing user from the show parameters and writes them back into that
 * map in getReturnData. Choosing an interval other than "0" regenerates the cron expression from
 * the start time and locks the field. An interval of "0" unlocks it for manual editing through a
 * cron dialog. The executing user is picked from the user list, and both dialogs report back
 * through closedCallBack.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Timestamp;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.formplugin.util.ArtificialF7Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class TimerStarterNodeEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {

	/**
	 * Model key of the cron expression, also used as the action id of the cron dialog.
	 */
	private static final String CRON_EXPR2 = "cron_expr";

	private static final String BOS_USER = "bos_user";
	private static final String USER_SELECT = "user_select";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));// 流程标题
		getModel().setValue("start_time", D.t(params.get("start_time")));
		getModel().setValue("end_time", D.t(params.get("end_time")));
		getModel().setValue(CRON_EXPR2, params.get(CRON_EXPR2));
		getModel().setValue("interval", params.get("interval"));
		getModel().setValue("exe_job_user", params.get("exe_job_user"));

		// The cron field is editable only when the interval is "0"; any other interval means the
		// expression is generated.
		getView().setEnable(Boolean.valueOf("0".equals(params.get("interval"))), new String[] { CRON_EXPR2 });
		// An absent editable flag leaves the form editable; only an explicit false switches to
		// view mode.
		if ((params.get("editable") != null) && (!(Boolean) params.get("editable"))) {
			this.getView().setStatus(OperationStatus.VIEW);
		}

		getModel().setDataChanged(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok", "exe_job_user", CRON_EXPR2 });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		if (evt.getOperateKey().equals("btnok")) {
			checkOpResultAndShowTipsMsg(evt);
		}
	}

	@Override
	public Map<String, Object> getReturnData() {
		// Same map as the show parameters, so keys this form does not touch are returned
		// unchanged.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		IDataModel model = getModel();
		params.put("title", model.getValue("title"));
		params.put("start_time", model.getValue("start_time"));
		params.put("end_time", model.getValue("end_time"));
		params.put(CRON_EXPR2, model.getValue(CRON_EXPR2));
		params.put("interval", model.getValue("interval"));
		params.put("exe_job_user", model.getValue("exe_job_user"));

		return params;
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		OperationResult operationResult = evt.getOperationResult();

		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}

		return checkResult;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("interval".equals(name)) {
			String interval = (String) e.getChangeSet()[0].getNewValue();
			// Interval "0" keeps the current expression for manual editing; any other value
			// overwrites it.
			if (!"0".equals(interval)) {
				getModel().setValue(CRON_EXPR2, getCorn(interval));
			}
			getView().setEnable(Boolean.valueOf("0".equals(interval)), new String[] { CRON_EXPR2 });
		}
	}

	private String getCorn(String interval) {
		Date start = (Date) getModel().getValue("start_time");
		if (start == null) {
			// 未设置开始时间时，取一天前
			start = new Timestamp(System.currentTimeMillis() - 86400000L);
		}
		TimeSpan timeSpan = DataCopyTaskUtil.getTimeSpan(start.getTime());

		// DataCopyTaskUtil builds the expression from the interval and the time span derived from
		// the start time.
		return DataCopyTaskUtil.buildCron(interval, timeSpan);
	}

	@Override
	public void click(EventObject evt) {
		String operationKey = ((Control) evt.getSource()).getKey();
		if ("exe_job_user".equals(operationKey)) {
			showPersonForm();
		} else if (CRON_EXPR2.equals(operationKey)) {
			showCronForm();
		}
	}

	private void showCronForm() {
		Map<String, Object> params = new HashMap<>(1);
		params.put(CRON_EXPR2, getModel().getValue(CRON_EXPR2));
		params.put("end_time", D.t(getModel().getValue("end_time")));
		params.put("start_time", D.t(getModel().getValue("start_time")));
		// Action id cron_expr routes the dialog's result to closedCallBack.
		FormOpener.showForm(this, "isc_cron_expression", "", params, CRON_EXPR2);
	}

	private void showPersonForm() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, false, 0);
		parameter.setCloseCallBack(new CloseCallBack(this, USER_SELECT));
		String user = (String) getModel().getValue("exe_job_user");
		// Preselects the row whose id matches the current user number.
		parameter.setSelectedRow(TimerJobUtil.getUserIdByNumber(user));

		getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		if (USER_SELECT.equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// The selected list rows are written into exe_job_user by ArtificialF7Util.
			ArtificialF7Util.setValue(getView(), lsrc, "exe_job_user");
		} else if (CRON_EXPR2.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// A null result, as when the dialog closes without returning data, keeps the current
			// expression.
			if (returnData == null) {
				return;
			}
			getModel().setValue(CRON_EXPR2, ((Map) returnData).get(CRON_EXPR2));
		}
	}

}
