/*
 * Backs the list of value-mapping data rows and assumes the list was opened with a mapping_rule
 * filter, whose value it reads back from the list's show parameters. That rule value does three
 * jobs: it is handed to newly created bills, it gates Excel export and import, and it picks which
 * rows the refresh button repairs. Import is a two-step flow: importExcelData opens a template
 * dialog with callback id startJob, and closedCallBack then builds an import job from what the
 * dialog returned. A refresh reloads the rule's rows whose names are blank and fills their names
 * and numbers from basic data.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.export.MappingResultXlsDownload;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.vc.MappingResultImportJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class MappingDataListPlugin extends AbstractListPlugin {

	private static final String MAPPING_RULE = "mapping_rule";

	/**
	 * Acts only when a new bill is being created from this list. It copies the value of the first
	 * mapping_rule filter into the bill's custom parameters, so the new row starts bound to the
	 * rule this list shows. When no such filter exists, nothing is set.
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
			return;
		}
		ListShowParameter source = (ListShowParameter) super.getView().getFormShowParameter();
		
		ListFilterParameter listFilterParameter = source.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		
		for (QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			if (MAPPING_RULE.equals(property)){
				Object value = qFilter.getValue();
				e.getParameter().setCustomParam(MAPPING_RULE, value);
				break;
			}
			
		}
	}
	/**
	 * Handles only the template dialog opened by importExcelData under action id startJob. Nothing
	 * happens unless that dialog returned a map holding excel_tmp_id.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("startJob".equals(closedCallBackEvent.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (params != null && params.get("excel_tmp_id") != null) {
				// The whole returned map is serialized to JSON as the job's input, so every field
				// the dialog returned reaches the import job.
				MappingResultImportJob job = new MappingResultImportJob(Json.toString(params), ResManager.loadKDString("值转换数据导入", "MappingDataListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				// If a job with the same owner id already exists, the first one found is reopened
				// rather than a second one being started.
				List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
				if (jobs.isEmpty()) {
					FormOpener.startJob(this, job, "MappingResultImportJob");
				} else {
					FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), "MappingResultImportJob");
				}
			}
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String op = e.getOperateKey();
		// Without an operation result there are no success ids, so neither export nor import runs.
		// Any exception either of them throws is shown as an error message instead of propagating.
		if(e.getOperationResult() == null) {
			return;
		}
		List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
		try {

			if ("downloadxls".equals(op)) {
				downLoadExcelData(successPkIds);
			} else if ("importexcel".equals(op)) {
				importExcelData();
			}
		} catch (Exception ex) {
			FormOpener.showErrorMessage(super.getView(), ex);
		}
		
	}
	/**
	 * Exports only the rows the operation reported as successful, scoped to the list's rule id.
	 * When the list has no rule filter, the user gets a tip and nothing is downloaded.
	 */
	private void downLoadExcelData(List<Object> successPkIds) throws IOException {
		Object id=getMappingFilterId();
		if(id==null) {
			super.getView().showTipNotification(ResManager.loadKDString("只支持指定值转换规则的值转换数据列表中的数据导出。",
					"MappingDataListPlugin_1", "isc-iscb-platform-formplugin", new Object[]{}));
		}
		else {
			// The download object builds the file and returns a URL, which the view opens in the
			// browser.
			super.getView().openUrl(new MappingResultXlsDownload(successPkIds,id).download());
		}
	}
    /**
     * Opens the isc_excel_tmp dialog with the rule id and source type. Its close is routed to
     * closedCallBack through the action id startJob.
     */
    private void importExcelData() {
    	Object id=getMappingFilterId();
		if(id==null) {
			super.getView().showTipNotification(ResManager.loadKDString("只支持指定值转换规则的值转换数据列表中的数据导入。",
					"MappingDataListPlugin_2", "isc-iscb-platform-formplugin", new Object[]{}));
		}
		else {
			Map<String, Object> map=new HashMap<>(1);
			map.put("ID", id);
			map.put("sourceType", "isc_value_conver_rule");
			FormOpener.showForm(this, "isc_excel_tmp",
					ResManager.loadKDString("人工映射值转换数据导入", "MappingDataListPlugin_3", "isc-iscb-platform-formplugin", new Object[]{}),map,
					"startJob");
		}

    }
	/**
	 * Returns the value of the first mapping_rule filter that holds a Long. A filter on that
	 * property holding another type is skipped, and null means the list is not scoped to a rule.
	 * Both export and import rely on that null to refuse.
	 */
	private Object getMappingFilterId() {
		ListShowParameter listShowParameter = (ListShowParameter) super.getView().getFormShowParameter();
		List<QFilter> qFilter = listShowParameter.getListFilterParameter().getQFilters();
		for (QFilter filter : qFilter) {
			if("mapping_rule".equals(filter.getProperty())) {
				Object id=filter.getValue();
				if(id instanceof Long) {
					return id;
				}
			}
		}
		return null;
	}
	
	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("_toolbar_");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Before the view is refreshed, repairs rows of the current rule whose source_id and
		// target_id are not a single space but whose source_name and target_name are. Those are
		// rows linked to data but not yet given names.
		if ("tblrefresh".equals(key)) {
			String ruleId = getMappingRuleId(MappingDataListPlugin.this);
			QFilter q1 = new QFilter("mapping_rule", "=", D.l(ruleId));
			QFilter q2 = new QFilter("source_id", "<>", ' ');
			QFilter q3 = new QFilter("target_id", "<>", ' ');
			QFilter q4 = new QFilter("source_name", "=", ' ');
			QFilter q5 = new QFilter("target_name", "=", ' ');
			DynamicObject[] mappingData = BusinessDataServiceHelper.load("isc_mapping_data",
					"source_id,source_name,source_number,target_id,target_name,target_number",
					new QFilter[] { q1, q2, q3, q4, q5 });
			// Returning here also skips the updateView call below. Every other toolbar item
			// reaches it.
			if (mappingData.length == 0) {
				return;
			}
			try {
				updateMappingData(mappingData);
			} catch (Exception e) {
				throw e;
			}
		}
		this.getView().updateView();

	}

	/**
	 * For each row, both ids are looked up in basic data. A row is changed and saved on its own
	 * only when both lookups find a record; a row where either lookup fails is left unchanged.
	 */
	private void updateMappingData(DynamicObject[] mappingData) {
		for (DynamicObject md : mappingData) {
			String source_id = md.getString("source_id");
			String target_id = md.getString("target_id");

			DynamicObject sourceData = getBasicData(source_id);
			DynamicObject targetData = getBasicData(target_id);
			if(null!=sourceData&&null!=targetData) {
				md.set("source_name", sourceData.getString("name"));
				md.set("source_number", sourceData.getString("number"));
				md.set("target_name", targetData.getString("name"));
				md.set("target_number", targetData.getString("number"));
				SaveServiceHelper.save(new DynamicObject[] { md });
			}
			
		}
	}

	/**
	 * Matches the id against the oid field and fetches only name and number. The caller treats a
	 * null result as not found.
	 */
	private DynamicObject getBasicData(String id) {
		QFilter qFilter = new QFilter("oid", "=", id);
		return BusinessDataServiceHelper.loadSingle("isc_basic_data",
				"name,number", new QFilter[] { qFilter });
	}

	/**
	 * Unlike getMappingFilterId, this accepts any value type and returns its string form. It still
	 * returns null when the list has no mapping_rule filter.
	 */
	private static String getMappingRuleId(MappingDataListPlugin mappingDataListPlugin) {
		ListShowParameter source = (ListShowParameter) mappingDataListPlugin.getView()
				.getFormShowParameter();

		ListFilterParameter listFilterParameter = source.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		String value = null;
		for (QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			if ("mapping_rule".equals(property)) {
				value = D.s(qFilter.getValue());
				break;
			}

		}
		return value;
	}


}
