/*
 * Runs a data compensation for one comparison scheme in the background and shows its progress on
 * this form. When new data is created, a LightTask is submitted that calls CompensateUtil.execute
 * with the scheme id, the execution id and a CompensateProgressRefresher bound to this page. The
 * progress bar polls onProgress, which builds the percentage, status text, row counts and error
 * colouring from page-cache keys. This class writes only "startprogress" and "progress" itself;
 * the other keys it reads are not written here. "view_log" opens the execution's detail rows.
 * "cancel" checks the execution's counters, asks for confirmation, and then sends a cancel signal
 * keyed by the execution id.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.datacomp.util.CompensateProgressRefresher;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompensateProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {
	private static final String KEY_BTNSTART = "btnok";
	private static final String CANCEL = "cancel";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String VIEW_LOG = "view_log";

	/**
	 * The progress bar is started when the form initializes, so its polling of onProgress begins
	 * before the task is submitted.
	 */
	public void initialize() {
		super.initialize();
		ProgressBar progressBar = (ProgressBar) getControl("progressbarap");
		progressBar.start();
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();

		// Without a scheme id no task is submitted, and the start button is hidden so it cannot be
		// run.
		if (formShowParameter.getCustomParam("data_comp_id") == null) {
			getView().showErrorNotification(ResManager.loadKDString("数据对比方案为空。", "DataCompensateProgressFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
		} else {
			start();
		}
		getModel().setValue("textfield", ResManager.loadKDString("补偿详情", "DataCompensateProgressFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]));
	}

	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();

		if ("view_log".equals(operateKey)) {
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			Long id = (Long) formShowParameter.getCustomParam("executionId");
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("showType", ShowType.Modal);
			// The detail list "isc_data_comp_exe_det" is filtered by its "data_comp_exe" field
			// equal to this execution's id and opens as a modal window.
			FormOpener.showList(this, "isc_data_comp_exe_det", "data_comp_exe", D.s(id), param);
		} else if ("cancel".equals(operateKey)) {

			FormShowParameter formShowParameter = getView().getFormShowParameter();
			Long id = (Long) formShowParameter.getCustomParam("executionId");
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, "isc_data_comp_exe");
			long sameCount = D.l(execution.get("tar_no_same_count"));
			long existCount = D.l(execution.get("tar_no_exist_count"));
			long synCount = D.l(execution.get("tar_no_syn_count"));
			long executeCount = D.l(execution.get("execute_count"));
			// A count of zero is taken to mean there is nothing left to compensate, for example
			// because the comparison log was cleared, so no cancel is offered.
			if (executeCount == 0L) {
				getView().showTipNotification(ResManager.loadKDString("补偿的总行数为0，请查看对比日志是否已经被清理。", "DataCompensateProgressFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			// When the three target counters add up to the execution count, for example 40 + 30 +
			// 30 against 100, every row is already handled and cancelling is pointless.
			if (executeCount == sameCount + existCount + synCount) {
				getView().showTipNotification(ResManager.loadKDString("数据补偿已完成。", "DataCompensateProgressFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel", this);
			getView().showConfirm(ResManager.loadKDString("撤销操作会退出当前数据补偿，确认执行？", "DataCompensateProgressFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		}

	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		MessageBoxResult result = event.getResult();
		// Only a Yes on the box opened with callback id "cancel" sends the signal. The running
		// task is told to stop through SignalManager, not stopped directly.
		if ((result == MessageBoxResult.Yes) && ("cancel".equals(event.getCallBackId()))) {
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			Long id = (Long) formShowParameter.getCustomParam("executionId");
			SignalManager.sendCancelSignal(D.s(id));
			getView().showSuccessNotification(ResManager.loadKDString("撤销任务已提交。", "DataCompensateProgressFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(2500));
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This form listens to its own progress bar, and that is how onProgress is called during
		// polling.
		ProgressBar progressBar = (ProgressBar) getView().getControl("progressbarap");
		progressBar.addProgressListener(this);
		addClickListeners(new String[] { "btnok" });
	}

	protected void start() {
		ProgressBar progressBar = (ProgressBar) getView().getControl("progressbarap");
		progressBar.setPercent(0, ResManager.loadKDString("开始执行。", "DataCompensateProgressFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));

		// Setting "startprogress" to "true" and "progress" to "0" before submitting means the
		// first poll shows 0% as running rather than as not started.
		getPageCache().put("startprogress", "true");
		getPageCache().put("progress", "0");
		doTask(getView().getPageId());
	}

	private void doTask(String pageId) {
		// A null page id skips the task, because the refresher has no page to report to.
		if (pageId == null) {
			return;
		}
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// The scheme id must be a Long custom parameter. It is captured by the task and also used,
		// as a string, as the task's id.
		Long id = (Long) formShowParameter.getCustomParam("data_comp_id");
		Object executionId = formShowParameter.getCustomParam("executionId");
		IProgressRefresher refresher = new CompensateProgressRefresher(pageId);
		try {
			LightTask task = new LightTask() {
				public String getId() {
					return String.valueOf(id);
				}

				public void run() {
					CompensateUtil.execute(id, executionId, refresher);
				}
			};
			// If submitting the task throws, its message is shown and the form closes.
			LightTaskManager.submit(task);
		} catch (Exception e) {
			getView().showMessage(e.getMessage());
			getView().close();
		}
	}

	public void onProgress(ProgressEvent progressEvent) {
		String startProgress = getPageCache().get("startprogress");
		// A blank "startprogress" means start was never called, so the bar stays at 0 with a
		// not-started label.
		if (StringUtils.isBlank(startProgress)) {
			progressEvent.setProgress(0);
			progressEvent.setText(ResManager.loadKDString(" 未开始 ", "DataCompensateProgressFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		int progress = 0;
		String text = ResManager.loadKDString(" 进行中 ...", "DataCompensateProgressFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]);
		String cacheProgress = getPageCache().get("progress");
		if (StringUtils.isNotBlank(cacheProgress)) {
			// The cached value may have a fraction and is cut down to an integer for the bar,
			// while the label keeps the raw text. For example, "42.7" gives 42 and the label
			// "42.7%".
			progress = Double.valueOf(cacheProgress).intValue();
			text = cacheProgress + "%";
		}

		// Anything at or above 100 is shown as exactly 100 with a completed label, and the stop
		// button is disabled.
		if (progress >= 100) {
			progress = 100;
			text = ResManager.loadKDString(" 完成 ", "DataCompensateProgressFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]);
			getView().setEnable(Boolean.FALSE, new String[] { "btnstop" });
		}
		// "false" in "startprogress" marks a cancelled run: the bar stops polling, and the stop
		// button is disabled only when "cancel" is "1".
		if (startProgress.equals("false")) {
			text = ResManager.loadKDString(" 已取消执行 ", "DataCompensateProgressFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]);
			if ("1".equals(getPageCache().get("cancel"))) {
				getView().setEnable(Boolean.FALSE, new String[] { "btnstop" });
			}
			ProgressBar progressBar = (ProgressBar) getControl("progressbarap");
			progressBar.stop();
		}

		// A cached "text" replaces every label chosen above, including the completed and cancelled
		// ones.
		if (!StringUtil.isEmpty(getPageCache().get("text"))) {
			text = getPageCache().get("text");
		}

		int totalCount = D.i(getPageCache().get("totalCount"));
		int errCount = D.i(getPageCache().get("errCount"));
		int sucCount = D.i(getPageCache().get("sucCount"));

		String str = "";
		// The total line is added whenever the total is not negative, while the failure and
		// success lines appear only when their counts are non-zero.
		if (totalCount >= 0) {
			str = str + String.format("<p>%1$s<font color = black>%2$s</font></p>", new Object[] { ResManager.loadKDString("待补偿总行数 : ", "DataCompensateProgressFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(totalCount) });
		}
		if (errCount != 0) {
			str = str + String.format("<p>%1$s<font color = red>%2$s</font></p>", new Object[] { ResManager.loadKDString("补偿失败行数 : ", "DataCompensateProgressFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(errCount) });
		}
		if (sucCount != 0) {
			// The success count shown is capped at total minus failures. For example, a total of
			// 10, 3 failures and a cached success count of 9 displays 7.
			if (sucCount > totalCount - errCount) {
				sucCount = totalCount - errCount;
			}
			str = str + String.format("<p>%1$s<font color = green>%2$s</font></p>", new Object[] { ResManager.loadKDString("补偿成功行数 : ", "DataCompensateProgressFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(sucCount) });
		}
		Html html = (Html) getControl("recorder");
		html.setConent(str);

		String state = getPageCache().get("state");
		// State "F" stops the bar and turns its font red through control metadata, while the
		// progress and text computed above are still applied.
		if ("F".equals(state)) {
			ProgressBar progressBar = (ProgressBar) getControl("progressbarap");
			progressBar.stop();
			Map<String, Object> map = new HashMap<String, Object>(1);
			map.put("fc", "red");
			getView().updateControlMetadata("progressbarap", map);
		}
		progressEvent.setProgress(progress);
		progressEvent.setText(text);
	}
}
