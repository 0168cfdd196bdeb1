/*
 * Prepares one run of a data comparison scheme and starts it as a background job. When the form
 * opens with a "dataCompId" custom parameter, the scheme is loaded and the run's number, state,
 * times, creator, parameter rows and data scope are filled in. Clicking "btnok" checks each
 * parameter row. It either runs at once or asks the user to confirm when some values do not match
 * their declared types. Running saves an execution record and starts a job for it, or reopens one
 * that already exists. When the job form closes with action "close", this form closes too.
 */
package kd.isc.iscb.formplugin.comp;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompParamFormPlugin extends AbstractFormPlugin {
	public void afterBindData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> params = parameter.getCustomParams();
		// Without "dataCompId" the model is left as bound, so the form shows whatever data it
		// already has.
		if (params != null && params.containsKey("dataCompId")) {
			initModel(params);
		}
		super.afterBindData(e);
	}

	private void initModel(Map<String, Object> params) {
		IDataModel model = getModel();
		DynamicObject dataComp = BusinessDataServiceHelper.loadSingle(params.get("dataCompId"), "isc_data_comp");
		// A non-empty state means this entity was already set up, so rebinding leaves it
		// untouched. New runs get state "C" below.
		if (!StringUtil.isEmpty(D.s(model.getValue("state")))) {
			return;
		}
		String number = DataCompTask.generateExecutionNumber(dataComp);
		String strategy = dataComp.getString("strategy");
		model.setValue("number", number);
		model.setValue("data_comp", dataComp.getPkValue());
		model.setValue("strategy", strategy);
		model.setValue("state", "C");
		model.setValue("start_time", new Timestamp(System.currentTimeMillis()));
		// An empty end time marks the run as not finished yet.
		model.setValue("end_time", "");
		model.setValue("creator", RequestContext.get().getUserId());
		// Both the parameter rows and the data scope are built from the scheme, the current entity
		// and the same custom parameters.
		model.setValue("params_entryentity", DataCompTask.createParams(dataComp, getModel().getDataEntity(), params));
		model.setValue("data_scope", DataCompTask.createFilterParams(dataComp, getModel().getDataEntity(), params));
		getView().updateView();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		if (StringUtils.equals("btnok", operationKey)) {
			checkAndExecute();
		}
	}

	/**
	 * An empty value stops the whole check at the first such row and shows a tip naming that
	 * field. Values of the wrong type are collected for all rows and reported together in one
	 * confirm box.
	 */
	private void checkAndExecute() {
		StringBuilder messages = new StringBuilder();
		DynamicObjectCollection c = getModel().getEntryEntity("params_entryentity");
		for (DynamicObject o : c) {
			String name = o.getString("param_name");
			String dataType = o.getString("param_type");
			String value = o.getString("param_value");
			if (StringUtil.isEmpty(value)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("字段%s参数为空。", "DataCompParamFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), name));
				return;
			}
			// A value of "*", even with spaces around it, is accepted for any type. Otherwise
			// DataTypeEqualsUtil decides whether the text fits the row's declared type.
			if ("*".equals(value.trim()) || DataTypeEqualsUtil.isMatchType(value, dataType)) {
				continue;
			}
			messages.append(ResManager.loadKDString("字段", "DataCompParamFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0])).append(name).append(ResManager.loadKDString("值格式不正确。", "DataCompParamFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
		String valid = messages.toString();
		if (!StringUtil.isEmpty(valid)) {
			// The callback id "execute" is the one confirmCallBack checks, so only a Yes on this
			// box starts the run.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("execute", this);
			getView().showConfirm(String.format(ResManager.loadKDString("是否继续执行？字段值或类型不匹配：%s。", "DataCompParamFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), valid), MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			execute();
		}
	}

	/**
	 * Any answer other than Yes, or a box with another callback id, does nothing.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals("execute", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			execute();
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// "close" is the action id that execute passes to FormOpener for both the started and the
		// reopened job form.
		if ("close".equals(e.getActionId())) {
			getView().close();
		}
	}

	public void execute() {
		// The entity is read after the data model has been synced with the view, then turned into
		// a persisted execution whose primary key owns the job.
		DynamicObject dataEntity = getModel().getDataEntity(true);

		DynamicObject execution = DataCompTask.createExecution(dataEntity);
		long id = D.l(execution.getPkValue());
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);

		// With no job for this execution, a new DataCompThread is started. Otherwise the first job
		// found is reopened instead of starting a second one for the same execution.
		if (jobs.isEmpty()) {
			Job job = new DataCompThread(id);
			FormOpener.startJob(this, job, "close");
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "close");
		}
	}
}
