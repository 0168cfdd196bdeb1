/*
 * Edits a timer-waiting node. It takes the node's title, waiting schedule and condition script
 * from the form's custom parameters and sends the edited values back to the parent view. The
 * script lives in a custom control, so both the OK button and the auto_save operation first ask
 * that control for its text. customEvent then decodes the reply and validates it. On OK it returns
 * the data and closes; on auto-save it also reports whether anything changed and notifies the
 * parent views.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.isc.iscb.formplugin.tools.NewSceneScriptExecuteFromPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.PseudoBase64;

/**
 * 定时等待
 */
public class TimerWaitingNodeEditorV2FormPlugin extends NewSceneScriptExecuteFromPlugin implements Const {
	private static final String EDITOR = "editor";

	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
		getModel().setValue("waiting_schedule", params.get("waiting_schedule"));
		// A false or missing editable flag locks the title, condition and schedule fields, so the
		// dialog only shows the node.
		Boolean editable = D.x(params.get("editable"));
		getView().setEnable(editable, new String[] { "title", "condition", "waiting_schedule" });

		// The condition is copied to "script" and the editor env is set before
		// super.beforeBindData runs, so both are in the parameters while the superclass binds.
		params.put("script", params.get("condition"));
		params.put("env", "pure_script_editor");
		super.beforeBindData(e);
		// Clearing the changed flag after the initial setValue calls stops the loaded values from
		// counting as user edits.
		getModel().setDataChanged(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button && "btnok".equals(((Button) src).getKey())) {
			// Asks the custom control for its script; the reply is handled by customEvent under
			// the event name return_script_data.
			returnDataToCustomControl("get_script_data", null);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String event = e.getEventName();
		String eventArgs = e.getEventArgs();

		if ("return_script_data".equals(event)) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(eventArgs);
			try {
				// The control sends the script PseudoBase64-encoded, so it is decoded before
				// validation or return.
				String script = PseudoBase64.decode((String) map.get("script"));
				CheckResult formCheckResult = getValidators(script);
				if (formCheckResult.isValid()) {
					Map<String, Object> params = getReturnData(script);
					getView().returnDataToParent(params);
					getView().close();
				} else {
					String errorInfo = formCheckResult.getErrorInfosString();
					if (null != errorInfo) {
						// The exception is caught just below and shown as a notification, so the
						// dialog stays open. When the error text is null, nothing is shown and
						// nothing is returned.
						throw new IscBizException(errorInfo);
					}
				}
			} catch (Exception error) {
				getView().showErrorNotification(error.getMessage());
			}
		} else if ("auto_save_script".equals(event)) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(eventArgs);
			String script = PseudoBase64.decode((String) map.get("script"));
			Map<String, Object> currPageParams = getReturnData(script);

			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

			CheckResult saveValidate = getValidators(script);
			// Without changes, the original show parameters are sent back unchanged apart from the
			// validation result, so an unchanged node is not rewritten with current form values.
			if (checkFormDataChanged(currPageParams)) {
				params = currPageParams;
				saveValidate.setChanged(true);
			}
			params.put("auto_save_validate", saveValidate.toMap());
			getView().returnDataToParent(params);
			getView().close();
			// Closes the dialog first and then records this page id in the grandparent's cache
			// under flow_auto_save_trigger. The parent is then told to run view_node_or_link and
			// refresh.
			getView().getParentView().getParentView().getPageCache().put("flow_auto_save_trigger",
					getView().getPageId());
			getView().getParentView().invokeOperation("view_node_or_link");
			getView().sendFormAction(getView().getParentView());
		} else {
			super.customEvent(e);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		if (("auto_save".equals(operateKey))) {
			// Auto-save follows the same request/reply path as OK but uses a different event name,
			// so customEvent takes the auto-save branch.
			returnDataToCustomControl("auto_save_script", null);
		}
	}

	/**
	 * Compares the edited values with the original show parameters, treating null as "". The
	 * scripts have carriage returns removed first, so "a\r\nb" and "a\nb" count as the same.
	 */
	private boolean checkFormDataChanged(Map<String, Object> params) {
		Map<String, Object> defaultFormParams = this.getView().getFormShowParameter().getCustomParams();
		String title = D.s(params.get("title"), "");
		if (!title.equals(D.s(defaultFormParams.get("title"), ""))) {
			return true;
		}
		String script = D.s(params.get("condition"), "").replace("\r", "");
		String originScript = D.s(defaultFormParams.get("condition"), "").replace("\r", "");
		if (!script.equals(originScript)) {
			return true;
		}
		String waiting_schedule = D.s(params.get("waiting_schedule"), "");
		if (!waiting_schedule.equals(D.s(defaultFormParams.get("waiting_schedule"), ""))) {
			return true;
		}
		return false;
	}

	public Map<String, Object> getReturnData(String script) {
		// Works on a copy of the show parameters, so putting the edited values in does not alter
		// the originals that checkFormDataChanged compares against.
		Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
		params.put("title", getModel().getValue("title"));
		params.put("waiting_schedule", getModel().getValue("waiting_schedule"));
		params.put("condition", script);
		return params;
	}

	public CheckResult getValidators(String script) {
		CheckResult checkResult = new CheckResult();
		// The title is only checked for null, while the schedule is also rejected when it is an
		// empty string.
		if (D.s(getModel().getValue("title")) == null) {
			checkResult.addErrorInfo("title",
					ResManager.loadKDString("请填写标题。", "TimerWaitingNodeEditorFormPlugin_0",
							"isc-iscb-platform-formplugin", new Object[0]));
		}
		if (StringUtil.isEmpty(D.s(getModel().getValue("waiting_schedule")))) {
			checkResult.addErrorInfo("waiting_schedule",
					ResManager.loadKDString("请填写等待计划。", "TimerWaitingNodeEditorFormPlugin_1",
							"isc-iscb-platform-formplugin", new Object[0]));
		}
		return checkResult;
	}

}
