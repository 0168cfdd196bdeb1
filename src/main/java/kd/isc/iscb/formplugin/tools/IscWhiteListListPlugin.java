/*
 * Controls the white-list list view. It shows the export menu only when the JVM system property
 * ISC_WHITE_LIST_ROLE equals "admin". It offers the corrupt-content button only while a single row
 * in CORRUPT state is clicked. Its operations refresh the state of the successfully processed rows
 * or start or reopen the cloud white-list update job. It fills the license_group column from each
 * row's sign or hash.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscWhiteListState;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.platform.core.license.UpdateCloudWhiteListJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class IscWhiteListListPlugin extends AbstractListPlugin {

	/**
	 * The corrupt-content button starts hidden on every bind, so it appears only after a row click
	 * qualifies it.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String role = System.getProperty("ISC_WHITE_LIST_ROLE");
		if ("admin".equals(role)) {
			getView().setVisible(Boolean.TRUE, new String[] { "menu_export" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "menu_export" });
		}
		getView().setVisible(Boolean.FALSE, new String[] { "btn_view_corrupt" });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("sync_state".equals(e.getOperateKey())) {
			// Only ids the operation processed successfully are refreshed. The cache is cleared
			// and the list reloaded only when refreshState reports a change.
			Object[] ids = e.getOperationResult().getSuccessPkIds().toArray();
			if (IscWhiteListUtil.refreshState(ids)) {
				CacheableObjectManager.clearCache();
				getView().invokeOperation("refresh");
			}
		} else if ("update_white_list".equals(e.getOperateKey())) {
			updateWhiteList();
		} else if ("view_corrupt".equals(e.getOperateKey())) {
			BillList list = (BillList) (Object) getControl("billlistap");
			Object pk = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			DynamicObject object = BusinessDataServiceHelper.loadSingle(pk,
					"isc_white_list", "spk,type,number");
			String entity = D.s(object.get("type"));
			long id = D.l(object.get("spk"));
			String number = D.s(object.get("number"));
			IscWhiteListFormPlugin.compareCorruptContent(this, entity, id, number);
		}
	}

	/**
	 * The job is keyed by owner id. If a job with this owner already exists, the first one is
	 * reopened instead of starting another. Closing either form triggers the "update_white_list"
	 * callback that refreshes the list.
	 */
	private void updateWhiteList() {
		UpdateCloudWhiteListJob updateJob = new UpdateCloudWhiteListJob(
				ResManager.loadKDString("更新云端白名单", "IscWhiteListListPlugin_0", "isc-iscb-platform-formplugin")
				, Json.toString(Collections.emptyMap()));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, updateJob, "update_white_list");
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), "update_white_list");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("update_white_list".equals(action)) {
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (((e.getSource() instanceof DynamicTextColumnDesc))) {
			DynamicTextColumnDesc source = (DynamicTextColumnDesc) e.getSource();
			if ("license_group".equals(source.getKey())) {
				DynamicObject row = e.getRowData();
				e.setFormatValue(getLicenseGroup(row));
			}
		}
	}

	/**
	 * Returns the text after the first occurrence of character code 59 in sign, otherwise the text
	 * after the first occurrence of code 47 in hash, otherwise an empty string. A match at index 0
	 * is ignored because the test is greater than zero; a match at index 4 returns from index 5
	 * onward.
	 */
	private String getLicenseGroup(DynamicObject row) {
		String sign = row.getString("sign");
		int j = sign.indexOf(59);
		if (j > 0) {
			return sign.substring(j + 1);
		}

		String hash = row.getString("hash");
		int i = hash.indexOf(47);
		if (i > 0) {
			return hash.substring(i + 1);
		}
		return "";
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);

		getView().setVisible(isCurrupt(evt), new String[] { "btn_view_corrupt" });
	}

	/**
	 * Multi-row selections never qualify. For a single row, the state is reloaded from the
	 * database and compared with the CORRUPT enum name.
	 */
	private boolean isCurrupt(ListRowClickEvent evt) {
		if (evt.getListSelectedRowCollection().size() == 1) {
			Object pk = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
			DynamicObject object = BusinessDataServiceHelper.loadSingle(pk,
					"isc_white_list", "state");
			return IscWhiteListState.CORRUPT.name().equals(object.getString("state"));
		}

		return false;
	}
}
