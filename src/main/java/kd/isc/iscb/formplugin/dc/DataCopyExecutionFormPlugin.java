/*
 * Prepares, starts and monitors one data-copy execution record on a bill form. When the form is
 * opened with a triggerId custom parameter, the model is filled from that trigger, with debug mode
 * set only while this runs. Button visibility then follows the bill status, the execution state
 * and whether the trigger has a timestamp field. The execute operation checks the parameter rows,
 * may ask the user to confirm, then saves the entity under a new id inside a trace and starts the
 * copy task. Redo and creator-redo reset a saved execution and restart it, creator-redo under the
 * creator's request context; other operations open related lists and views.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class DataCopyExecutionFormPlugin extends AbstractFormPlugin {
	private static final String OP_EXECUTE = "execute";
	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	private static final String PARAMS_ENTRYENTITY = "params_entryentity";

	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String STATE = "state";

	private static final String OP_SHOW_LOGS = "show_logs";
	private static final String REDO = "redo";
	private static final String CREATOR_REDO = "creator_redo";
	/**
	 * Execution state code checked by setHidden: the redo button stays visible only when the state
	 * equals this value.
	 */
	private static final String FAILSTATE = "F";
	private static final String DATA_COPY_TRIGGER_ID = "data_copy_trigger_id";

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> params = parameter.getCustomParams();
		if (params != null && params.containsKey("triggerId")) {
			// Debug mode is taken from the #DEBUG custom parameter through D.x and lasts only for
			// initModel; the finally block clears it even when initModel throws.
			DataCopyDebugger.setDebug(D.x(getView().getFormShowParameter().getCustomParam("#DEBUG")));
			try {
				initModel(params);
			} finally {
				DataCopyDebugger.unsetDebug();
			}
		}
		// Assumes the show parameter is a BillShowParameter. Outside EDIT and VIEW (a new, unsaved
		// record) the refresh, log and analysis buttons are hidden; otherwise the execute button
		// is hidden, because the record already ran.
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		if (billShowParameter.getBillStatus() != BillOperationStatus.EDIT
				&& billShowParameter.getBillStatus() != BillOperationStatus.VIEW) {
			getView().setVisible(Boolean.FALSE, new String[] { "btn_refresh", OP_SHOW_LOGS, "time_analysis" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "btnexecute" });
		}
		// These run after initModel so they read the filled model; a new record gets state "C", so
		// setHidden hides redo for it.
		setHostIp();
		setHidden();
		setShowTsLogVisible();
		super.afterBindData(e);
	}

	/**
	 * The show_tslogs button is visible only when data_copy_trigger_id is positive and that cached
	 * trigger has a non-null timestamp_field; a zero or missing id hides it.
	 */
	private void setShowTsLogVisible() {
		long triggerId = D.l(this.getModel().getValue("data_copy_trigger_id"));
		if (triggerId > 0) {
			DynamicObject trigger = kd.isc.iscb.platform.core.cache.data.DataCopyTrigger.get(triggerId);
			String timestampField = D.s(trigger.get("timestamp_field"));
			this.getView().setVisible(timestampField != null, new String[] { "show_tslogs" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "show_tslogs" });
		}
	}

	/**
	 * The host field holds a server instance id; it is replaced by that instance's ip when a
	 * matching isc_server_instance row exists, and left unchanged otherwise.
	 */
	private void setHostIp() {
		String host = D.s(this.getModel().getValue("host"));
		if (host != null) {
			DynamicObject instance = QueryServiceHelper.queryOne("isc_server_instance", "ip",
					new QFilter[] { new QFilter("instance_id", "=", host) });
			if (instance != null) {
				this.getModel().setValue("host", instance.get("ip"));
			}
		}

	}

	private void setHidden() {
		// A null state is not equal to FAILSTATE, so it also hides redo.
		String state = D.s(this.getModel().getValue("state"));
		if (!FAILSTATE.equals(state)) {
			getView().setVisible(Boolean.FALSE, new String[] { "btn_redo" });
		}
	}

	private void initModel(Map<String, Object> params) {
		IDataModel model = this.getModel();

		// The trigger is loaded with its data_copy reference, which supplies the schema key set
		// below.
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("triggerId"), "isc_data_copy_trigger");
		DynamicObject dataCopy = trigger.getDynamicObject("data_copy");

		String number = DataCopyTask.generateExecutionNumber(trigger);
		model.setValue(NUMBER, number);
		model.setValue(NAME, trigger.getString("name"));
		model.setValue("data_copy_trigger", trigger.getPkValue());
		model.setValue("data_copy_schama", dataCopy.getPkValue());
		// "C" is the state given to an execution that has been created but not yet run; redo and
		// creator-redo reset to the same code.
		model.setValue(STATE, "C");
		// Parameter rows are built from the trigger, the current data entity and all custom params
		// passed to the form.
		model.setValue(PARAMS_ENTRYENTITY, DataCopyTask.createParams(trigger, this.getModel().getDataEntity(), params));
		model.setValue("callback_info", trigger.getString("callback_info"));
		model.setValue("real_source_system", DataCopyTask.getRealSourceSystem(trigger));
		model.setValue("real_target_system", DataCopyTask.getRealTargetSystem(trigger));
		model.setValue("job_mutex", trigger.get("job_mutex"));
		// After the bulk setValue calls, the parameter grid is redrawn and the model cache is
		// updated.
		this.getView().updateView(PARAMS_ENTRYENTITY);
		this.getModel().updateCache();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Only Donothing operations are handled here; all others pass through untouched.
		if (!(e.getSource() instanceof Donothing)) {
			return;
		}
		Donothing donothing = (Donothing) e.getSource();
		if (donothing.getOperateKey().equals("refresh2")) {
			IDataModel model = getModel();
			Long id = (Long) model.getValue("id");
			// An id of 0 means the record was never saved, so there is nothing to reload.
			if (id != 0) {
				// refresh2 copies the stored state, timings, counters, host and trace data from
				// the database row into the model, so the user sees the progress of a running task
				// without reopening the form.
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution");
				model.setValue(STATE, obj.get(STATE));
				model.setValue("start_time", obj.get("start_time"));
				model.setValue("end_time", obj.get("end_time"));
				model.setValue("total_count", obj.get("total_count"));
				model.setValue("success_count", obj.get("success_count"));
				model.setValue("failed_count", obj.get("failed_count"));
				model.setValue("ignored_count", obj.get("ignored_count"));
				model.setValue("prepare_time", obj.get("prepare_time"));
				model.setValue("read_time", obj.get("read_time"));
				model.setValue("convert_time", obj.get("convert_time"));
				model.setValue("load_time", obj.get("load_time"));
				model.setValue("read_bytes", obj.get("read_bytes"));
				model.setValue("load_bytes", obj.get("load_bytes"));
				model.setValue("modifytime", obj.get("modifytime"));
				model.setValue("thread_count", obj.get("thread_count"));
				model.setValue("host", obj.get("host"));
				model.setValue("batch_size", obj.get("batch_size"));
				model.setValue("source_data", obj.get("source_data"));
				model.setValue("source_data_tag", obj.get("source_data_tag"));
				model.setValue("exec_time", obj.get("exec_time"));
				model.setValue("trace_id", obj.get("trace_id"));
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Turns off the unsaved-change check, since the model is changed by code (refresh2,
		// setHostIp) and closing would otherwise prompt.
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		final String operationKey = evt.getOperateKey();
		if (StringUtils.equals(OP_EXECUTE, operationKey)) {
			IDataModel model = getModel();
			// These values are set before checkAndExecute, so they are part of the data entity
			// saved by innerExecute.
			model.setValue("status", "C");
			model.setValue("enable", "1");
			checkAndExecute();
		} else if (StringUtils.equals(OP_SHOW_LOGS, operationKey)) {

			FormShowParameter parameter = getView().getFormShowParameter();
			Map<String, Object> params = parameter.getCustomParams();
			// The form's own custom params go to the log list, which is filtered by the
			// data_copy_execution field.
			FormOpener.showListWithParam(this, "isc_data_copy_exec_log", "data_copy_execution", evt, params);
		} else if (StringUtils.equals(REDO, operationKey)) {
			redo(evt);
		} else if (StringUtils.equals(CREATOR_REDO, operationKey)) {
			creatorRedo(evt);
		} else if ("time_analysis".equals(operationKey)) {
			Map<String, Object> param = new HashMap<String, Object>(1);
			param.put("id", this.getModel().getValue("id"));
			FormOpener.showTabForm(this, "isc_exectime_analysis", null, param, null);
		} else if ("show_tslogs".equals(operationKey)) {
			showTimeStampLog(evt);
		} else if ("view_stack_trace".equals(operationKey)) {
			long id = D.l(getModel().getValue("id"));
			// Finds the background job instance whose job_owner is this execution's id; if none
			// exists, a business exception naming the id is thrown.
			QFilter filter = new QFilter("job_owner", "=", getModel().getValue("id"));
			DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "id",
					new QFilter[] { filter });

			if (null == dataEntity) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("集成云后台任务id:%s，已经丢失。",
								"ProcessInstListPlugin_5",
								"isc-iscb-platform-formplugin",
								new Object[0]), id));
			}
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("view_stack_trace", Boolean.TRUE);
			// The job instance view opens with the view_stack_trace flag set, so it shows the
			// stack trace.
			FormOpener.showView(this, "isc_job_inst", Long.valueOf(dataEntity.getLong("id")), params);
		}
	}

	private void showTimeStampLog(AfterDoOperationEventArgs e) {
		FormOpener.showList(this, "isc_data_ts_log", "task", e);
	}

	/**
	 * Each parameter row is checked in order. An empty value shows a tip and returns at once, so
	 * nothing runs. A value of "*" (after trimming) or one matching its data type is accepted. Any
	 * other value adds a message naming the field. Example: rows with " * " and a mismatched value
	 * for field B give one message for B, so a Yes/No confirm appears instead of a direct execute.
	 */
	public void checkAndExecute() {
		StringBuilder messages = new StringBuilder();
		DynamicObjectCollection c = getModel().getEntryEntity(PARAMS_ENTRYENTITY);
		for (DynamicObject o : c) {
			String name = o.getString("params_name");
			String dataType = o.getString("params_data_type");
			String value = o.getString("params_value");
			String label = o.getString("params_label");
			if (StringUtil.isEmpty(value)) {
				getView()
						.showTipNotification(String
								.format(ResManager.loadKDString("参数%1$s【%2$s】为空。",
										"DataCopyExecutionFormPlugin_7",
										"isc-iscb-platform-formplugin",
										new Object[0]), label, name));
				return;
			}
			if (value.trim().equals("*") || DataTypeEqualsUtil.isMatchType(value, dataType)) {
				continue;
			}
			messages.append(ResManager.loadKDString("字段",
					"DataCopyExecutionFormPlugin_2",
					"isc-iscb-platform-formplugin",
					new Object[0])).append(name).append(ResManager.loadKDString("值格式不正确",
							"DataCopyExecutionFormPlugin_3",
							"isc-iscb-platform-formplugin",
							new Object[0]));
		}
		String valid = messages.toString();
		if (!StringUtil.isEmpty(valid)) {
			// The callback id "execute" is what confirmCallBack matches before it runs.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_EXECUTE, this);
			getView().showConfirm(String.format(ResManager.loadKDString("是否继续执行？字段值或类型不匹配：%s",
					"DataCopyExecutionFormPlugin_8",
					"isc-iscb-platform-formplugin",
					new Object[0]), valid), MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			execute();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes answer to the execute confirm proceeds; No or any other callback id does
		// nothing.
		if (StringUtils.equals(OP_EXECUTE, messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			execute();
		}
	}

	public void execute() {
		// execute_count is reset before innerExecute copies the data entity, so the saved record
		// starts at zero.
		this.getModel().setValue("execute_count", 0);
		TraceStack.trace(Caller.Front, new TraceTask() {

			@Override
			public void run() {
				innerExecute();
			}
		});
	}

	private void innerExecute() {
		// A fresh id is set on every run, so each execute saves a new execution record instead of
		// overwriting the one shown.
		final DynamicObject job = getModel().getDataEntity(true);
		job.set("id", IDService.get().genLongId());
		// The save runs inside a NEW_DCE trace bound to the job, so the trace covers the record's
		// creation.
		OperationResult result = (OperationResult) TraceStack.run(TraceType.NEW_DCE, job, new TraceTask() {
			@Override
			public Object invoke() {
				return OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION,
						new DynamicObject[] { job }, OperateOption.create());
			}
		});

		// Only when the save succeeded and returned at least one key is the record reloaded, its
		// trigger info refreshed and the task started. The view then switches to EDIT and shows
		// the monitoring buttons.
		if (result.isSuccess() && result.getSuccessPkIds().size() > 0) {
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0),
					ISC_DATA_COPY_EXECUTION);
			DynamicObject trigger = execution.getDynamicObject("data_copy_trigger");
			DataCopyTask.refreshTriggerInfo(trigger);
			DataCopyTask.start(execution);
			this.getView().setStatus(OperationStatus.EDIT);
			getView().setVisible(Boolean.TRUE, new String[] { "btn_refresh", OP_SHOW_LOGS, "time_analysis" });

			// When debug is on for this execution number, a debugger tab opens; the app parameter
			// open_scene_editorv2 chooses between the v2 and the older debugger page.
			if (DataCopyDebugger.isDebug(D.s(getModel().getValue(NUMBER)))) {
				// show debugger
				boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_scene_editorv2");
				String pageDataSourceId = isOpenNewSceneEditor ? "isc_script_debugger_v2" : "isc_script_debugger";
				FormOpener.showAppIdTabForm(this, pageDataSourceId,
						ResManager.loadKDString("数据集成调试",
								"DataCopyTriggerListPlugin_17",
								"isc-iscb-platform-formplugin",
								new Object[0]),
						new HashMap<>());
			}
		} else {
			try {
				// Any exception from checking the failed result is shown as an error message
				// instead of propagating out of the trace.
				CommonUtil.check(result);
			} catch (Exception e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		}
	}

	private void redo(AfterDoOperationEventArgs e) {
		// One pass per key saved by the redo operation. A running trigger shows a tip and returns,
		// so any keys after it are skipped too.
		for (Object id : e.getOperationResult().getSuccessPkIds()) {
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
			if (DataCopyExecutionListPlugin.isTriggerRunning(execution.getLong("data_copy_trigger_id"))) {
				getView().showTipNotification(ResManager.loadKDString("当前方案有任务正在运行，请稍后重试.",
						"DataCopyExecutionFormPlugin_5",
						"isc-iscb-platform-formplugin",
						new Object[0]));
				return;
			}
			// State "C" and counters of -1 mark the execution as resubmitted; the row is saved
			// before the task starts again.
			execution.set(STATE, "C");
			execution.set("total_count", -1);
			execution.set("success_count", -1);
			execution.set("failed_count", -1);
			OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION, new DynamicObject[] { execution },
					OperateOption.create());
			// The restart reuses the trace id stored for this execution's id, so its trace joins
			// the earlier run.
			TraceStack.trace(Caller.Front, TraceStack.getTraceId(D.l(id)), new TraceTask() {

				@Override
				public void run() {
					DataCopyTask.start(execution, false);
				}
			});
			getView().showSuccessNotification(ResManager.loadKDString("任务已提交，请稍后刷新页面查看进度。",
					"DataCopyExecutionFormPlugin_6",
					"isc-iscb-platform-formplugin",
					new Object[0]));
		}
	}

	/**
	 * Same flow as redo, but the task starts under a request context built for the execution's
	 * creator.
	 */
	private void creatorRedo(AfterDoOperationEventArgs e) {
		for (Object id : e.getOperationResult().getSuccessPkIds()) {
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
			if (DataCopyExecutionListPlugin.isTriggerRunning(execution.getLong("data_copy_trigger_id"))) {
				getView().showTipNotification(ResManager.loadKDString("当前方案有任务正在运行，请稍后重试.",
						"DataCopyExecutionFormPlugin_5",
						"isc-iscb-platform-formplugin",
						new Object[0]));
				return;
			}
			execution.set(STATE, "C");
			execution.set("total_count", -1);
			execution.set("success_count", -1);
			execution.set("failed_count", -1);
			OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION, new DynamicObject[] { execution },
					OperateOption.create());
			// The caller's context is captured first so the finally block can put it back even if
			// starting the task throws.
			RequestContext currentContext = RequestContext.get();
			try {
				RequestContextCreator.restoreForMQ(
						ProxyUserUtil.createRequestContext(currentContext, execution.getDynamicObject("creator").getPkValue().toString()));
				TraceStack.trace(Caller.Front, TraceStack.getTraceId(D.l(id)), new TraceTask() {

					@Override
					public void run() {
						DataCopyTask.start(execution, false);
					}
				});
			} finally {
				RequestContextCreator.restoreForMQ(currentContext);
			}
			getView().showSuccessNotification(ResManager.loadKDString("任务已提交，请稍后刷新页面查看进度。",
					"DataCopyExecutionFormPlugin_6",
					"isc-iscb-platform-formplugin",
					new Object[0]));
		}
	}
}
