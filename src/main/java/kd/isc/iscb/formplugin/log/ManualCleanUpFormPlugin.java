/*
 * Runs a manual log cleanup from a form. When the "manual_clean" operation succeeds, collectParams
 * reads the per-log status and day-count fields, plus the checked table fields turned into
 * physical table names, into one parameter map. If no table is chosen, a tip is shown and nothing
 * runs. Otherwise startJob launches a DataCopyLogCleanJob carrying that map as JSON, unless a job
 * already exists for the cleanup owner id, in which case the first existing job is reopened. When
 * the form opens, afterBindData fills the four day fields from the form's custom parameters.
 */
package kd.isc.iscb.formplugin.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.log.CleanRequestManager;
import kd.isc.iscb.platform.core.dc.log.DataCopyLogCleanJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * @description 人工日志清理
 */
public class ManualCleanUpFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Other operations, and a manual_clean that failed or has no result, are ignored, so a job
		// is only built after the operation itself succeeded.
		if ("manual_clean".equals(evt.getOperateKey()) && isSuccess(evt)) {
			Map<String, Object> params = collectParams();
			// Status and day values alone are not enough: at least one table must be selected in
			// one of the four groups.
			if (!hasDeleteTables(params)) {
				getView().showTipNotification(ResManager.loadKDString("日志类型没有选择。", "ManualCleanUpFormPlugin_2",
						"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			startJob(params);
		}
	}

	/**
	 * Returns on the first non-empty list. The keys must match those written by
	 * buildDeleteTableInfo; a missing key gives null and counts as empty.
	 */
	private boolean hasDeleteTables(Map<String, Object> params) {
		// 检查列表中有没有需要删除的内容
		List<String> list = Arrays.asList("dataCopyTables", "apiTables", "mqTables", "sfTables");
		for (String key : list) {
			@SuppressWarnings("unchecked")
			List<String> tables = (List<String>) params.get(key);
			if (tables != null && !tables.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Allows one cleanup job per owner id at a time. If any job is already registered for that id,
	 * the user is sent to the first one instead of starting a second. Both branches pass the same
	 * "DataCopyLogCleanJob" name to FormOpener.
	 */
	private void startJob(Map<String, Object> params) {
		long jobId = CleanRequestManager.getOwnerId();
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(jobId);
		if (jobs.isEmpty()) {
			String title = ResManager.loadKDString("人工日志清理", "ManualCleanUpFormPlugin_0",
					"isc-iscb-platform-formplugin", new Object[0]);
			// The job receives the whole parameter map serialized as one JSON string, so the map
			// keys form the contract with DataCopyLogCleanJob.
			Job job = new DataCopyLogCleanJob(Json.toString(params), title);
			FormOpener.startJob(this, job, "DataCopyLogCleanJob", null);
		} else {
			getView().showTipNotification(ResManager.loadKDString("已存在清理任务,请查看进度。", "ManualCleanUpFormPlugin_1",
					"isc-iscb-platform-formplugin", new Object[0]));
			FormOpener.reopenJob(this, jobs.get(0).getId(), jobs.get(0).getTitle(), "DataCopyLogCleanJob");
		}
	}

	/**
	 * The two builders write disjoint keys, so the order of the two calls does not change the
	 * result.
	 */
	private Map<String, Object> collectParams() {
		Map<String, Object> map = new HashMap<String, Object>();
		buildBaseInfo(map);
		buildDeleteTableInfo(map);
		return map;
	}

	/**
	 * All four getters share one mapping table, so each checked field key resolves to its physical
	 * table name.
	 */
	private void buildDeleteTableInfo(Map<String, Object> map) {
		Map<String, String> mappingTableMap = getMappingTableMap();
		List<String> dataCopyTableList = getDeleteDataCopyTableList(mappingTableMap);
		List<String> apiTableList = getDeleteApiTableList(mappingTableMap);
		List<String> mqTableList = getDeleteMqTableList(mappingTableMap);
		List<String> sfTableList = getDeleteSfTableList(mappingTableMap);
		map.put("dataCopyTables", dataCopyTableList);
		map.put("apiTables", apiTableList);
		map.put("mqTables", mqTableList);
		map.put("sfTables", sfTableList);
	}

	/**
	 * Values are copied raw from the model and are not validated here.
	 */
	private void buildBaseInfo(Map<String, Object> map) {
		map.put("dataCopyStatus", this.getModel().getValue("data_copy_status"));
		map.put("apiStatus", this.getModel().getValue("api_status"));
		map.put("mqStatus", this.getModel().getValue("mq_status"));
		map.put("sfStatus", this.getModel().getValue("sf_status"));

		map.put("dataCopyDays", this.getModel().getValue("data_copy_days"));
		map.put("mqDays", this.getModel().getValue("mq_days"));
		map.put("apiDays", this.getModel().getValue("api_days"));
		map.put("sfDays", this.getModel().getValue("sf_days"));
	}

	/**
	 * The field keys double as lookup keys in the mapping table. For example, if only the
	 * sf_proc_inst field passes D.x, the result is ["t_isc_sf_proc_inst"]. A key missing from the
	 * mapping would add null.
	 */
	private List<String> getDeleteSfTableList(Map<String, String> map) {
		// 获取需要删除的流程表集合

		List<String> deleteTableList = new ArrayList<>();
		List<String> sflist = Arrays.asList("sf_proc_log", "sf_proc_inst");
		for (String sf : sflist) {
			if (D.x(this.getModel().getValue(sf))) {
				deleteTableList.add(map.get(sf));
			}
		}
		return deleteTableList;
	}

	private List<String> getDeleteMqTableList(Map<String, String> map) {
		// 获取需要删除的MQ表集合
		List<String> deleteTableList = new ArrayList<>();
		// Tables are added in this list order, not the order in which they were checked.
		List<String> mqlist = Arrays.asList("data_published", "data_received", "biz_execution");
		for (String mq : mqlist) {
			if (D.x(this.getModel().getValue(mq))) {
				deleteTableList.add(map.get(mq));
			}
		}
		return deleteTableList;
	}

	private List<String> getDeleteApiTableList(Map<String, String> map) {
		// 获取需要删除的API表集合
		List<String> deleteTableList = new ArrayList<>();
		// A single-element list keeps this method shaped like its three siblings.
		List<String> apiList = Collections.singletonList("apic_log");
		for (String api : apiList) {
			if (D.x(this.getModel().getValue(api))) {
				deleteTableList.add(map.get(api));
			}
		}
		return deleteTableList;
	}

	private List<String> getDeleteDataCopyTableList(Map<String, String> map) {
		// 获取需要删除的数据复制表集合
		List<String> deleteTableList = new ArrayList<>();
		// Each key must have an entry in getMappingTableMap; ten fields here map to ten tables.
		List<String> dbclist = Arrays.asList("copy_execution", "copy_taskstage", "evt_que", "log_relation",
				"attach_log", "attachment", "ts_log", "biz_trace", "dbc_table_copy_log", "exec_log");

		for (String key : dbclist) {
			if (D.x(this.getModel().getValue(key))) {
				deleteTableList.add(map.get(key));
			}
		}
		return deleteTableList;
	}

	/**
	 * A fresh map is built on every call. Adding a checkbox means adding its key both here and to
	 * the matching getter's key list.
	 */
	private Map<String, String> getMappingTableMap() {
		// 配置映射
		Map<String, String> map = new HashMap<>();
		map.put("copy_execution", "t_isc_data_copy_execution");// 数据复制任务执行
		map.put("exec_log", "t_isc_data_copy_exec_log");// 复制处理明细
		map.put("copy_taskstage", "t_isc_data_copy_taskstage");// 复制任务执行阶段
		map.put("evt_que", "t_iscb_con_evt_que");// 事件
		map.put("log_relation", "t_iscb_bill_log_relation");// 日志关系表
		map.put("attachment", "t_isc_attachment");// 附件
		map.put("attach_log", "t_isc_attach_log");// 附件处理记录
		map.put("ts_log", "t_iscb_data_ts_log");
		map.put("biz_trace", "t_iscb_biz_trace_tree");// 业务节点
		map.put("dbc_table_copy_log", "t_dbc_table_copy_log");// 多表复制日志

		map.put("data_published", "t_iscb_mq_data_published");// 消息已发布
		map.put("data_received", "t_iscb_mq_data_received");// 消息已接收
		map.put("biz_execution", "t_iscb_biz_execution");// 消息执行记录

		// API
		map.put("apic_log", "t_iscb_apic_log");

		// 流程
		map.put("sf_proc_log", "t_isc_sf_proc_log");// 流程日志
		map.put("sf_proc_inst", "t_isc_sf_proc_inst");// 流程实例

		return map;
	}

	/**
	 * Custom parameters passed when the form was opened seed the four day fields. A parameter that
	 * is absent is set as null, and updateView refreshes each field so the value shows.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		List<String> asList = Arrays.asList("data_copy_days", "mq_days", "api_days", "sf_days");
		for (String days : asList) {
			this.getModel().setValue(days, customParams.get(days));
			this.getView().updateView(days);
		}
	}

	/**
	 * A null operation result counts as failure rather than throwing.
	 */
	private boolean isSuccess(AfterDoOperationEventArgs evt) {
		return evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
	}

}
