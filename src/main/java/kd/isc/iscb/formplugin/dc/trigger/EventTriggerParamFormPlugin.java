/*
 * Runs a form that manually launches a data copy task for one chosen bill event, filtered by key
 * values the user types in. beforeBindData reads the trigger id from the form's custom parameters
 * and loads the trigger and its copy schema. It fills filter_entry with candidate-key rows and
 * fills the event_value combo from the trigger's comma-separated event codes. Changing
 * filter_button rebuilds the rows from either the candidate keys or the source primary key. On the
 * "execute" operation, the filled rows become filter items, which are merged with the trigger's
 * and schema's own filter. A task is then created and started, possibly under a proxy user's
 * request context. The new execution id goes back to the parent view and the form closes.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.trace.TraceTask;

public class EventTriggerParamFormPlugin extends AbstractFormPlugin {

	/**
	 * Keys of each filter-item map built by handleOneJudgeKey and handleMultiJudgeKey, later
	 * merged by DataCopyTaskUtil.getMergeFilter.
	 */
	private static final String FILTER_LINK = "filter_link";
	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String CANDIDATE_KEY = "candidate_key";

	/**
	 * Keys placed in the params map handed to DataCopyTask.create: a flag marking a filtered run
	 * and the merged filter item list.
	 */
	private static final String FILTER_TAG = "$is_filter";
	private static final String FILTER_ITEMS = "$filter_items";

	private static final String VALUE = "value";
	private static final String FILTER_ENTRY = "filter_entry";
	/**
	 * Cap on filter row titles; for example, a 60-character description keeps only its first 50
	 * characters.
	 */
	private static final int MAX_SIZE = 50;

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("filter_button".equals(name)) {
			// Only the first change set entry is read. "candidate" selects candidate-key rows; any
			// other value, null included, selects the primary-key path.
			String newValue = D.s(e.getChangeSet()[0].getNewValue());
			FormShowParameter parameter = getView().getFormShowParameter();
			Map<String, Object> params = parameter.getCustomParams();
			if (params != null) {
				Object triggerId = params.get("triggerId");
				if (triggerId != null) {
					IDataModel model = getModel();
					DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId,
							"isc_data_copy_trigger");
					DynamicObject schema = BusinessDataServiceHelper.loadSingle(
							trigger.getLong("data_copy_id"), "isc_data_copy");
					if ("candidate".equals(newValue)) {
						newValue = CANDIDATE_KEY;
					} else {
						newValue = "id";
					}
					DynamicObjectCollection filterEntry = constructFilterEntry(schema, newValue);
					// The rebuilt collection is set back on the data entity and the grid is
					// refreshed so the new rows show.
					model.getDataEntity(true).set(FILTER_ENTRY, filterEntry);
					getView().updateView(FILTER_ENTRY);

				}
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Without a triggerId custom parameter, nothing is loaded and only the tips label is set.
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> params = parameter.getCustomParams();
		if (params != null) {
			Object triggerId = params.get("triggerId");
			if (triggerId != null) {
				IDataModel model = getModel();
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId,
						"isc_data_copy_trigger");
				DynamicObject schema = BusinessDataServiceHelper.loadSingle(
						trigger.getLong("data_copy_id"), "isc_data_copy");
				model.setValue("trigger", trigger.getPkValue());
				model.setValue("schema", schema.getPkValue());
				// Initial rows always come from the candidate keys.
				DynamicObjectCollection filterEntry = constructFilterEntry(schema, CANDIDATE_KEY);
				model.setValue(FILTER_ENTRY, filterEntry);

				// 获取源单事件编码下拉框内容
				String billEvents = trigger.getString("events");
				if (billEvents != null) {
					// Event codes are stored comma-separated; for example, "save,audit" yields two
					// combo items.
					String[] splitEvents = billEvents.split(",");
					// 获取元数据
					long srcId = schema.getLong("source_schema_id");
					DynamicObject meta = BusinessDataServiceHelper.loadSingle(srcId,
							"isc_metadata_schema");
					// When the source metadata cannot be loaded, no combo items are set.
					if (meta != null) {
						DynamicObjectCollection events = meta
								.getDynamicObjectCollection("event_entryentity");
						addEventComboItems(events, splitEvents);
					}
				}
				this.getModel().updateCache();
			}
		}

		this.getModel().setValue("tips_label", ResManager.loadKDString(
				"注：通过当前事件触发补偿功能推送数据时，会根据当前页面所配置的ID/候选键过滤信息，" +
				"直接从源系统实时取数，由于该时间差内可能存在人为操作单据（如改变单据状态、付款状态等），" +
				"可能与原事件触发时间点数据不符，如需保证数据一致性原则，请到事件触发日志列表中人工重推。",
				"ServiceFlowEventParamFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
	}

	/**
	 * Builds one combo item per event code in the trigger's order. The caption starts as
	 * "code(code)" and is replaced by "label(code)" when a source metadata event row has a
	 * matching event_number. For example, "audit" with label "Audit" becomes "Audit(audit)". A
	 * repeated code yields a repeated item.
	 */
	private void addEventComboItems(DynamicObjectCollection events, String[] splitEvents) {
		ComboEdit combo = (ComboEdit) (this.getView().getControl("event_value"));
		List<ComboItem> items = new ArrayList<>(splitEvents.length);
		for (String e : splitEvents) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(e + '(' + e + ')'));
			for (DynamicObject temp : events) {
				if (e != null && e.equals(temp.getString("event_number"))) {
					item.setCaption(
							new LocaleString(temp.getString("event_label") + '(' + e + ')'));
					break;
				}
			}
			item.setValue(e);
			items.add(item);
		}
		combo.setComboItems(items);
	}

	/**
	 * Clears and refills the model's own filter_entry collection, so the returned object is the
	 * one already held by the data entity. Candidate-key mode may add several rows; the
	 * primary-key mode adds at most one.
	 */
	private DynamicObjectCollection constructFilterEntry(DynamicObject schema, String filterField) {
		DynamicObjectCollection filterEntry = getModel().getDataEntity()
				.getDynamicObjectCollection(FILTER_ENTRY);
		filterEntry.clear();
		if (CANDIDATE_KEY.equals(filterField)) {
			handleProp(filterEntry, schema);
		} else {
			handlePropNew(filterEntry, schema);
		}
		return filterEntry;
	}

	/**
	 * 从集成方案映射中的候选键字段生成过滤参数行（去重，跳过带“.”的字段）
	 * @param filterEntry
	 * @param schema
	 */
	private void handleProp(DynamicObjectCollection filterEntry, DynamicObject schema) {
		DynamicObjectCollection mapping_collection = (DynamicObjectCollection) schema.get("mapping_entries");
		HashSet<String> set = new HashSet<String>();

		for(DynamicObject obj : mapping_collection) {
			if(obj.getBoolean("candidate_key")) {
				String srcColumn = D.s(obj.get("mapping_src_column"));
				// Columns containing '.' are skipped; the set keeps only the first mapping for a
				// column that appears more than once.
				if (srcColumn != null && srcColumn.indexOf('.') < 0) {
					if (set.add(srcColumn)) {
						DynamicObject rowObj = filterEntry.addNew();
						rowObj.set("name", srcColumn);
						String src_desc = obj.getString("src_desc");
						rowObj.set("title", src_desc.length() > MAX_SIZE ? src_desc.substring(0, MAX_SIZE) : src_desc);
						rowObj.set("type", "string");
						rowObj.set("value", null);
					}
				}
			}
		}
	}
	
	/**
	 * 从源系统主键对接条件里取第一个做过滤参数
	 * @param filterEntry
	 * @param schema
	 */
	private void handlePropNew(DynamicObjectCollection filterEntry, DynamicObject schema) {
		// Reloads the full source metadata schema using the id of the reference on the copy
		// schema, then scans its property rows.
		DynamicObject source_schema = (DynamicObject) schema.get("source_schema");
		Object schemaId = source_schema.get("id");
		
		source_schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
		
		DynamicObjectCollection prop_entryentity = source_schema.getDynamicObjectCollection("prop_entryentity"); 
		for(DynamicObject obj : prop_entryentity) {
			if(!obj.getBoolean("is_primary_key")) {continue;}
			
			String srcColumn = D.s(obj.get("prop_name"));
			// A primary key containing '.' is passed over and the loop tries the next one. If no
			// primary key qualifies, no row is added, and execution later fails in
			// constructFilterItems.
			if (srcColumn != null && srcColumn.indexOf('.') < 0) {
				DynamicObject rowObj = filterEntry.addNew();
				rowObj.set("name", srcColumn);
				String src_desc = obj.getString("prop_label");
				rowObj.set("title", src_desc.length() > MAX_SIZE ? src_desc.substring(0, MAX_SIZE) : src_desc);
				rowObj.set("type", "string");
				rowObj.set("value", null);
				break;//取完了第一个就退出循环，保证只有第一个记录。
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operationKey = eventArgs.getOperateKey();
		if ("execute".equals(operationKey)) {
			// The current context is kept so it can be restored. An exe_job_user_id of 0 means no
			// proxy user is passed.
			RequestContext current = RequestContext.get();
			RequestContext new_rc = null;
			DynamicObject execution = null;
			try {
				long exe_job_user_id = D.l(getModel().getValue("exe_job_user_id"));
				String proxyUser = exe_job_user_id == 0 ? null : D.s(exe_job_user_id);
				new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
				execution = executeTask();
			} finally {
				// Runs in finally, so the original context comes back even when executeTask
				// throws, but only when a new one was obtained.
				if (new_rc != null) {
					RequestContextCreator.restoreForMQ(current);
				}
			}
			// Execution is null when no event was selected or when an error was already shown, so
			// the form stays open.
			if (execution != null) {
				openExecFormAndCloseCurrent(execution);
			}
		}
	}

	private DynamicObject executeTask() {
		try {

			// The debug flag comes from the "#DEBUG" custom parameter and is always cleared in the
			// finally block.
			DataCopyDebugger.setDebug(D.x(getView().getFormShowParameter().getCustomParam("#DEBUG")));
			Map<String, Object> params = new HashMap<>();
			params.put(FILTER_TAG, Boolean.TRUE);
			String eventValue = D.s(getModel().getValue("event_value"));
			if (eventValue == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择单据事件。",
						"EventTriggerParamFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
				return null;
			}
			params.put("$manual_event_for_src_data", eventValue);
			DynamicObject dataEntity = getModel().getDataEntity(true);
			long tid = dataEntity.getLong("trigger_id");
			long schemaId = dataEntity.getLong("schema_id");
			
			// Throws IscBizException on an empty entry or a blank value; the catch below shows it
			// to the user and returns null.
			List<Map<String, Object>> filterItems = constructFilterItems(dataEntity);
			// 合并启动方案与集成方案原有的过滤条件
			List<Map<String, Object>> originalFilter = DataCopyTaskUtil
					.prepareFilter(DataCopyTrigger.get(tid),
							DataCopySchema.get(schemaId));
			params.put(FILTER_ITEMS,
					DataCopyTaskUtil.getMergeFilter(filterItems, originalFilter));

			// A one-element array lets the anonymous TraceTask hand the created execution back;
			// result[0] stays null if the task never sets it.
			DynamicObject[] result = new DynamicObject[1];
			TraceStack.trace(Caller.Front, new TraceTask() {
				public void run() {
					DynamicObject execution = DataCopyTask.create(tid, params);
					DataCopyTask.start(execution);
					result[0] = execution;
				}
			});
			return result[0];
		} catch (Throwable e) {
			FormOpener.showErrorMessage(getView(), e);
			return null;
		} finally {
			DataCopyDebugger.unsetDebug();
		}
	}

	private List<Map<String, Object>> constructFilterItems(DynamicObject dataEntity) {
		DynamicObjectCollection filtersEntry = dataEntity.getDynamicObjectCollection(FILTER_ENTRY);
		List<Map<String, Object>> filterItems = new ArrayList<Map<String, Object>>(
				filtersEntry.size());
		// One row yields a single condition that may use "in"; more rows yield AND-joined equality
		// conditions; no rows means the schema has no usable key and an error is raised.
		if (filtersEntry.size() == 1) {//启动方案配置到ID的情况：size==1
			handleOneJudgeKey(filtersEntry, filterItems);
		} else if (filtersEntry.size() > 1) {//可能是ID+其它字段配置的候选键情况：size > 1
			handleMultiJudgeKey(filtersEntry, filterItems);
		} else {
			throw new IscBizException(ResManager.loadKDString("该集成方案找不到源单候选键字段。",
					"EventTriggerParamFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		}
		return filterItems;
	}

	/**
	 * Each row becomes "(column = value)", and every row after the first carries the "AND" link.
	 * For example, rows number=A001 and org=1 give (number = A001) AND (org = 1). Any row without
	 * a value stops the run.
	 */
	private void handleMultiJudgeKey(DynamicObjectCollection filtersEntry, List<Map<String, Object>> filterItems) {
		for (int i = 0; i < filtersEntry.size(); ++i) {
			DynamicObject o = filtersEntry.get(i);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(FILTER_LEFT_BRACKET, '(');
			item.put(FILTER_COLUMN, o.getString("name"));
			
			item.put(FILTER_COMPARE, "=");
			String propVal = D.s(o.get(VALUE));
			if(propVal == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("过滤条件中「%s」的字段赋值为必填项，请填写后再执行。",
						"EventTriggerParamFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), o.getString("name")));
			}
			item.put(FILTER_VALUE, propVal);
			
			item.put(FILTER_RIGHT_BRACKET, ')');
			if (i > 0) {
				item.put(FILTER_LINK, "AND");
			}
			filterItems.add(item);
		}
	}

	/**
	 * A value wrapped in square brackets such as "[1,2,3]" is compared with "in"; any other value
	 * uses "=". The single item has no link.
	 */
	private void handleOneJudgeKey(DynamicObjectCollection filtersEntry, List<Map<String, Object>> filterItems) {
		DynamicObject o = filtersEntry.get(0);
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(FILTER_LEFT_BRACKET, '(');
		item.put(FILTER_COLUMN, o.getString("name"));
		String idStr = D.s(o.get(VALUE));
		if(idStr == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("过滤条件中「%s」的字段赋值为必填项，请填写后再执行。",
					"EventTriggerParamFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), o.getString("name")));
		}
		if (idStr.startsWith("[") && idStr.endsWith("]")) {
			item.put(FILTER_COMPARE, "in");
		} else {
			item.put(FILTER_COMPARE, "=");
		}
		item.put(FILTER_VALUE, idStr);
		
		item.put(FILTER_RIGHT_BRACKET, ')');
		filterItems.add(item);
	}

	/**
	 * Passes the execution id and the incoming #DEBUG parameter to the parent view, then closes
	 * this form.
	 */
	private void openExecFormAndCloseCurrent(DynamicObject execution) {
		Map<String, Object> returnData = new HashMap<String, Object>(1);
		returnData.put("id", execution.getPkValue());
		returnData.put("#DEBUG", getView().getFormShowParameter().getCustomParam("#DEBUG"));

		getView().returnDataToParent(returnData);
		getView().close();
	}
}
