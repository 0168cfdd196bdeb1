/*
 * Drives the tree list of integration metadata objects, where tree nodes are data sources and rows
 * are the objects under them. At setup it sorts the tree by name, drops any tree filter on
 * "enable" and adds a resource-isolation filter from the form's custom parameters. List operations
 * are routed in afterDoOperation. Sync and cache-reset operations take two steps: a confirm box is
 * opened with a callback id, and confirmCallBack does the work only on Yes. Import flows chain
 * through modal forms whose action ids are handled in closedCallBack. Operation logs go to
 * isc_operation_log, and failures there are only logged as warnings.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.meta.doc.ExportMetaXML;
import kd.isc.iscb.platform.core.connector.meta.doc.TypeHandlers;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.connector.self.TableInfo;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.meta.SyncMetaJobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hex;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * 集成元数据树列表
 */
public class MetadataSchemaListPlugin extends AbstractTreeListPlugin {

	/**
	 * Toolbar control keys. SYNC_META_LIST is also the action id that closedCallBack answers with
	 * a list refresh.
	 */
	private static final String SYNC_META_SCHEMA = "sync_meta_schema";
	private static final String SYNC_META_LIST = "sync_meta_list";
	/**
	 * Both constants hold the same entity key; the code in this class reads the private one.
	 */
	private static final String ISC_METADATA_SCHEMA2 = "isc_metadata_schema";
	public static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	public static final String BOS_TEM_LIST = "bos_templatetreelist";
	private static final Log LOG = LogFactory.getLog(MetadataSchemaListPlugin.class);

	static {
		// Runs once when the class is loaded, before any plugin instance handles a form event.
		TableInfo.initTableMapping();
	}

	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		((TreeListModel) this.getTreeModel()).getQueryParas().put("order", "name asc");
	}

	@Override
	public void initialize() {
		super.initialize();
		ITreeListView treeListView = this.getTreeListView();
		// Each null check returns early, so when there is no view, model or filter list, the
		// resource-isolation filter below is not added either.
		if (treeListView == null) {
			return;
		}
		ITreeModel model = treeListView.getTreeModel();
		if (model == null) {
			return;
		}
		List<QFilter> qFilters = model.getTreeFilter();
		if (qFilters == null) {
			return;
		}
		// Removing through the iterator avoids a ConcurrentModificationException. Every filter on
		// the "enable" property is dropped, in any letter case, so the tree is not limited by that
		// property.
		Iterator<QFilter> filterIterator = qFilters.iterator();
		while (filterIterator.hasNext()) {
			QFilter qFilter = filterIterator.next();
			if (qFilter != null && "enable".equalsIgnoreCase(qFilter.getProperty())) {
				filterIterator.remove();
			}
		}

		// 增加资源参数识别
		IFormView view = this.getView();
		// An empty map is the default when there is no view, so generateFilter always receives a
		// map.
		Map<String, Object> customParams = new HashMap<>();
		if (view != null) {
			customParams = view.getFormShowParameter().getCustomParams();
		}
		QFilter sourceAppFilter = ResourceIsolateUtil.generateFilter(customParams);
		// A null result means the custom parameters call for no isolation filter.
		if (sourceAppFilter != null) {
			model.getTreeFilter().add(sourceAppFilter);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Starting state: batch sync stays hidden until a qualifying tree node is clicked,
		// show_log stays hidden, and the cache-reset button shows only when
		// SystemContext.isProcEnv() is false.
		this.getView().setVisible(Boolean.FALSE, new String[] { SYNC_META_LIST });
		this.getView().setVisible(Boolean.TRUE, new String[] { SYNC_META_SCHEMA });
		this.getView().setVisible(Boolean.FALSE, new String[] {"show_log"});
		this.getView().setVisible(!SystemContext.isProcEnv(),new String[]{"reset_attachmenttag_cache"});
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		// A node whose own id or parent id converts to null, such as a top node with no parent,
		// cannot be batch-synced, so the button is hidden for it.
		if (D.s(e.getParentNodeId()) == null || D.s(e.getNodeId()) == null) {
			this.getView().setVisible(Boolean.FALSE, new String[] { SYNC_META_LIST });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { SYNC_META_LIST });
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operateKey = operate.getOperateKey();
		if ("syncmetaschema".equals(operateKey)) {//同步元数据
			ListSelectedRowCollection pkIds = evt.getListSelectedData();
			// With 11 or more rows selected the operation is cancelled before it runs.
			// executeMetaSchema repeats the same limit on the successful ids.
			if (pkIds.size() > 10) {//批量同步元数据
				this.getView().showTipNotification(ResManager.loadKDString("请不要选择超过10条，大批量同步建议选择批量同步元数据。",
						"MetadataSchemaListPlugin_20", "isc-iscb-platform-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		// Only this key is matched ignoring case; every other key below must match exactly.
		if ("syncmetalist".equalsIgnoreCase(operationKey)) {
			this.executeSyncMetaList();
		} else if ("syncmetaschema".equals(operationKey)) {
			this.executeMetaSchema(evt);
		} else if ("exportschema".equals(operationKey)) {
			// Only rows that passed the operation are exported.
			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			ExportUtil.exportDts(this, pkIds, ISC_METADATA_SCHEMA2);
		} else if ("importschema".equals(operationKey)) {
			FormOpener.openImportForm(this, getView(), ISC_METADATA_SCHEMA2);
		} else if ("exportzip".equals(operationKey)) {
			ExportUtil.exportZip(this, evt, ISC_METADATA_SCHEMA2);
		} else if ("relation_query".equals(operationKey)) {
			this.relationQuery(this, evt);
		} else if ("open_log".equals(operationKey)) {
			openLogForm();
		} else if ("exportword".equals(operationKey)) {
			// All successful rows are loaded in one call and exported one by one. The first
			// exception stops the loop and is shown, while exports already started are kept.
			try {
				List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
				DynamicObject[] metas = BusinessDataServiceHelper
						.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA2));
				for (DynamicObject meta : metas) {
					new ExportMetaXML(meta, TypeHandlers.buildInfo(meta)).export(getView());
				}
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		} else if ("topology".equals(operationKey)) {
			showTopologyView(evt);
		} else if ("reset_attachmenttag_cache".equals(operationKey)) {
			// Only asks for confirmation; the reset itself runs in confirmCallBack when the answer
			// is Yes.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reset_attachmenttag_cache", this);
			this.getView().showConfirm(ResManager.loadKDString("该操作可能影响到正在运行的方案，正式环境请谨慎操作，建议只在开发阶段进行。是否继续？",
					"MetadataSchemaListPlugin_22", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if (StringUtil.equals("json_import",operationKey)) {
			// The action ids "json_import_new" and "openapi_import_callback" bring the results
			// back through closedCallBack.
			FormOpener.showModalForm(this,"isc_import_json_schema",null,null,"json_import_new");
		}else if("openapi_import".equals(operationKey)){
			FormOpener.showForm(this, "isc_import_meta_by_api",null,null,"openapi_import_callback");
		}

	}

	/**
	 * saveResetCacheLog catches its own exceptions, so the success notice appears after the cache
	 * reset even when the log cannot be saved.
	 */
	private void clearEntityPanelCache (){
		AttachmentUtil.resetCache();
		saveResetCacheLog();
		getView().showSuccessNotification(ResManager.loadKDString("重置当前账套附件面板/附件字段元数据标识缓存成功。",
				"MetadataSchemaListPlugin_33", "isc-iscb-platform-formplugin"));
	}

	private void saveResetCacheLog (){
		try {
			// The log is not tied to any schema, so number, name and schema id hold placeholders.
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			opLog.set("number", "-");
			opLog.set("name", "-");
			opLog.set("schemaid", "0");
			opLog.set("desc",ResManager.loadKDString("重置当前账套附件面板/附件字段元数据标识缓存成功。",
					"MetadataSchemaListPlugin_33", "isc-iscb-platform-formplugin"));
			opLog.set("type", ISC_METADATA_SCHEMA2);
			// A user id that does not parse throws NumberFormatException, which the catch below
			// turns into a warning.
			opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "reset_attachmenttag_cache");
			SaveServiceHelper.save(new DynamicObject[]{opLog});
		} catch (Exception e) {
			LOG.warn("记录操作日志失败，操作：" + "reset_attachmenttag_cache" + "，实体：集成对象列表，" +
					" 原因：" + StringUtil.getCascadeMessage(e), e);
		}

	}

	private void showTopologyView(AfterDoOperationEventArgs e) {
		// Only a positive id opens the view; any other value returns without a message.
		long id = D.l(FormOpener.getSelectedId(this, e));
		if (id > 0) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("type", ISC_METADATA_SCHEMA2);
			params.put("id", id);
			// The tab title is derived from "isc_metadata_schema,<id>", for example
			// "isc_metadata_schema,42".
			FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName(ISC_METADATA_SCHEMA2 + "," + id),
					params, "");
		}
	}

	private void openLogForm() {
		// The selected tree node id is used as the data source id; a non-numeric node id is
		// rejected with a prompt.
		String dataSourceId = this.getTreeModel().getCurrentNodeId().toString();
		if (!Hex.isNumber(dataSourceId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一个数据源。", "MetadataSchemaListPlugin_2", "isc-iscb-platform-formplugin"));
			return;
		}
		// Unlike executeSyncMetaList, this calls getAllJobsWithOwnerId, and only the first job in
		// the returned list is opened.
		List<JobInfo> jobs = JobEngine.getAllJobsWithOwnerId(D.l(dataSourceId));
		if (jobs.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("暂无同步日志。", "MetadataSchemaListPlugin_1", "isc-iscb-platform-formplugin"));
			return;
		}
		FormOpener.showTabView(this, "isc_job_inst", jobs.get(0).getId());
	}

	/**
	 * Needs exactly one successful row. It opens a list of the schemas in the same data source
	 * whose property entries name this schema's number in data_schema.
	 */
	private void relationQuery(MetadataSchemaListPlugin form, AfterDoOperationEventArgs evt) {
		List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
		String pk = null;
		if (successPkIds.size() == 1) {
			pk = D.s(successPkIds.get(0));
		} else {
			form.getView().showTipNotification(ResManager.loadKDString("只能选择一行。",
					"MetadataSchemaListPlugin_3", "isc-iscb-platform-formplugin"));
			return;
		}
		// Only the group field is loaded; a missing group reads as 0 through D.l and is rejected
		// below.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, ISC_METADATA_SCHEMA2, "group");
		long dataSourceId = D.l(dynamicObject.getString("group_id"));
		if (dataSourceId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("数据源为空。",
					"MetadataSchemaListPlugin_4", "isc-iscb-platform-formplugin"));
			return;
		}
		// The schema's number comes from the operation result's bill numbers for this pk, not from
		// the loaded object.
		String dataSchema = evt.getOperationResult().getBillNos().get(pk);
		if (StringUtils.isEmpty(dataSchema)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前集成对象编码为空。",
					"MetadataSchemaListPlugin_5", "isc-iscb-platform-formplugin"));
			return;
		}
		QFilter qFilter = new QFilter("group", "=", dataSourceId).and(new QFilter(
				"prop_entryentity.data_schema", "=", dataSchema));
		FormOpener.openBillList(this, ISC_METADATA_SCHEMA2, "isc_related_metadata",
				ResManager.loadKDString("关联集成对象", "MetadataSchemaListPlugin_6", "isc-iscb-platform-formplugin"),
				Collections.singletonList(qFilter));
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// The single-schema sync button is shown only while a row is current.
		if (evt.getCurrentListSelectedRow() == null) {
			this.getView().setVisible(Boolean.FALSE, new String[] { SYNC_META_SCHEMA });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { SYNC_META_SCHEMA });
		}
	}

	/**
	 * Order of checks: the root node is refused, a data source with a running sync job has that
	 * job reopened, and only otherwise is the user asked to confirm a new batch sync.
	 */
	private void executeSyncMetaList() {
		String dataSourceId = this.getTreeModel().getCurrentNodeId().toString();
		String rootId = this.getTreeModel().getRoot().getId();
		if (rootId.equals(dataSourceId)) {
			this.getView().showMessage(ResManager.loadKDString("请选择一个数据源。",
					"MetadataSchemaListPlugin_7", "isc-iscb-platform-formplugin"));
			return;
		}
		// The same job lookup runs again in innerExecuteSyncMetaList, because a job may start
		// between this prompt and the Yes answer.
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(dataSourceId));
		if (!jobs.isEmpty()) {
			FormOpener.reopenJob(MetadataSchemaListPlugin.this, jobs.get(0).getId(),
					ResManager.loadKDString("同步元数据", "MetadataSchemaListPlugin_8", "isc-iscb-platform-formplugin"));
			return;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetalist", this);
		this.getView().showConfirm(
				ResManager.loadKDString(
						"批量同步将同步该数据源下所有元数据信息，但不会覆盖列表中已存在的元数据，且耗时可能较长，正式环境请谨慎操作。是否继续同步？",
						"MetadataSchemaListPlugin_9", "isc-iscb-platform-formplugin"),
				MessageBoxOptions.YesNo, confirmCallBacks);
	}

	private void saveLog(long dataSourceId) {
		try {
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			// Copies the data source's number, name and id into the log; any failure while loading
			// or saving is only warned about.
			DynamicObject datasource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
			opLog.set("number", datasource.get("number"));
			opLog.set("name", datasource.get("name"));
			opLog.set("schemaid", datasource.get("id"));
			opLog.set("desc", "");
			opLog.set("type", "isc_data_source");
			opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "syncmetalist");
			SaveServiceHelper.save(new DynamicObject[]{opLog});
		} catch (Exception e) {
			LOG.warn("记录操作日志失败，操作：" + "syncmetalist" + "，实体：集成对象列表，" +
					" 原因：" + StringUtil.getCascadeMessage(e), e);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		try {
			// Work runs only on Yes; any other answer closes the box with no effect.
			if (StringUtils.equals("syncmetalist", callBackId) && e.getResult() == MessageBoxResult.Yes) {
				this.innerExecuteSyncMetaList();
			} else if (StringUtils.equals("syncmetaschema", callBackId) && e.getResult() == MessageBoxResult.Yes) {
				this.innerExecuteMetaSchema();
			}
		} catch (Exception err) {
			// For batch sync the exception's own message is shown, such as the missing-connection
			// error; for single sync a generic failure text is shown. Both include the stack
			// trace.
			FormOpener.showErrorMessage(this.getView(),
					"syncmetalist".equals(callBackId) ? StringUtil.getMessage(err)
							: ResManager.loadKDString("同步失败。", "MetadataSchemaListPlugin_11",
							"isc-iscb-platform-formplugin"),
					ShowStackTraceUtil.getErrorMsg(err));
		}

		// Kept outside the try, so an exception from the cache reset is not caught by the handler
		// above.
		if ("reset_attachmenttag_cache".equals(callBackId) && e.getResult() == MessageBoxResult.Yes){
			clearEntityPanelCache();
		}
	}

	private void innerExecuteMetaSchema() {
		// Reads the list's current selection again instead of the ids from the earlier operation
		// result.
		Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
		StringBuilder sb = new StringBuilder();
		for (Object id : primaryKeyValues) {
			DynamicObject metaObj = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA2);
			// Each row opens its own connection check. An exception thrown for any row stops the
			// loop, skips the refresh below and reaches the catch in confirmCallBack.
			if (isSyncEnabled(metaObj)) {
				MetaSchemaUtil.syncMetaSchema(id);
				// History is saved from the cached copy of the schema after it is synced.
				MetadataSchemaFormPlugin.saveHistories(
						BusinessDataServiceHelper.loadSingleFromCache(id, ISC_METADATA_SCHEMA2));
			} else {
				// valueOf needs the stored type to equal a MetaDataType constant name exactly; any
				// other text throws IllegalArgumentException.
				String type = MetaDataType.valueOf(metaObj.getString("type")).getName();
				String number = metaObj.getString("number");
				sb.append(String.format(ResManager.loadKDString("集成对象不支持同步，类型：[%1$s], 编码：[%2$s];\n",
						"MetadataSchemaListPlugin_12", "isc-iscb-platform-formplugin"), type, number));
			}
		}
		// Example: with 3 rows, one of them unsupported, 2 are synced and a 3000 ms tip lists the
		// third; the success notice appears only when no row was skipped.
		if (sb.length() > 0) {
			this.getView().showTipNotification(sb.toString(), 3000);
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
					"MetadataSchemaListPlugin_14", "isc-iscb-platform-formplugin"));
		}
		// Refreshes after every completed loop so the list shows the synced values.
		this.getView().invokeOperation("refresh");
	}

	private void innerExecuteSyncMetaList() {
		long dataSourceId = D.l(this.getTreeModel().getCurrentNodeId());
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source",
				"dblink");
		long dblinkId = ds.getLong("dblink_id");
		String dsTitle = ds.getString("name") + '(' + ds.getString("number") + ')';
		// A data source with no system connection throws IscBizException; confirmCallBack shows
		// its message.
		if (dblinkId == 0) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("数据源“%s”没有配置系统连接。",
							"MetadataSchemaListPlugin_15", "isc-iscb-platform-formplugin"), dsTitle));
		}
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(dataSourceId);
		// The title is passed through StringUtil.trim with a limit of 30 before it names the job.
		dsTitle = StringUtil.trim(dsTitle, 30);
		if (jobs.isEmpty()) {
			// The operation log is written only when a new job is started, not when an existing
			// job is reopened.
			saveLog(dataSourceId);
			Job job = SyncMetaJobFactory.createJob(dataSourceId, String.format(
					ResManager.loadKDString("同步元数据：%s", "MetadataSchemaListPlugin_19", "isc-iscb-platform-formplugin"), dsTitle));
			FormOpener.startJob(this, job);
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(),
					String.format(ResManager.loadKDString("同步元数据：%s", "MetadataSchemaListPlugin_19", "isc-iscb-platform-formplugin"), dsTitle));
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Routes by action id: batch-sync close refreshes, export task close hands its return data
		// to ExportUtil, and the two import chains continue below.
		if (StringUtils.equals(evt.getActionId(), SYNC_META_LIST)) {
			getView().invokeOperation("refresh");
		} else if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
		} else if (StringUtil.equals("json_import_new",evt.getActionId())){
			openJsonImportNew(evt);
		}else if (StringUtil.equals("open_props_define",evt.getActionId())){
			openOpenPropsDefine(evt);
		}else if ("openapi_import_callback".equals(evt.getActionId())) {
			Object returnData = evt.getReturnData();
			if (returnData instanceof Map) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				// D.x turns the returned flag into a boolean; the list is not refreshed
				// automatically, so the notice asks the user to refresh.
				boolean importRes = D.x(data.get("import_res"));
				if (importRes) {
					this.getView().showSuccessNotification(ResManager.loadKDString("OpenAPI导入成功，请刷新列表查看。",
							"MetadataSchemaListPlugin_50", "isc-iscb-platform-formplugin"), 3500);
				}
			}
		}
	}

	/**
	 * Step two of JSON import: a map returned by the import form is passed on to the
	 * property-definition modal. Any other return value, such as null, ends the chain.
	 */
	private void openJsonImportNew(ClosedCallBackEvent evt){
		Object returnData = evt.getReturnData();
		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			FormOpener.showModalForm(this,"isc_metadata_props_define",null,data,"open_props_define");
		}
	}

	/**
	 * Last step: the map returned by the property-definition form carries metaId, and that schema
	 * opens in a tab.
	 */
	private void openOpenPropsDefine(ClosedCallBackEvent evt){
		Object returnData = evt.getReturnData();
		if (returnData instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			FormOpener.showTabView(this, "isc_metadata_schema", data.get("metaId"));
		}
	}

	private void executeMetaSchema(AfterDoOperationEventArgs evt) {
		List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
		// Repeats the 10-row limit on the successful ids before asking to confirm.
		if (pkIds.size() > 10) {
			this.getView().showTipNotification(ResManager.loadKDString("请不要选择超过10条，大批量同步建议选择批量同步元数据。",
					"MetadataSchemaListPlugin_20", "isc-iscb-platform-formplugin"));
			return;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetaschema", this);
		this.getView().showConfirm(
				ResManager.loadKDString("此操作将覆盖选定的元数据信息，并同步新增（但不覆盖）所引用的数据模型，可能影响到正在运行的方案，正式环境请谨慎操作。是否继续同步？",
						"MetadataSchemaListPlugin_21", "isc-iscb-platform-formplugin"),
				MessageBoxOptions.YesNo, confirmCallBacks);
	}

	/**
	 * Answers whether the connector behind the schema's data source reports metadata for its full
	 * name and type. checkConnection runs first and may throw.
	 */
	private boolean isSyncEnabled(DynamicObject metaObj) {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(metaObj.get("group_id"), "isc_data_source");
		ConnectionManager.checkConnection(dataSource);
		// The push happens before the connection is taken, and the pop sits in finally, so the two
		// stay paired even when getConnection or hasMetaData throws. try-with-resources closes the
		// wrapper.
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
			ConnectionFactory factory = connectionWrapper.getFactory();
			return factory.hasMetaData(D.s(metaObj.get("full_name")), D.s(metaObj.get("type")),
					connectionWrapper);

		} finally {
			ConnectionManager.popResLicense();
		}

	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink action and opens the clicked schema in a tab; a row id
		// that is not positive does nothing.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		if (id > 0) {
			FormOpener.showTabView(this, "isc_metadata_schema", id);
		}
	}

	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);

		// Applies only when the list is opened with originFormId set to
		// "iscx_import_meta2resource"; other openings keep every type option.
		String originFormId = D.s(this.getView().getFormShowParameter().getCustomParams().get("originFormId"));
		if ("iscx_import_meta2resource".equals(originFormId)) {
			if (args.getListFieldKey().equals("type")) {
				List<ValueMapItem> comboItems = args.getComboItems();
				List<ValueMapItem> newComboItems = new ArrayList<ValueMapItem>();
				for (ValueMapItem item : comboItems) {
					// Options are compared with the enum constant names, so only the ENTITY, VIEW
					// and TABLE options stay in the type column's filter.
					if (item.getValue().equals(MetaDataType.ENTITY.toString()) || item.getValue().equals(MetaDataType.VIEW.toString()) || item.getValue().equals(MetaDataType.TABLE.toString())) {
						newComboItems.add(item);
					}
				}
				args.setComboItems(newComboItems);
			}
		}
	}

	/**
	 * Constant names must match the stored "type" values, because valueOf and the combo filter
	 * compare against them. Each constant holds a multilingual display name.
	 */
	private enum MetaDataType {

		TABLE(new MultiLangEnumBridge("数据表", "DataCopyExecutionTimeAnalysisPlugin_42", "isc-iscb-platform-formplugin")),
		ENTITY(new MultiLangEnumBridge("实体", "DataCopyExecutionTimeAnalysisPlugin_43", "isc-iscb-platform-formplugin")),
		ENUM(new MultiLangEnumBridge("枚举", "DataCopyExecutionTimeAnalysisPlugin_44", "isc-iscb-platform-formplugin")),
		VIEW(new MultiLangEnumBridge("视图", "DataCopyExecutionTimeAnalysisPlugin_45", "isc-iscb-platform-formplugin")),
		SERVICE(new MultiLangEnumBridge("加载服务", "DataCopyExecutionTimeAnalysisPlugin_46", "isc-iscb-platform-formplugin")),
		QUERY(new MultiLangEnumBridge("查询服务", "DataCopyExecutionTimeAnalysisPlugin_47", "isc-iscb-platform-formplugin")),
		STRUCT(new MultiLangEnumBridge("结构", "DataCopyExecutionTimeAnalysisPlugin_48", "isc-iscb-platform-formplugin")),
		ELEMENT(new MultiLangEnumBridge("元素", "DataCopyExecutionTimeAnalysisPlugin_49", "isc-iscb-platform-formplugin")),
		EVT_RSC(new MultiLangEnumBridge("事件源", "DataCopyExecutionTimeAnalysisPlugin_50", "isc-iscb-platform-formplugin"));
		private final MultiLangEnumBridge name;

		MetaDataType(MultiLangEnumBridge name) {
			this.name = name;
		}

		private String getName() {
			// The display text is loaded at each call, in the current language.
			return name.loadKDString();
		}
	}

}
