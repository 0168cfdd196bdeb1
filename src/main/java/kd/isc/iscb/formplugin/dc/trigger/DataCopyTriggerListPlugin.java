/*
 * Runs the list page for data-copy trigger records: it checks and redirects toolbar operations
 * before they run, then routes successful ones to forms, exports or a data-copy run. Enabling or
 * disabling calls the static submit or cancel, which attach or detach a job schedule or event
 * binding depending on the trigger type. An execute operation goes through copy, which either
 * starts one run (doCopy, then eventTrigger or manualTrigger) or a batched task stage
 * (isSupportsBatch, then doBatch). Dialogs opened here report back through confirmCallBack and
 * closedCallBack, keyed by the callback or action ids set when they were opened.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.tools.ScriptDebuggerFormPlugin;
import kd.isc.iscb.formplugin.util.EventLogUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MetaTypeChecker;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskStage;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.mq.TriggerRouter;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class DataCopyTriggerListPlugin extends AbstractListPlugin {

	/**
	 * Value of trigger_type that marks an event-driven trigger; doCopy, submit and cancel compare
	 * against it, and the value "auto" is handled alongside it as the scheduled type.
	 */
	private final static String TYPE_EVENT = "event";
	/**
	 * Parameter key that carries the trigger's primary key into the forms opened from this list.
	 */
	private final static String TRIGGER_ID = "triggerId";
	private final static String TRIGGER_TYPE = "trigger_type";
	private final static String ISC_DATA_COPY_TASKSTAGE = "isc_data_copy_taskstage";
	private final static String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	private final static String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

	/**
	 * Checks a selection-based operation before the platform runs it; setting cancel on the event
	 * stops the default handling, and thrown exceptions are shown as an error and also cancel.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection dataCollection = evt.getListSelectedData();
		if (evt.getSource() instanceof AbstractOperate) {
			if (dataCollection.size() > 0) {
				AbstractOperate operate = (AbstractOperate) evt.getSource();
				String operateKey = operate.getOperateKey();
				try {
					// Exports are processed only for 100 or fewer selected rows; with more, every
					// check below is skipped, while all other operations always enter.
					if (!("exportzip".equals(operate.getOperateKey()) || "exportschema".equals(operate.getOperateKey()))
							|| dataCollection.size() <= 100) {
						// 启用
						if (operateKey.equals("enable")) {
							// Enabling loads the full trigger records and registers their schedule
							// or event binding before the enable operation itself runs.
							Object[] primaryKeyValues = dataCollection.getPrimaryKeyValues();
							MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATA_COPY_TRIGGER);

							DynamicObject[] triggers = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
							submit(triggers);
							TriggerPluginUtil.enableSubscriberQueue(this, triggers);
						}
						// 禁用
						else if (operateKey.equals("disable")) {
							Object[] primaryKeyValues = dataCollection.getPrimaryKeyValues();
							MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATA_COPY_TRIGGER);
							DynamicObject[] triggers = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
							cancel(triggers);
						} else if ("delete".equals(operateKey) && dataCollection.size() > 1) {
							this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "DataCopyTriggerListPlugin_1", "isc-iscb-platform-formplugin"), 1500);
							evt.setCancel(true);

						} else if ("modify".equals(operateKey)) {
							if (dataCollection.size() > 1) {
								this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "DataCopyTriggerListPlugin_1", "isc-iscb-platform-formplugin"), 1500);
								evt.setCancel(true);
							} else if (dataCollection.size() == 1) {
								Object[] ids = dataCollection.getPrimaryKeyValues();
								checkEnable(ids[0]);
								evt.setCancel(true);
							}
						} else if ("new_writeback_trigger".equals(operateKey)) {
							if (dataCollection.size() > 1) {
								this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "DataCopyTriggerListPlugin_1", "isc-iscb-platform-formplugin"), 1500);
								evt.setCancel(true);
							} else if (dataCollection.size() == 1) {
								Object[] ids = dataCollection.getPrimaryKeyValues();
								// Cancels only when the source object is unsuitable; otherwise
								// afterDoOperation opens the writeback guide.
								checkWritebackType(evt, D.l(ids[0]));
							}
						}
					}
				} catch (Exception e) {
					evt.setCancel(true);
					FormOpener.showErrorMessage(this.getView(), e);
				}
			}
		}
		// Runs for every operation, not only when rows are selected, because "new" needs no
		// selection.
		openDataCopyFormByFilter(evt);
	}

	/**
	 * Follows trigger, then its data-copy schema, then that schema's source metadata schema, and
	 * allows a writeback only when the source type is ENTITY or TABLE.
	 */
	private void checkWritebackType(BeforeDoOperationEventArgs evt, long triggerId) {
		DynamicObject trigger = DataCopyTrigger.get(triggerId);
		DynamicObject datacopy = DataCopySchema.get(trigger.getLong("data_copy_id"));
		DynamicObject upstream_schema = MetaDataSchema.get(datacopy.getLong("source_schema_id"));
		String type = upstream_schema.getString("type");
		if (!"ENTITY".equals(type) && !"TABLE".equals(type)) {
			evt.setCancel(true);
			getView().showTipNotification(ResManager.loadKDString("反写的源对象必须是实体或数据表。", "DataCopyTriggerListPlugin_10", "isc-iscb-platform-formplugin"));
		}
	}

	/**
	 * When this list was opened filtered to one data-copy scheme, "new" opens a trigger bill
	 * prefilled with that scheme; for example a first filter data_copy = 42 yields params
	 * {data_copy_id: 42} and the default new is cancelled.
	 */
	private void openDataCopyFormByFilter(BeforeDoOperationEventArgs evt) {
		if (evt.getSource() instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			String operateKey = operate.getOperateKey();
			try {
				if ("new".equalsIgnoreCase(operateKey)) {

					ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
					List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

					if (!qFilters.isEmpty()) {
						// Only the first list filter is inspected; other filters or operators
						// leave the default new in place.
						QFilter qFilter = qFilters.get(0);

						if (qFilter != null && "data_copy".equals(qFilter.getProperty()) && "=".equals(qFilter.getCP())) {

							long id = D.l(qFilter.getValue());
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("data_copy_id", id);
							FormOpener.showTabBill(this, ISC_DATA_COPY_TRIGGER, null, params, null);
							evt.setCancel(true);
						}

					}

				}
			} catch (Exception e) {
				evt.setCancel(true);
				FormOpener.showErrorMessage(this.getView(), e);
			}

		}

	}

	/**
	 * Ignores a null or zero id; an enabled trigger must be disabled before editing, so a Yes/No
	 * confirm is shown, and a disabled one opens directly in an edit tab.
	 */
	private void checkEnable(Object id) {
		if (id != null && Long.parseLong(id.toString()) != 0) {
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_TRIGGER, "enable");
			if (trigger.getInt("enable") == 1) {
				/** 进行二次确认 */
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
				this.getView().showConfirm(
						ResManager.loadKDString("启动方案禁用后才能修改，是否禁用？", "DataCopyTriggerListPlugin_2", "isc-iscb-platform-formplugin"),
						MessageBoxOptions.YesNo, confirmCallBacks);
			} else {
				FormOpener.showTabEdit(this, ISC_DATA_COPY_TRIGGER, trigger.getPkValue());
			}
		}
	}

	/**
	 * Acts only on a Yes answer; the selection is read again from the list because the confirm
	 * dialog does not carry the row.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}

		String callback = evt.getCallBackId();
		ListSelectedRowCollection selectedRows = getSelectedRows();
		Object[] pk = selectedRows.getPrimaryKeyValues();
		// Disabling after confirmation requires exactly one selected row; the queue callback below
		// does not depend on the selection.
		if (pk.length == 1 && "disable_trigger".equals(callback)) {
			try {
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(pk[0], ISC_DATA_COPY_TRIGGER);
				// Schedules or event bindings are detached first, then the enable flag is cleared
				// and saved, and only then is the editor opened.
				cancel(new DynamicObject[] { trigger });
				trigger.set("enable", "0");

				SaveServiceHelper.save(new DynamicObject[] { trigger });
				FormOpener.showTabEdit(this, ISC_DATA_COPY_TRIGGER, trigger.getPkValue());
			} catch (Exception e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		} else if ("enable_subscriber_queue".equals(callback)) {
			TriggerPluginUtil.confirmEnableQueue(this);
		}
	}

	/**
	 * Acts only when the operation returned a result marked successful, so failed or cancelled
	 * operations open nothing.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
				return;
			}

			String operationKey = evt.getOperateKey();
			if (operationKey.equalsIgnoreCase("execute")) {
				/** 开始执行 */

				// 后台执行，判断执行后的状态
				Object pk = FormOpener.getSelectedId(this, evt);
				if (pk != null) {
					// The #DEBUG option variable is set to "true" by itemClick; when absent it
					// defaults to an empty string, which D.x turns into the debug flag.
					OperateOption option = ((Donothing) evt.getSource()).getOption();
					boolean debug = D.x(option.getVariableValue("#DEBUG", ""));
					copy(BusinessDataServiceHelper.loadSingle(pk, ISC_DATA_COPY_TRIGGER), debug);
				}
			} else if (operationKey.equals("show_logs")) {
				/** 查看日志 */
				FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_trigger", evt);
			} else if (operationKey.equals("show_executions")) {
				/** 查看执行记录 */
				FormOpener.showList(this, ISC_DATA_COPY_EXECUTION, "data_copy_trigger", evt);
			} else if (operationKey.equals("show_taskstage")) {
				/** 查看批量记录 */
				FormOpener.showList(this, ISC_DATA_COPY_TASKSTAGE, "data_trigger", evt);
			} else if (operationKey.equals("exportschema")) {
				// Only the primary keys that the export operation reported as successful are
				// exported.
				List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
				ExportUtil.exportDts(this, pkIds, ISC_DATA_COPY_TRIGGER);
			} else if (operationKey.equals("exportzip")) {
				ExportUtil.exportZip(this, evt, ISC_DATA_COPY_TRIGGER);
			} else if (operationKey.equals("importschema")) {
				/** 导入定义 */
				FormOpener.openImportForm(this, this.getView(), ISC_DATA_COPY_TRIGGER);
			} else if (operationKey.equals("view_evt_que")) {
				EventLogUtil.showEventLogList(this, "D", FormOpener.getSelectedId(this, evt));
			} else if (operationKey.equals("enable") || operationKey.equals("disable")) {
				// Routing data cached by TriggerRouter is cleared so enabled or disabled triggers
				// take effect for routing.
				TriggerRouter.clearCache();
			} else if (operationKey.equals("attach_logs")) {
				FormOpener.showList(this, "isc_attachment_log", "trigger", evt);
			} else if ("relation_query".equalsIgnoreCase(operationKey)) {
				TriggerPluginUtil.showUpstreamTrigger(this, FormOpener.getSelectedId(this, evt));
			} else if ("topology".equals(operationKey)) {
				showTopologyView(evt);
			} else if ("downstream_relation_query".equalsIgnoreCase(operationKey)) {
				TriggerPluginUtil.showDownstreamTrigger(this, FormOpener.getSelectedId(this, evt));
			} else if ("view_trigger_imp".equals(operationKey)) {
				// The like pattern keeps import records whose res_type ends with
				// "(isc_data_copy_trigger)".
				QFilter filter = new QFilter("res_type", "like", "%(isc_data_copy_trigger)");
				FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter), ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin"));
			} else if ("new_writeback_trigger".equals(operationKey)) {
				// Reached only when checkWritebackType did not cancel; the guide reports back
				// under "after_create_back_trigger".
				long trigger_id = D.l(FormOpener.getSelectedId(this, evt));
				Map<String, Object> params = new HashMap<>();
				params.put(TRIGGER_ID, trigger_id);
				FormOpener.showTabForm(this, "isc_hub_guide", ResManager.loadKDString("反写向导", "DataCopyListPlugin_12", "isc-iscb-platform-formplugin"), params, "after_create_back_trigger");
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}

	}

	/**
	 * Does nothing for ids of 0 or below; the tab name is derived from
	 * "isc_data_copy_trigger,<id>".
	 */
	private void showTopologyView(AfterDoOperationEventArgs args) {
		long id = D.l(FormOpener.getSelectedId(this, args));
		if (id > 0) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("type", ISC_DATA_COPY_TRIGGER);
			params.put("id", id);
			/* 打开拓扑视图 */
			FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName("isc_data_copy_trigger," + id), params, "");
		}
	}

	/**
	 * Dispatches on the action id given when the closed form was opened.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returnData = evt.getReturnData();
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			this.getView().invokeOperation("refresh");
		} else if (StringUtils.equals(evt.getActionId(), "close_event_param")) {
			// Return data from the event filter form opened by eventTrigger; outside debug mode
			// the execution record with the returned id is shown read-only in a new tab.
			if (returnData instanceof Map) {
				Map map = (Map) returnData;
				if (!D.x(map.get("#DEBUG"))) {
					Object id = map.get("id");
					FormOpener.showStatusBill(this, ISC_DATA_COPY_EXECUTION, id, null, OperationStatus.VIEW, ShowType.MainNewTabPage);
				}
			}

		} else if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
		} else if ("after_create_back_trigger".equals(evt.getActionId())) {
			// A null map means the guide closed without creating a trigger, so no message is
			// shown.
			Map<?, ?> map = (Map<?, ?>) returnData;
			if (map == null) {
				return;
			}
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("反写方案生成成功，编码为：%s。", "DataCopyListPlugin_13", "isc-iscb-platform-formplugin"), D.s(map.get("number"))));
		}
	}

	/**
	 * 启动方案配置任务分批时执行分批任务，分批只支持人工启动
	 * 
	 * @param trigger
	 */
	private void copy(final DynamicObject trigger, final boolean debug) {
		// A task size of 0 means one unbatched run; a positive size is checked and then run as a
		// batch, which ignores the debug flag; a negative size matches neither branch, so nothing
		// runs and nothing is shown.
		int taskSize = trigger.getInt("taskSize");
		if (taskSize == 0) {
			doCopy(trigger, debug);
		} else if (taskSize > 0) {
			if (isSupportsBatch(trigger, taskSize)) {
				doBatch(trigger);
			}
		}
	}

	/**
	 * Checks in order and stops at the first failure with a tip: size between 1 and 100000, manual
	 * trigger type, a table, view or entity source, and neither rollback on error nor a target
	 * parent field; for example taskSize 200000 fails the first check.
	 */
	private boolean isSupportsBatch(DynamicObject trigger, int taskSize) {
		if (taskSize >= 1 && taskSize <= 100000) {
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"),
					"isc_data_copy");
			DataCopyParam param = new DataCopyParam(schema);
			String trigger_type = trigger.getString("trigger_type");
			if (!trigger_type.equalsIgnoreCase("manual")) {
				this.getView().showTipNotification(ResManager.loadKDString("任务分批只支持人工启动。", "DataCopyTriggerListPlugin_5", "isc-iscb-platform-formplugin"));
				return false;
			} else if ((!param.sourceIsTable() && !param.sourceIsView() && !param.sourceIsEntity())) {
				this.getView().showTipNotification(ResManager.loadKDString("任务分批只支持表，视图、实体数据。", "DataCopyTriggerListPlugin_6", "isc-iscb-platform-formplugin"));
				return false;
			} else if (param.isRollbackOnError() || param.getTargetParentField() != null) {
				this.getView().showTipNotification(ResManager.loadKDString("单事物和层级关系数据不支持任务分批。", "DataCopyTriggerListPlugin_7", "isc-iscb-platform-formplugin"));
				return false;
			} else {
				return true;
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("源单批量大小超出[0,100000]范围", "DataCopyTriggerListPlugin_4", "isc-iscb-platform-formplugin"));
			return false;
		}
	}

	/**
	 * Without parameter rows the task stage is created, marked running, handed to TaskManager and
	 * shown; with parameter rows an add-new task stage form is opened instead so the user can
	 * supply them.
	 */
	private void doBatch(DynamicObject trigger) {
		if (trigger.getDynamicObjectCollection("params_entryentity").isEmpty()) {
			TraceStack.trace(Caller.Front, new TraceTask() {
				@Override
				public void run() {
					// The stage is created and saved as running before its thread is submitted, so
					// the view opened afterwards finds a persisted record.
					DynamicObject batchObject = DataCopyTaskStage.create(trigger);
					refreshTaskStageR(batchObject);
					Object batchId = batchObject.getPkValue();
					TaskManager.submit(new DataCopyTaskStage.taskStageThread(batchId));
					FormOpener.showView(DataCopyTriggerListPlugin.this, ISC_DATA_COPY_TASKSTAGE, batchId);
				}
			});
		} else {
			// 有参数时打开分批任务新增界面
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put(TRIGGER_ID, trigger.getPkValue());
			FormOpener.showAddNew(DataCopyTriggerListPlugin.this, ISC_DATA_COPY_TASKSTAGE, params);
		}
	}

	private void refreshTaskStageR(DynamicObject batchObject) {
		// State "R" with the current time as modification time.
		batchObject.set("state", "R");
		batchObject.set("modifytime", new Timestamp(System.currentTimeMillis()));
		Util.save(batchObject);
	}

	/**
	 * Any trigger_type other than "event", including "auto", is run immediately as a manual run.
	 */
	private void doCopy(DynamicObject trigger, boolean debug) {
		if (TYPE_EVENT.equals(trigger.getString(TRIGGER_TYPE))) {
			// 事件触发
			eventTrigger(trigger, debug);
		} else {
			manualTrigger(trigger, debug);
		}
	}

	/**
	 * The source metadata type is checked before the filter form opens; the form receives the
	 * trigger id and debug flag and closes with "close_event_param".
	 */
	private void eventTrigger(final DynamicObject trigger, boolean debug) {
		DynamicObject meta = getSrcSchema(trigger);
		MetaTypeChecker.checkMetaType(meta);

		Map<String, Object> params = new HashMap<>();
		params.put(TRIGGER_ID, trigger.getPkValue());
		params.put("#DEBUG", debug);
		FormOpener.showForm(this, "isc_event_trigger_param",
				ResManager.loadKDString("事件启动方案过滤配置", "DataCopyTriggerListPlugin_8", "isc-iscb-platform-formplugin"), params, "close_event_param");
	}

	/**
	 * Returns null when the trigger has no positive data_copy_id.
	 */
	private DynamicObject getSrcSchema(DynamicObject trigger) {
		long schemaId = D.l(trigger.getLong("data_copy_id"));
		if (schemaId > 0) {
			DynamicObject schema = DataCopySchema.get(schemaId);
			return MetaDataSchema.get(schema.getLong("source_schema_id"));
		}
		return null;
	}

	/**
	 * Without parameter rows the run starts at once inside a traced task; otherwise a new
	 * execution form opens with the trigger id and debug flag so parameters can be entered.
	 */
	private void manualTrigger(final DynamicObject trigger, final boolean debug) {

		if (trigger.getDynamicObjectCollection("params_entryentity").isEmpty()) {
			TraceStack.trace(Caller.Front, new TraceTask() {
				@Override
				public void run() {
					DataCopyDebugger.setDebug(debug);
					try {
						DynamicObject execution = DataCopyTask.create(trigger, null, DataCopyTask.InitType.MANUAL);
						// A null execution means this trigger already has a run in progress, so
						// only a tip is shown.
						if (execution == null) {
							getView().showTipNotification(ResManager.loadKDString("本启动方案正在执行，必须结束后才能再次执行。", "DataCopyTriggerListPlugin_9", "isc-iscb-platform-formplugin"));
						} else {
							DataCopyTask.start(execution);
							FormOpener.showStatusBill(DataCopyTriggerListPlugin.this, ISC_DATA_COPY_EXECUTION, execution.getPkValue(), null, OperationStatus.VIEW, ShowType.MainNewTabPage);
						}
					} finally {
						// The debug flag is cleared in finally so it is reset even when creating
						// or starting the run throws.
						DataCopyDebugger.unsetDebug();
					}
				}
			});
		} else {
			Map<String, Object> params = new HashMap<>();
			params.put(TRIGGER_ID, trigger.getPkValue());
			params.put("#DEBUG", debug);
			FormOpener.showStatusBill(this, ISC_DATA_COPY_EXECUTION, null, params, OperationStatus.ADDNEW, ShowType.MainNewTabPage);
		}
	}

	/**
	 * For each trigger, "auto" creates a job schedule and "event" attaches events; other types,
	 * such as manual, need no registration.
	 */
	public static void submit(DynamicObject[] triggers) {
		for (DynamicObject trigger : triggers) {
			if ("auto".equals(trigger.get(TRIGGER_TYPE))) {
				DataCopyTaskUtil.createJobSchedule(trigger);
			} else if (TYPE_EVENT.equals(trigger.get(TRIGGER_TYPE))) {
				DataCopyTaskUtil.attachEvents(trigger);
			}
		}
	}

	/**
	 * Mirror of submit: "auto" disables the job schedule and "event" detaches events.
	 */
	public static void cancel(DynamicObject[] triggers) {
		for (DynamicObject trigger : triggers) {
			if ("auto".equals(trigger.get(TRIGGER_TYPE))) {
				DataCopyTaskUtil.disableJobSchedule(trigger);
			} else if (TYPE_EVENT.equals(trigger.get(TRIGGER_TYPE))) {
				DataCopyTaskUtil.detachEvents(trigger);
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 拦截原有的单据打开
		args.setCancel(true);
		// The default bill opening is cancelled; the clicked row opens in a view tab unless one is
		// already open.
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabViewIfNotExist(this, ISC_DATA_COPY_TRIGGER, selectedId);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Opens the debugger page (the v2 page when the open_scene_editorv2 app parameter is set)
		// and then runs execute with #DEBUG "true", which afterDoOperation passes to copy.
		if ("data_copy_debug".equals(evt.getItemKey())) {
			if (ScriptDebuggerFormPlugin.enableDebug(this)) {
				boolean isOpenNewSceneEditor = kd.isc.iscb.formplugin.sf.Util.getAppParameterServiceFromCache("open_scene_editorv2");
				String pageDataSourceId = isOpenNewSceneEditor ? "isc_script_debugger_v2" : "isc_script_debugger";
				FormOpener.showAppIdTabForm(this, pageDataSourceId, ResManager.loadKDString("数据集成调试", "DataCopyTriggerListPlugin_17", "isc-iscb-platform-formplugin"),
						new HashMap<>());
				OperateOption option = new OperateOptionPrivate();
				option.setVariableValue("#DEBUG", "true");
				this.getView().invokeOperation("execute", option);
			}
		}
	}
}
