/*
 * Edits the value of one variable of a service-flow process instance. Before binding, the "var"
 * combo is filled with the flow's variables; picking one copies its name, title, category, type
 * metadata, array flag, current value and the instance's modified time into the model. Clicking
 * the value field opens a large-text editor whose returned text comes back through closedCallBack
 * under "setVal". The "update" operation writes the value through SfRuntimeUtil.updateVar only
 * while the runtime is suspended, passing the last read modified time and then reloading it.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.util.SfRuntimeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;

public class SfEditVarFormPlugin extends AbstractFormPlugin {
	private static final String VAR = "var";

	private static final String VAR_NAME = "var_name";
	private static final String VAR_DESC = "var_desc";
	private static final String TYPE = "type";
	private static final String CATEGORY = "category";
	private static final String IS_ARRAY = "is_array";
	private static final String VAR_TYPE = "var_type";
	private static final String VAR_CATEGORY = "var_category";
	private static final String LAST_UPDATE_TIME = "last_update_time";
	private static final String MODIFIED_TIME = "modified_time";
	private static final String VAR_VALUE = "var_value";

	private static final String UPDATE = "update";
	private static final String SET_VAL = "setVal";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		// Any failure while updating is shown as an error message instead of escaping the event.
		if (UPDATE.equals(args.getOperateKey())) {
			try {
				update();
			} catch (Throwable e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Makes var_value clickable so click can open the large-text editor.
		addClickListeners(new String[] { "var_value" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control src = (Control) evt.getSource();
		String key = src.getKey();

		if (VAR_VALUE.equals(key)) {
			try {
				// The current value is passed to the editor as "largeTextValue", and the action id
				// "setVal" ties its close back to closedCallBack.
				Map<String, Object> params = new HashMap(2);
				params.put("largeTextValue", getModel().getValue("var_value"));
				FormOpener.showForm(this, "ide_largertextedit", ResManager.loadKDString("变量值", "SfEditVarFormPlugin_0",
						"isc-iscb-platform-formplugin", new Object[0]), params, "setVal");
			} catch (Throwable e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// A null return, as when the editor closes without data, leaves the value unchanged.
		if ((SET_VAL.equals(evt.getActionId())) && (evt.getReturnData() != null))
			getModel().setValue("var_value", evt.getReturnData());
	}

	private void update() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// The process instance id comes from the custom parameters the form was opened with.
		long procInstId = D.l(params.get("proc_inst_id"));

		FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
		// A runtime that is not suspended only gets a tip; nothing is written.
		if (!runtime.isSuspended()) {
			getView()
					.showTipNotification(ResManager.loadKDString("只有失败状态的流程才允许修改变量。",
							"SfEditVarFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			String varName = D.s(getModel().getValue("var_name"));
			Object newVal = getModel().getValue("var_value");
			// The modified time read when the variable was picked is handed to updateVar together
			// with the new value.
			Timestamp lastUpdateTime = D.t(getModel().getValue("last_update_time"));
			SfRuntimeUtil.updateVar(procInstId, varName, newVal, RequestContext.get(), lastUpdateTime);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(procInstId), "isc_sf_proc_inst",
					"modified_time");
			// Reloading modified_time makes a second update from this form send the time set by
			// the first one.
			getModel().setValue("last_update_time", obj.get("modified_time"));
			getModel().setValue("var_value", newVal);

			getView().showSuccessNotification(
					ResManager.loadKDString("变量值修改成功。", "SfEditVarFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		ComboEdit varCombo = (ComboEdit) getView().getControl("var");
		FlowRuntime runtime = SfRuntimeUtil.getFlowRuntime(getView());

		List<ComboItem> items = constructComboItems(runtime);
		varCombo.setComboItems(items);
	}

	private List<ComboItem> constructComboItems(FlowRuntime runtime) {
		Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();

		// Each variable becomes one item whose value is the map key and whose caption is title
		// plus key, e.g. title "Order" and key "order_no" give "Order(order_no)".
		List<ComboItem> items = new ArrayList(variables.size());
		for (Map.Entry<String, ? extends Variable> varEntry : variables.entrySet())
			addItem(items, varEntry);
		return items;
	}

	private void addItem(List<ComboItem> items, Map.Entry<String, ? extends Variable> varEntry) {
		ComboItem comboItem = new ComboItem();
		comboItem.setValue(varEntry.getKey());
		Variable var = varEntry.getValue();
		comboItem.setCaption(new LocaleString(var.getTitle() + "(" + varEntry.getKey() + ")"));
		items.add(comboItem);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		if (name.equals(VAR)) {
			FlowRuntime runtime = SfRuntimeUtil.getFlowRuntime(getView());
			String varNumber = D.s(getModel().getValue(VAR));
			// The combo value is the variables map key, so it is used directly to find the
			// variable.
			Variable variable = runtime.getFlow().getVariable(varNumber);

			setModelVal(runtime, variable);
		}
	}

	private void setModelVal(FlowRuntime runtime, Variable variable) {
		// The category, type and array flag all come from the variable's "define" attribute map.
		Map<String, Object> varDefine = (Map) variable.getAttribute("define");
		getModel().setValue("var_name", variable.getName());
		getModel().setValue("var_desc", variable.getTitle());
		String varCategory = D.s(varDefine.get(CATEGORY));
		getModel().setValue("var_category", varCategory.toLowerCase());
		getModel().setValue("var_type", getVarTypeMeta(varDefine, varCategory));
		getModel().setValue("is_array", varDefine.get(IS_ARRAY));

		Object varValue = runtime.get(variable.getName());
		// Strings go in as they are; other values are shown as JSON text, so a list of 1 and 2
		// appears as its JSON form.
		if ((varValue instanceof String))
			getModel().setValue("var_value", varValue);
		else {
			getModel().setValue("var_value", Json.toString(varValue, true));
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(runtime.getId(), "isc_sf_proc_inst", "modified_time");

		// Stores the instance's current modified time for update to pass back later.
		getModel().setValue("last_update_time", obj.get(MODIFIED_TIME));
	}

	private DynamicObject getVarTypeMeta(Map<String, Object> varDefine, String varCategory) {
		DynamicObject meta = null;
		// A metadata-schema category loads the schema by the numeric id in "type"; a simple-value
		// category loads by the lower-cased type as number; any other category leaves var_type
		// null.
		if (VariableType.isc_metadata_schema.name().equalsIgnoreCase(varCategory))
			meta = MetaDataSchema.get(D.l(varDefine.get(TYPE)));
		else if (VariableType.isc_type_simple_value.name().equalsIgnoreCase(varCategory)) {
			String type = D.s(varDefine.get(TYPE));
			QFilter qFilter = new QFilter("number", "=", type.toLowerCase());
			meta = BusinessDataServiceHelper.loadSingleFromCache(VariableType.isc_type_simple_value.name(),
					new QFilter[] { qFilter });
		}
		return meta;
	}
}
