/*
 * Runs a form that imports or deploys resource files. Uploaded attachments are saved and parsed by
 * a background job into main and referenced resource entries, which the user reviews before a
 * second job, chosen from the resource type, imports them. The form's progress value decides which
 * buttons are enabled or shown in beforeBindData, and the record's state decides cell colours. A
 * row click stores the clicked row index in the page cache under the grid's key, and the error,
 * omit-reason and diff handlers read that index back, so they act on the last clicked row. Entry
 * details are read straight from the entry tables over an ISCB connection that is closed in a
 * finally block.
 */
package kd.isc.iscb.formplugin.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.export.DownloadUtil;
import kd.isc.iscb.formplugin.export.ExcelFileExport;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.imp.FileResourceParseJob;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.imp.WhiteListImportJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.platform.core.solution.ResourceCenterDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceDeployJob;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.script.Script;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Listens to row clicks on both entry grids and to uploads on the attachment panel, as wired in
 * registerListener.
 */
public class FileResourceImportFormPlugin extends AbstractFormPlugin implements RowClickEventListener, UploadListener {
	private static Log logger = LogFactory.getLog(FileResourceImportFormPlugin.class);

	public static final String BTN_REF_RES_DIFF_COMP = "btn_ref_res_diff_comp";
	public static final String BTN_REF_RES_STACKTRACE = "btn_ref_res_stacktrace";
	public static final String BTN_MAIN_RES_DIFF_COMP = "btn_main_res_diff_comp";
	public static final String BTN_MAIN_RES_STACKTRACE = "btn_main_res_stacktrace";
	public static final String PROGRESS = "progress";
	/**
	 * The code compares progress against identical string literals rather than these constants, so
	 * changing a value here alone changes no behaviour.
	 */
	public static final String PARSED = "PARSED";
	public static final String IMPORTING = "IMPORTING";
	public static final String IMPORTED = "IMPORTED";
	public static final String PARSING = "PARSING";
	public static final String READY = "READY";
	public static final String BILLNO = "billno";
	public static final String RES_TYPE = "res_type";
	public static final String MAIN_RESOURCES = "main_resources";
	public static final String REF_RESOURCES = "ref_resources";
	public static final String IMPORT = "import";
	/**
	 * Also the page-cache key under which beforeBindData stores the localized verb, "deploy" for
	 * solutions or "import" otherwise, used in notifications.
	 */
	public static final String IMPORT_TYPE = "import_type";
	public static final String BTN_MAIN_OMITTED_MSG = "btn_main_omitted_msg";
	public static final String BTN_REF_OMITTED_MSG = "btn_ref_omitted_msg";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// This must run before setButtonImport, which reads the cached verb for its notification
		// text.
		getPageCache().put(IMPORT_TYPE, isSolution() ? ResManager.loadKDString("部署", "FileResourceImportFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]) : ResManager.loadKDString("导入", "FileResourceImportFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		// setResType and setBillNo write values only when the fields are empty, so reopening an
		// existing record keeps its type and batch number.
		setResType();
		setBillNo();
		String progress = D.s(getModel().getValue(PROGRESS));
		setButtonParse(progress);
		setButtonImport(progress);
		setVisibleByState(progress);
		setSaveByResIsEmpty();
		// Clears the changed flag so the defaults just written are not treated as user edits.
		getModel().setDataChanged(false);
		// Detail buttons start hidden; entryRowClick later shows them according to the clicked
		// row's state.
		getView().setVisible(false,
				new String[] { BTN_REF_RES_STACKTRACE, BTN_MAIN_RES_STACKTRACE, BTN_MAIN_OMITTED_MSG,
						BTN_REF_OMITTED_MSG, "btn_main_force_cover", "export_batch_main_error", "export_batch_ref_error" });
		setStateColor();
	}

	/**
	 * True only when the form was opened with the custom parameter "entity" equal to one of the
	 * two solution-center names; an absent or other value means a plain import.
	 */
	private boolean isSolution() {
		Object entity = getView().getFormShowParameter().getCustomParam("entity");
		return ("isc_solution_center".equals(entity) || "isc_solution_center_m".equals(entity));
	}

	/**
	 * Diff buttons appear only once parsing has produced entries (PARSED, IMPORTING, IMPORTED);
	 * append and cover items disappear once import has begun. For example, READY hides the diff
	 * buttons and keeps append and cover visible.
	 */
	private void setVisibleByState(String progress) {
		getView().setVisible(("PARSED".equals(progress) || "IMPORTING".equals(progress) || "IMPORTED".equals(progress)),
				new String[] { "btn_ref_res_diff_comp", "btn_main_res_diff_comp" });
		getView().setVisible(!("IMPORTING".equals(progress) || "IMPORTED".equals(progress)),
				new String[] { "item_append", "item_cover" });
	}

	/**
	 * Save is enabled only while the attachment panel holds at least one file; afterUpload and
	 * afterRemove call this again so the button follows the panel.
	 */
	private void setSaveByResIsEmpty() {
		AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanel");
		List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
		getView().setEnable(Boolean.valueOf(!list.isEmpty()), new String[] { "bar_save" });
	}

	public void afterUpload(UploadEvent evt) {
		setSaveByResIsEmpty();
	}

	public void afterRemove(UploadEvent evt) {
		setSaveByResIsEmpty();
	}

	/**
	 * Import is enabled only in PARSED or IMPORTING with at least one main resource row. For
	 * example, PARSED with an empty main grid leaves the button disabled and shows no reminder.
	 */
	private void setButtonImport(String progress) {
		boolean isImportable = "PARSED".equals(progress) || "IMPORTING".equals(progress);
		boolean isMainResEmpty = getModel().getEntryEntity("main_resources").isEmpty();
		getView().setEnable(Boolean.valueOf(isImportable && !isMainResEmpty), new String[] { "btn_import" });
		if (isImportable && !isMainResEmpty) {
			getView()
					.showSuccessNotification(String.format(ResManager.loadKDString(
							"请检查资源文件数据，确认后再点击“%s”。", "FileResourceImportFormPlugin_25",
							"isc-iscb-platform-formplugin", new Object[0]), new Object[] { getPageCache().get(IMPORT_TYPE) }),
							Integer.valueOf(3000));
		}
	}

	/**
	 * Parsing stays possible in READY, PARSING and PARSED, so files can be re-parsed until an
	 * import starts; IMPORTING, IMPORTED or no progress value disable it.
	 */
	private void setButtonParse(String progress) {
		boolean isParseable = "PARSING".equals(progress) || "PARSED".equals(progress) || "READY".equals(progress);
		getView().setEnable(Boolean.valueOf(isParseable), new String[] { "btn_parse" });
	}

	/**
	 * A batch number is generated only when the value obtained through D.s is null, by hashing a
	 * fresh random UUID; an existing number is never replaced.
	 */
	private void setBillNo() {
		Object billno = D.s(getModel().getValue("billno"));
		if (billno == null)
			getModel().setValue("billno",
					Hash.mur32(new Object[] { UUID.randomUUID().toString() }));
	}

	/**
	 * When no type is set, it defaults to the title FileResourceUtil gives for the "entity"
	 * parameter, falling back to isc_metadata_schema when the parameter is absent.
	 */
	private void setResType() {
		if (D.s(getModel().getValue("res_type")) == null) {
			String entity = (String) getView().getFormShowParameter().getCustomParam("entity");
			if (entity == null)
				entity = "isc_metadata_schema";
			getModel().setValue("res_type", FileResourceUtil.getEntityTitle(entity));
		}
	}

	/**
	 * Dispatches on the operate key. Import and force cover only open a Yes/No confirmation whose
	 * answer arrives in confirmCallBack. Error, diff and export handlers receive the entry key
	 * with its table: main_resources uses t_iscb_dts_imp_mrs2 and ref_resources uses
	 * t_iscb_dts_imp_rrs2.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Saving starts parsing at once, so new attachments are parsed without a separate parse
		// click.
		if ("save".equals(e.getOperateKey())) {
			startParsingFiles();
		} else if ("parse".equals(e.getOperateKey())) {
			startParsingFiles();
		} else if ("import".equals(e.getOperateKey())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("import", this);
			getView().showConfirm(getConfirmTips(), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("view_main_res_error".equals(e.getOperateKey())) {
			showStackTrace("main_resources", "t_iscb_dts_imp_mrs2");
		} else if ("export_batch_main_error".equals(e.getOperateKey())) {
			batchExportErrorInfo("main_resources", "t_iscb_dts_imp_mrs2");
		} else if ("view_ref_res_error".equals(e.getOperateKey())) {
			showStackTrace("ref_resources", "t_iscb_dts_imp_rrs2");
		} else if ("export_batch_ref_error".equals(e.getOperateKey())) {
			batchExportErrorInfo("ref_resources", "t_iscb_dts_imp_rrs2");
		} else if ("main_res_diff_comp".equals(e.getOperateKey())) {
			showDiffComp("main_resources", "t_iscb_dts_imp_mrs2");
		} else if ("ref_res_diff_comp".equals(e.getOperateKey())) {
			showDiffComp("ref_resources", "t_iscb_dts_imp_rrs2");
		} else if ("ref_res_mode_update".equals(e.getOperateKey())) {
			setResMode("UPDATE", ResManager.loadKDString("覆盖", "FileResourceImportFormPlugin_3",
					"isc-iscb-platform-formplugin", new Object[0]));
		} else if ("ref_res_mode_insert".equals(e.getOperateKey())) {
			setResMode("INSERT", ResManager.loadKDString("关联", "FileResourceImportFormPlugin_4",
					"isc-iscb-platform-formplugin", new Object[0]));
		} else if ("view_main_res_omit".equals(e.getOperateKey())) {
			showOmitMessage("main_resources", "main_importing_operation", "main_res_type", "main_res_pk",
					"main_res_trace");
		} else if ("view_ref_res_omit".equals(e.getOperateKey())) {
			showOmitMessage("ref_resources", "ref_importing_operation", "ref_res_type", "ref_res_pk", "ref_res_trace");
		} else if ("btn_main_force_cover".equals(e.getOperateKey())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("force_import", this);
			getView().showConfirm(getConfirmTips(), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("refresh".equals(e.getOperateKey())) {
			setStateColor();
		}
	}

	/**
	 * Builds one style per row for the local-time column. The colour is black when there is no
	 * local time or it equals the resource time, and orange otherwise. For example, local 10:00
	 * against resource 11:00 is orange, and a local time against a null resource time is also
	 * orange, because equals(null) is false.
	 */
	private void setLocalTimeColor(String entryKey, String localTimeKey, String resTimeKey) {
		DynamicObjectCollection resources = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		List<CellStyle> styles = new ArrayList<>(resources.size());
		for (int i = 0; i < resources.size(); i++) {
			DynamicObject entry = resources.get(i);
			Timestamp localTime = D.t(entry.get(localTimeKey));
			Timestamp resTime = D.t(entry.get(resTimeKey));
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setFieldKey(localTimeKey);
			if (localTime == null || localTime.equals(resTime)) {
				cellStyle.setForeColor("black");
			} else {
				cellStyle.setForeColor("#ee812a");
			}
			styles.add(cellStyle);
		}
		EntryGrid grid = (EntryGrid) getView().getControl(entryKey);
		grid.setCellStyle(styles);
	}

	/**
	 * Completed records (SUCCESS or FAILED) colour each row's state, READY records colour local
	 * times, and any other state leaves the grids' styles untouched.
	 */
	private void setStateColor() {
		String state = D.s(getModel().getValue("state"));
		if ("SUCCESS".equals(state) || "FAILED".equals(state)) {
			setStateColor("main_resources", "main_state");
			setStateColor("ref_resources", "ref_state");
		} else if ("READY".equals(state)) {
			setLocalTimeColor("main_resources", "main_local_time", "main_res_time");
			setLocalTimeColor("ref_resources", "ref_local_time", "ref_res_time");
		}
	}

	/**
	 * State colours are green for SUCCESS, red for FAILED and orange for OMITTED; every other row
	 * still gets a style entry with no colour set.
	 */
	private void setStateColor(String entryKey, String stateKey) {
		DynamicObjectCollection resources = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		List<CellStyle> styles = new ArrayList<>(resources.size());
		for (int i = 0; i < resources.size(); i++) {
			DynamicObject entry = resources.get(i);
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setFieldKey(stateKey);
			Object stateValue = entry.get(stateKey);
			if ("SUCCESS".equals(stateValue)) {
				cellStyle.setForeColor("#1BA854");
			} else if ("FAILED".equals(stateValue)) {
				cellStyle.setForeColor("#FB2323");
			} else if ("OMITTED".equals(stateValue)) {
				cellStyle.setForeColor("#F08705");
			}
			styles.add(cellStyle);
		}
		EntryGrid grid = (EntryGrid) getView().getControl(entryKey);
		grid.setCellStyle(styles);
	}

	/**
	 * Reads the row stored by the last entryRowClick for this entry key. It resolves the entity
	 * from the row's type title and parses the stored key for that entity, then asks
	 * ImportController why importing with the row's operation and source trace would be skipped.
	 */
	private void showOmitMessage(String entryKey, String operation, String type, String resId, String sourceTrace) {
		int row = D.i(getPageCache().get(entryKey));
		DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, row);
		String entityTitle = D.s(entryRowEntity.get(type));
		String entityName = FileResourceUtil.getEntityName(entityTitle);
		String pk = D.s(entryRowEntity.get(resId));
		Object id = FileResourceUtil.parseResPK(pk, entityName);
		String op = D.s(entryRowEntity.get(operation));
		String importSourceTrace = D.s(entryRowEntity.get(sourceTrace));
		String omittedMsg = ImportController.checkImportResource(op, entityName, id, importSourceTrace);
		// For white-list entries the ImportController message is still computed but replaced by
		// fixed text saying the licence status is normal and no import is needed.
		if ("isc_white_list".equals(entityName)) {
			omittedMsg = ResManager.loadKDString("此白名单在当前环境中许可状态为正常，无需导入",
					"FileResourceImportFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]);
		}
		FormOpener.showMessage(this,
				ResManager.loadKDString("忽略原因", "FileResourceImportFormPlugin_6",
						"isc-iscb-platform-formplugin", new Object[0]),
				omittedMsg);
	}

	/**
	 * The two texts differ only in the first line and item 1: deployment warns about overwriting
	 * existing content, while import notes that main resources only support cover. Items 2 and 3
	 * use the same keys.
	 */
	private String getConfirmTips() {
		if (isSolution()) {
			return ResManager.loadKDString("部署前，请确认下列内容已检查完毕：",
					"FileResourceImportFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]) + "\r\n"
					+ ResManager.loadKDString("1、检查资源导入方式(避免误覆盖已存在内容)",
							"FileResourceImportFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0])
					+ "\r\n"
					+ ResManager.loadKDString("2、通过差异比较对比与系统现有资源的差异",
							"FileResourceImportFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0])
					+ "\r\n"
					+ ResManager.loadKDString("3、若存在主资源解析失败，请确认错误信息",
							"FileResourceImportFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]);
		}
		return ResManager.loadKDString("导入前，请确认下列内容已检查完毕：",
				"FileResourceImportFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]) + "\r\n"
				+ ResManager.loadKDString("1、检查资源导入方式（主资源仅支持覆盖）",
						"FileResourceImportFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0])
				+ "\r\n"
				+ ResManager.loadKDString("2、通过差异比较对比与系统现有资源的差异",
						"FileResourceImportFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0])
				+ "\r\n"
				+ ResManager.loadKDString("3、若存在主资源解析失败，请确认错误信息",
						"FileResourceImportFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		super.confirmCallBack(evt);
		// Any answer other than Yes ends here, so closing or declining the dialog changes nothing.
		if (evt.getResult() != MessageBoxResult.Yes)
			return;
		if ("import".equals(evt.getCallBackId())) {
			startImportingFiles();
		} else if ("force_import".equals(evt.getCallBackId())) {
			// The refresh after the cover reapplies state colours, so the rows just marked SUCCESS
			// turn green.
			forceCover();
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Covers the selected main rows directly. More than 10 selected rows are rejected with a tip
	 * and nothing is imported. Otherwise grid indexes are mapped to entry ids, their stored
	 * content is imported through ImportDynamicObject.innerImport, and each row is marked SUCCESS.
	 */
	private void forceCover() {
		EntryGrid entryGrid = (EntryGrid) getControl("main_resources");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length > 10) {
			String tip = ResManager.loadKDString("最多只能选择10条",
					"FileResourceImportFormPlugin_34", "isc-iscb-platform-formplugin", new Object[0]);
			getView().showTipNotification(tip);
			return;
		}
		DynamicObjectCollection mainResources = getModel().getEntryEntity("main_resources");
		List<Object> entryid = new ArrayList<>(selectRows.length);
		for (int idx : selectRows) {
			entryid.add(Long.valueOf(mainResources.get(idx).getLong("id")));
		}

		// loadRes returns content in fseq order, so import follows the stored sequence, not the
		// order of selection.
		List<String> contents = loadRes(entryid);
		ImportDynamicObject.innerImport(contents);
		// States are written only after innerImport returns; if it throws, no row is marked.
		for (Object id : entryid) {
			FileResourceUtil.setEntryState("T_ISCB_DTS_IMP_MRS2", D.l(id), "SUCCESS", null);
		}

		String tip = ResManager.loadKDString("覆盖成功。",
				"FileResourceImportFormPlugin_33", "isc-iscb-platform-formplugin", new Object[0]);
		getView().showSuccessNotification(tip);
	}

	/**
	 * Builds one placeholder per id, with a matching type code of -5 for each. For example, 3 ids
	 * give "in (?,?,?)" and a type list of three entries. Returns the fcontent values ordered by
	 * fseq and closes the connection even on failure.
	 */
	private List<String> loadRes(List<Object> entryids) {
		Connection cn = TX.getConnection("ISCB", true);
		List<String> placeholdList = new ArrayList<>(entryids.size());
		List<Integer> types = new ArrayList<>(entryids.size());
		for (int i = 0; i < entryids.size(); i++) {
			placeholdList.add("?");
			types.add(Integer.valueOf(-5));
		}
		String placehold = String.join(",", placeholdList);

		try {
			String sql = "SELECT fcontent FROM T_ISCB_DTS_IMP_MRS2 WHERE FENTRYID in (" + placehold
					+ ") ORDER BY fseq";
			List<DataRow> rows = DbUtil.executeList(cn, sql, entryids, types);
			List<String> contents = new ArrayList<>(rows.size());
			for (DataRow row : rows) {
				contents.add(D.s(row.get("fcontent")));
			}
			return contents;
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Existing jobs owned by this record id are reopened (the first one found) instead of starting
	 * another. Otherwise the job class is chosen by substring of res_type, checked in this order:
	 * solution center, resource center, white list, and anything else including null gets
	 * FileResourceImportJob. The "imported" action id lets closedCallBack refresh afterwards.
	 */
	private void startImportingFiles() {
		IDataModel m = getModel();
		long id = D.l(m.getValue("id"));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			Object resType = getModel().getValue("res_type");
			Object job;
			if (resType != null && resType.toString().contains("isc_solution_center")) {
				job = new SolutionResourceDeployJob(id, String.format(
						ResManager.loadKDString("方案部署，批号：%s", "FileResourceImportFormPlugin_28",
								"isc-iscb-platform-formplugin", new Object[0]), new Object[] { m.getValue("billno") }));
			} else if (resType != null && resType.toString().contains("isc_resouce_center")) {
				job = new ResourceCenterDeployJob(id, String.format(
						ResManager.loadKDString("资源部署，批号：%s", "FileResourceImportFormPlugin_29",
								"isc-iscb-platform-formplugin", new Object[0]), new Object[] { m.getValue("billno") }));
			} else if (resType != null && resType.toString().contains("isc_white_list")) {
				job = new WhiteListImportJob(id, String.format(
						ResManager.loadKDString("资源导入，批号：%s", "FileResourceImportFormPlugin_30",
								"isc-iscb-platform-formplugin", new Object[0]), new Object[] { m.getValue("billno") }));
			} else {
				job = new FileResourceImportJob(id, String.format(
						ResManager.loadKDString("资源导入，批号：%s", "FileResourceImportFormPlugin_30",
								"isc-iscb-platform-formplugin", new Object[0]), new Object[] { m.getValue("billno") }));
			}

			FormOpener.startJob(this, (Job) job, "imported");
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "imported");
		}
	}

	/**
	 * Same pattern as startImportingFiles, with action "parsed". The owner-id lookup is not
	 * filtered by job kind, so any existing job for this record is reopened rather than a parse
	 * started.
	 */
	private void startParsingFiles() {
		IDataModel m = getModel();
		long id = D.l(m.getValue("id"));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			Job job = new FileResourceParseJob(id,
					String.format(ResManager.loadKDString("资源解析，批号：%s",
							"FileResourceImportFormPlugin_31", "isc-iscb-platform-formplugin", new Object[0]),
							new Object[] { m.getValue("billno") }));
			FormOpener.startJob(this, job, "parsed");
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "parsed");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// Only the two job dialogs trigger a refresh; other closed dialogs are ignored.
		if ("parsed".equals(action) || "imported".equals(action)) {
			getView().invokeOperation("refresh");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((EntryGrid) getView().getControl("main_resources")).addRowClickListener(this);
		((EntryGrid) getView().getControl("ref_resources")).addRowClickListener(this);
		AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanel");
		attachmentPanel.addUploadListener(this);
	}

	/**
	 * Stores the clicked index as a string under the grid key, which showOmitMessage, showDiffComp
	 * and showStackTrace read back. Then it shows the error buttons for FAILED rows, the diff
	 * button for rows with a local time, and the omit buttons for OMITTED rows.
	 */
	public void entryRowClick(RowClickEvent e) {
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		int row = e.getRow();
		String entryKey = entryGrid.getKey();
		getPageCache().put(entryKey, String.valueOf(row));
		getView().setVisible(Boolean.valueOf(isFailed(entryKey, row)), getBtnStackTrace(entryKey));
		getView().setVisible(hasLocalTime(entryKey, row), new String[] { getBtnDiffComp(entryKey) });
		getView().setVisible(Boolean.valueOf(isOmitted(entryKey, row)), getBtnOmittedStackTrace(entryKey));
	}

	private String[] getBtnOmittedStackTrace(String entryKey) {
		if ("main_resources".equals(entryKey)) {
			// Force cover is offered only for omitted main resources, never for referenced ones.
			return new String[] { BTN_MAIN_OMITTED_MSG, "btn_main_force_cover" };
		}

		return new String[] { BTN_REF_OMITTED_MSG };
	}

	private boolean isOmitted(String entryKey, int row) {
		if ("main_resources".equals(entryKey)) {
			return "OMITTED".equals(getModel().getValue("main_state", row));
		}

		return "OMITTED".equals(getModel().getValue("ref_state", row));
	}

	/**
	 * Works only on selected referenced rows. With no selection it reports an error and changes
	 * nothing. Otherwise each row's operation is set and styled red for UPDATE or black for
	 * INSERT. For example, 3 rows set to UPDATE report "3 dependency resources set to cover".
	 */
	private void setResMode(String mode, String title) {
		EntryGrid entryGrid = (EntryGrid) getView().getControl("ref_resources");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			getView().showErrorNotification(
					ResManager.loadKDString("请选择需要变更导入方式的依赖资源。", "FileResourceImportFormPlugin_17",
							"isc-iscb-platform-formplugin", new Object[0]));
		} else {
			List<CellStyle> styles = new ArrayList<>(rows.length);
			for (int row : rows) {
				getModel().setValue("ref_importing_operation", mode, row);
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(row);
				cellStyle.setFieldKey("ref_importing_operation");
				if ("UPDATE".equals(mode)) {
					cellStyle.setForeColor("red");
				} else {
					cellStyle.setForeColor("black");
				}
				styles.add(cellStyle);
			}

			EntryGrid grid = (EntryGrid) getView().getControl("ref_resources");
			grid.setCellStyle(styles);
			getView().showSuccessNotification(
					String.format(ResManager.loadKDString("选定的%1$s个依赖资源已被设置为“%2$s”导入方式。",
							"FileResourceImportFormPlugin_32", "isc-iscb-platform-formplugin", new Object[0]),
							new Object[] { Integer.valueOf(rows.length), title }));
		}
	}

	/**
	 * Requires exactly one selected row, but the row compared is the one stored by entryRowClick.
	 * The stored content is parsed as a JSON map, its "id" is resolved to a key for the stored
	 * type's entity, and the current local object is loaded. The diff opens with the local object
	 * as old and the resource content as new.
	 */
	private void showDiffComp(String entryKey, String entryTable) {
		EntryGrid entryGrid = (EntryGrid) getView().getControl(entryKey);
		int[] rows = entryGrid.getSelectRows();
		if (rows.length != 1) {
			getView().showTipNotification(ResManager.loadKDString("只能选择一行资源与其历史版本比较。",
					"FileResourceImportFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]),
					Integer.valueOf(1500));
		} else {
			int row = D.i(getPageCache().get(entryKey));
			long entryId = D.l(getModel().getEntryRowEntity(entryKey, row).get("id"));
			String sql = "SELECT fcontent,ftype FROM " + entryTable + " WHERE fentryid = ?";
			Connection cn = TX.getConnection("ISCB", true);

			try {
				DataRow data = DbUtil.executeRow(cn, sql, Collections.singletonList(Long.valueOf(entryId)),
						Collections.singletonList(Integer.valueOf(-5)));

				Map<String, Object> res = (Map<String, Object>) Script.parseJson((String) data.get("fcontent"));
				String entity = FileResourceUtil.getEntityName((String) data.get("ftype"));
				Object id = FileResourceUtil.parseResPK(D.s(res.get("id")), entity);
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
				Map<String, Object> local = DynamicObjectUtil.object2Map(obj);
				FormOpener.showDiffComp(this, entity, local,
						ResManager.loadKDString("本地内容（旧）",
								"FileResourceImportFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]),
						res,
						ResManager.loadKDString("资源内容（新）",
								"FileResourceImportFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
			} finally {
				DbUtil.close(cn);
			}
		}
	}

	/**
	 * Looks up the stack trace for the last clicked row by its entry id and shows it in an info
	 * dialog captioned "error information".
	 */
	private void showStackTrace(String entryKey, String entryTable) {
		int row = D.i(getPageCache().get(entryKey));
		long entryId = D.l(getModel().getEntryRowEntity(entryKey, row).get("id"));
		String sql = "SELECT fstack_trace FROM " + entryTable + " WHERE fentryid = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String stacktrace = (String) DbUtil.executeScalar(cn, sql,
					Collections.singletonList(Long.valueOf(entryId)), Collections.singletonList(Integer.valueOf(-5)));
			String caption = ResManager.loadKDString("错误信息",
					"FileResourceImportFormPlugin_44", "isc-iscb-platform-formplugin", new Object[0]);
			FormOpener.showInfo(getView(), stacktrace, caption);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Uses the grid's selected rows, not the clicked one; with no selection it returns silently.
	 * It queries with one placeholder per id, and any failure, including while building the Excel
	 * file, is shown as an error message instead of being thrown.
	 */
	private void batchExportErrorInfo(String entryKey, String entryTable) {
		EntryGrid g = (EntryGrid) getView().getControl(entryKey);
		int[] selectRows = g.getSelectRows();
		List<Object> entryIds = new ArrayList<>(selectRows.length);
		List<Integer> types = new ArrayList<>(selectRows.length);
		for (int i : selectRows) {
			long entryId = D.l(getModel().getEntryRowEntity(entryKey, i).get("id"));
			entryIds.add(Long.valueOf(entryId));
			types.add(Integer.valueOf(-5));
		}
		if (entryIds.isEmpty())
			return;

		String placeholders = String.join(",", Collections.nCopies(entryIds.size(), "?"));
		String sql = "SELECT fnumber,fname,ftype,fres_pk,fstack_trace FROM " + entryTable
				+ " WHERE fentryid in (" + placeholders + ")";

		Connection cn = TX.getConnection("ISCB", true);

		try {
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, entryIds, types);
			downloadExcelFile(dataRows);
		} catch (Throwable t) {
			FormOpener.showErrorMessage(getView(), t);
		} finally {
			DbUtil.close(cn);
		}
	}

	private void downloadExcelFile(List<DataRow> dataRows) throws IOException {
		// SXSSFWorkbook keeps at most 100 rows in memory and flushes older ones to temporary
		// storage, so large exports stay bounded.
		try (Workbook workbook = new SXSSFWorkbook(100)) {
			Sheet sheet = workbook
					.createSheet(ResManager.loadKDString("错误信息", "FileResourceImportFormPlugin_36",
							"isc-iscb-platform-formplugin", new Object[0]));
			org.apache.poi.ss.usermodel.CellStyle headStyle = DownloadUtil.createHeadStyle(workbook);
			org.apache.poi.ss.usermodel.CellStyle contentStyle = DownloadUtil.createContentStyle(workbook);
			DownloadUtil.createHead(sheet, headStyle, getExcelInfos());
			int currentRow = 0;
			for (DataRow dataRow : dataRows) {
				// The pre-increment makes the first data row index 1, and column 0 carries the
				// running number 1, 2, 3 and so on. The column order must match getExcelInfos.
				Row row = sheet.createRow(++currentRow);
				createCell(row, 0, D.s(Integer.valueOf(currentRow)), contentStyle);
				createCell(row, 1, D.s(dataRow.get("fnumber")), contentStyle);
				createCell(row, 2, D.s(dataRow.get("fname")), contentStyle);
				createCell(row, 3, D.s(dataRow.get("ftype")), contentStyle);
				createCell(row, 4, D.s(dataRow.get("fres_pk")), contentStyle);
				createCell(row, 5, D.s(dataRow.get("fstack_trace")), contentStyle);
			}
			// The whole workbook is written to memory before download, so the byte array holds the
			// complete file.
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				workbook.write(out);
				byte[] bytes = out.toByteArray();
				doDownload(bytes);
			}
		}
	}

	/**
	 * Saves the bytes in the temporary-file cache under a generated xls name and opens the
	 * returned URL in the browser.
	 */
	private void doDownload(byte[] bytes) throws IOException {
		try (InputStream input = new ByteArrayInputStream(bytes)) {
			String filename = DownloadUtil.getXlsFileName(ResManager.loadKDString("错误信息_",
					"FileResourceImportFormPlugin_43", "isc-iscb-platform-formplugin", new Object[0]));
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, input, 600);
			getView().openUrl(url);
		}
	}

	/**
	 * Every cell is written as a string with the shared content style, including the running
	 * number.
	 */
	private void createCell(Row row, int column, String value, org.apache.poi.ss.usermodel.CellStyle contentStyle) {
		Cell cell = row.createCell(column);
		cell.setCellStyle(contentStyle);
		cell.setCellValue(value);
	}

	/**
	 * Six header columns in the same order as the cell indexes 0 to 5 in downloadExcelFile:
	 * sequence, resource code, name, type, resource ID and error information.
	 */
	private List<ExcelFileExport.ExcelColumnInfo> getExcelInfos() {
		List<ExcelFileExport.ExcelColumnInfo> infos = new ArrayList<>(6);
		infos.add(new ExcelFileExport.ExcelColumnInfo(
				ResManager.loadKDString("序号", "FileResourceImportFormPlugin_42",
						"isc-iscb-platform-formplugin", new Object[0]),
				1792));
		infos.add(new ExcelFileExport.ExcelColumnInfo(
				ResManager.loadKDString("资源编码", "FileResourceImportFormPlugin_37",
						"isc-iscb-platform-formplugin", new Object[0]),
				5120));
		infos.add(new ExcelFileExport.ExcelColumnInfo(
				ResManager.loadKDString("资源名称", "FileResourceImportFormPlugin_38",
						"isc-iscb-platform-formplugin", new Object[0]),
				5120));
		infos.add(new ExcelFileExport.ExcelColumnInfo(
				ResManager.loadKDString("资源类型", "FileResourceImportFormPlugin_39",
						"isc-iscb-platform-formplugin", new Object[0]),
				5120));
		infos.add(new ExcelFileExport.ExcelColumnInfo(
				ResManager.loadKDString("资源ID", "FileResourceImportFormPlugin_40",
						"isc-iscb-platform-formplugin", new Object[0]),
				5120));
		infos.add(new ExcelFileExport.ExcelColumnInfo(
				ResManager.loadKDString("错误信息", "FileResourceImportFormPlugin_41",
						"isc-iscb-platform-formplugin", new Object[0]),
				5120));
		return infos;
	}

	private String getBtnDiffComp(String entryKey) {
		if ("main_resources".equals(entryKey))
			return "btn_main_res_diff_comp";
		return "btn_ref_res_diff_comp";
	}

	/**
	 * A row index of -1 shows the diff button without reading the model; otherwise only rows with
	 * a local time get it.
	 */
	private Boolean hasLocalTime(String entryKey, int row) {
		if (row == -1)
			return Boolean.TRUE;
		if ("main_resources".equals(entryKey))
			return Boolean.valueOf((getModel().getValue("main_local_time", row) != null));
		return Boolean.valueOf((getModel().getValue("ref_local_time", row) != null));
	}

	/**
	 * The batch export button is shown or hidden together with the single-row trace button, based
	 * only on the clicked row's state.
	 */
	private String[] getBtnStackTrace(String entryKey) {
		if ("main_resources".equals(entryKey))
			return new String[] { "btn_main_res_stacktrace", "export_batch_main_error" };
		return new String[] { "btn_ref_res_stacktrace", "export_batch_ref_error" };
	}

	private boolean isFailed(String entryKey, int row) {
		if ("main_resources".equals(entryKey))
			return "FAILED".equals(getModel().getValue("main_state", row));
		return "FAILED".equals(getModel().getValue("ref_state", row));
	}
}
