/*
 * Backs the health-check tool form, where users tick which items to check, start a check job and
 * open the latest report. Before binding, it fills the static labels and loads the last check
 * record into the form. The "check" operation gathers the ticked items into a map, serializes it
 * to JSON and hands it to a CheckHealthJob, which is either started or reopened. The "refresh"
 * operation reloads the last record. The "showreport" operation opens the report tab only when
 * records exist. Toggling "select_all" copies its value to every item checkbox.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 平台配置及API集成中心配置信息检测工具
 *
 */
public class CheckToolFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
	/**
	 * Job key passed to FormOpener both when a check job is started and when an existing one is
	 * reopened.
	 */
	private static final String ISC_HEALTH_CHECK = "ISC_HEALTH_CHECK";
	//健康监控项
	private static final List<String> KEYS = Arrays.asList(new String[]{"link_state", "link_licensestate", "link_message", "link_source","datasource","tps_control",
			"dc_params", "dc_trigger_params", "dc_triggermsg", "dc_execution", "dc_execlog", "serviceflow", "licenseinfo",
			"controlparams", "mq_license", "mq_serverstate", "apic_log", "meta_schema_api", "dc_schema_api", "dc_trigger_api", "by_vc_api",
			"by_sf_api", "apic_script"});
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getModel().setValue("textfield1",ResManager.loadKDString("最后检测时间：", "CheckToolFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));//最后检测时间
		getModel().setValue("textfield3",ResManager.loadKDString("最后操作人：", "CheckToolFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));//最后操作人
		getModel().setValue("textfield4",ResManager.loadKDString("最新报告：", "CheckToolFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));//最新报告
		bindLastRecord();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"select_all"});
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("check".equals(args.getOperateKey())) {// 检测
			execute();
		} else if ("refresh".equals(args.getOperateKey())) {// 刷新
			bindLastRecord();
			getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "CheckToolFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		} else if ("showreport".equals(args.getOperateKey())) {// 查看报告
			// An empty record list means no check has been saved yet, so a tip is shown instead of
			// the report tab.
			if (Util.getCheckRecord().size() != 0) {
				FormOpener.showTabForm(this, "isc_health_report", ResManager.loadKDString("检测报告", "CheckToolFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]),
						null, null);
			} else {
				getView().showTipNotification(ResManager.loadKDString("暂无报告数据,请先进行检测。","CheckToolFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}
	
	private void execute() {
		Map<String, String>map = this.getCheckItems();
		if (map.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择检测模块。", "CheckToolFormPlugin_3",
					"isc-iscb-platform-formplugin", new Object[0]));//请先选择检测模块。
			return;
		}
		CheckHealthJob job = new CheckHealthJob(Json.toString(map),
				ResManager.loadKDString("健康度检测", "CheckToolFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		// Jobs sharing this job's owner id are looked up first; if any exist, the first is
		// reopened rather than starting another run.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, job, ISC_HEALTH_CHECK);
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), ISC_HEALTH_CHECK);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String prop = e.getProperty().getName();
		if ("select_all".equals(prop)) {
			// D.x turns the checkbox value into a boolean, and every checkbox in KEYS is then set
			// to that same value.
			boolean checkboxall = D.x(this.getModel().getValue("select_all"));
			setValue(KEYS, checkboxall);
		}
	}
	
	private Map<String, String> getCheckItems() {
		// Each selected key maps to itself; an empty result makes execute stop with a tip.
		Map<String, String> params = new HashMap<>(50);
		for (String key : KEYS) {
			if (D.x(this.getModel().getValue(key)))
				params.put(key, key);
		}
		//连接参数--连接消息
		if (params.containsKey("link_message")) {
			params.put("link_message2", "link_message2");
		}
		//数据集成--数据同步事件
		if (params.containsKey("dc_triggermsg")) {
			params.put("dc_triggermsg2", "dc_triggermsg2");
		}
		return params;
	}
	
	private void setValue(List<String> keys, boolean isCheck) {
		for (String key : keys) {
			this.getModel().setValue(key, Boolean.valueOf(isCheck));
		}
	}
	
	/**
	 * Record rows are fkey/fvalue pairs; checktime is converted with D.t before it is set,
	 * operatorid, serverid and checkstatus are set as they are, and other keys are ignored. If two
	 * rows share a key, the later row wins.
	 */
	private void bindLastRecord() {
		List<DataRow> listDr = Util.getCheckRecord();
		List<String>pageFiledStr = Arrays.asList("operatorid","serverid","checkstatus");
		for (DataRow dr : listDr) {
			String key = D.s(dr.getValue("fkey"));
			Object value = dr.getValue("fvalue");
			if ("checktime".equalsIgnoreCase(key)) {
				getView().getModel().setValue(key, D.t(value));
			}
			if(pageFiledStr.contains(key)){
				getView().getModel().setValue(key, value);
			}
		}
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	}
}
