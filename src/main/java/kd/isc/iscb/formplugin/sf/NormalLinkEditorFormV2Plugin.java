/*
 * Shows a script editor for the condition on an ordinary flow link, filling the title and editor
 * from the caller's custom parameters. When the dialog is editable, the names of the flow's
 * variables and resources are handed to the editor as context variables and completion tips. The
 * editor posts its script back as JSON carrying a PseudoBase64-encoded script. A
 * "return_script_data" event validates the script and returns title, script and condition to the
 * parent. An "auto_save_script" event returns the data with a validation map and a changed flag,
 * then asks the parent view to continue.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.tools.NewSceneScriptExecuteFromPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.PseudoBase64;

/*
 * 在打开普通连线条件编辑器的页面，展示内部变量
 * */
public class NormalLinkEditorFormV2Plugin extends NewSceneScriptExecuteFromPlugin implements Const {
	private static final String EDITOR = "editor";
	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
		Boolean editable = D.x(params.get("editable") );
		getView().setEnable(editable, "title", "common_script_editorv2");

		// These entries are written into the shared custom parameter map before
		// super.beforeBindData is called, so they are already present when the base class binds;
		// the stored condition becomes the editor's script.
		params.put("script", params.get("condition"));
		params.put("env", "sf_normal_condition");
		if (D.x(params.get("editable"))) {
			// Inner variables are loaded only for an editable dialog; a read-only one gets no
			// context variables or tips.
			Pair<List<String>, List<Map<String, Object>>> innervarPair = getInnerVars(D.l(params.get("flow")));
			params.put("context_variables", innervarPair.getA());
			params.put("dynamic_tips", innervarPair.getB());
		}
		super.beforeBindData(e);
	}

	//流程变量、资源
	private Pair<List<String>, List<Map<String, Object>>> getInnerVars(long flowid) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowid, "isc_service_flow");
		// An unknown flow id yields two empty lists, so the editor opens without hints instead of
		// failing.
		if (flow == null) return new Pair<>(Collections.emptyList(), Collections.emptyList());

		Pair<List<String>, List<Map<String, Object>>> inputs = getEntryOfInnerVar(flow,
				"variables", "var_name", "var_desc");
		// Copies are made because the resource results are appended next, giving flow variables
		// first and resources after them in both lists.
		List<String> innerVars = new ArrayList<>(inputs.getA());
		List<Map<String, Object>> tips = new ArrayList<>(inputs.getB());

		Pair<List<String>, List<Map<String, Object>>> resources = getEntryOfInnerVar(flow, "resources",
				"res_alias", "res_ref");
		innerVars.addAll(resources.getA());
		tips.addAll(resources.getB());
		return new Pair<>(innerVars, tips);
	}

	/**
	 * Builds one name and usually one tip per entry row. If the description field is a base-data
	 * reference and it is empty, the row still adds its name but no tip, so the name list can be
	 * longer than the tip list.
	 */
	private Pair<List<String>, List<Map<String, Object>>> getEntryOfInnerVar(DynamicObject flow,
			String entryName, String fieldName, String fieldDescName) {
		DynamicObjectCollection entries = flow.getDynamicObjectCollection(entryName);
		List<String> innerVars = new ArrayList<>(entries.size());
		List<Map<String, Object>> tips = new ArrayList<>(entries.size());
		for (DynamicObject entry : entries) {
			String field = entry.getString(fieldName);
			String fieldDesc = entry.getString(fieldDescName);
			innerVars.add(field);
			if (entry.getDataEntityType().getProperties().get(fieldDescName) instanceof BasedataProp) {
				DynamicObject basedata = entry.getDynamicObject(fieldDescName);
				if (basedata == null) continue;
				// For a reference the description becomes name plus number in full-width brackets,
				// e.g. name "Order" and number "S001" give "Order（S001）".
				fieldDesc = basedata.getString("name") + "（" + basedata.getString("number") + "）";
			}
			HashMap<String, Object> tip = new HashMap<>();
			String descMark = "";
			// Only the "variables" entry gets the flow-variable label; any other entry name gets
			// the resource label.
			if ("variables".equals(entryName)) {
				descMark = ResManager.loadKDString("流程变量 - ", "NormalLinkEditorFormPlugin_0",
						"isc-iscb-platform-formplugin");
			} else {
				descMark = ResManager.loadKDString("依赖资源 - ", "NormalLinkEditorFormPlugin_1",
						"isc-iscb-platform-formplugin");
			}
			// Example tip title for alias "orderSvc": "orderSvc // " followed by the resource
			// label and the description; the inserted text is just the alias.
			tip.put("title", field + " // " + descMark + fieldDesc);
			tip.put("text", field);
			tips.add(tip);
		}
		return new Pair<>(innerVars, tips);
	}

	@Override
	protected int getHeight() {
		return 280;
	}

	@Override
	protected int getWidth() {
		return 700;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String event = e.getEventName();
		String eventArgs = e.getEventArgs();
		if ("return_script_data".equals(event)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)Json.toObject(eventArgs);
			// Any exception, including the validation error thrown below, is shown as an error
			// notification and the dialog stays open.
			try {
				String script = PseudoBase64.decode((String)map.get("script"));
				CheckResult formCheckResult = getValidators(script);
				if (formCheckResult.isValid()) {
					Map<String, Object> params = getReturnData(script);
					getView().returnDataToParent(params);
					getView().close();
				} else {
					String errorInfo = formCheckResult.getErrorInfosString();
					// A failed check with no error text returns silently, leaving the dialog open.
					if (null == errorInfo) {
						return;
					} else {
						throw new IscBizException(errorInfo);
					}
				}
			} catch (Exception error) {
				getView().showErrorNotification(error.getMessage());
			}
		} else if ("auto_save_script".equals(event)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)Json.toObject(eventArgs);
			String script = PseudoBase64.decode((String)map.get("script"));
			Map<String, Object> currPageParams = getReturnData(script);
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			// Validation runs whether or not anything changed, and its result is always attached
			// under "auto_save_validate".
			CheckResult saveValidate = getValidators(script);
			// When nothing changed, the original parameter map is returned with the validation
			// result added to it; otherwise the freshly built map is returned and the changed flag
			// is set.
			if (checkFormDataChanged(currPageParams)) {
				params = currPageParams;
				saveValidate.setChanged(true);
			}
			params.put("auto_save_validate", saveValidate.toMap());
			getView().returnDataToParent(params);
			getView().close();

			//记录触发自动保存的页面
			getView().getParentView().getParentView().getPageCache().put("flow_auto_save_trigger", this.getView().getPageId());

			//通知父页面继续处理
			getView().getParentView().invokeOperation("view_node_or_link");
			// Runs after close: the trigger page id is stored in the grandparent's cache, the
			// parent's "view_node_or_link" operation is invoked, and the resulting action is
			// pushed to the parent.
			getView().sendFormAction(getView().getParentView());
		} else {
			super.customEvent(e);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		if ("auto_save".equals(operateKey)) {
			// The auto_save operation sends the "auto_save_script" command to the editor control;
			// that event name is handled in customEvent.
			returnDataToCustomControl("auto_save_script", null);
		}
	}

	/**
	 * Compares title, script and condition against the values the dialog opened with, treating
	 * null as "". Carriage returns are stripped from scripts, so "a\r\nb" equals "a\nb".
	 */
	private boolean checkFormDataChanged(Map<String, Object> params) {
		Map<String, Object> defaultFormParams = getView().getFormShowParameter().getCustomParams();
		String title = D.s(params.get("title"), "");
		if (!title.equals(D.s(defaultFormParams.get("title"), ""))) return true;

		String script = D.s(params.get("script"), "").replace("\r", "");
		String originScript = D.s(defaultFormParams.get("script"), "").replace("\r", "");
		if (!script.equals(originScript)) return true;

		String condition = D.s(params.get("condition"), "");
		if (!condition.equals(D.s(defaultFormParams.get("condition"), ""))) return true;

		return false;
	}

	public Map<String, Object> getReturnData(String script) {
		// Works on a copy, so the dialog's own parameter map is not modified. The script is stored
		// under both "script" and "condition".
		Map<String, Object> params = new HashMap<>(getView().getFormShowParameter()
				.getCustomParams());
		params.put("title", getModel().getValue("title"));
		params.put("script", script);
		params.put("condition", script);
		return params;
	}

	/**
	 * The only rule: a non-empty script needs a title. An empty script passes even with a blank
	 * title.
	 */
	public CheckResult getValidators(String script) {
		CheckResult checkResult = new CheckResult();
		// 脚本不为空时，标题不能为空
		if (!StringUtil.isEmpty(script) &&
				StringUtil.isEmpty(D.s(getModel().getValue("title")))) {
			checkResult.addErrorInfo("title", ResManager.loadKDString("请填写标题",
					"NormalLinkEditorFormPlugin_2", "isc-iscb-platform-formplugin"));
		}
		return checkResult;
	}

}
