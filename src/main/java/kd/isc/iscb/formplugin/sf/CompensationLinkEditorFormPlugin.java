/*
 * Config form for a compensation link in the flow diagram. It shows the "title" custom parameter,
 * and OK returns the custom params with the edited title to the parent and closes. Validation
 * always succeeds with an empty CheckResult.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.isc.iscb.platform.core.sf.Const;

/**
 * 服务流程引擎 - 流程图补偿连接线配置。
 */
public class CompensationLinkEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
        // Filling the title from parameters is not counted as a user change.
        getModel().setDataChanged(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if ((src instanceof Button)) {
			// 返回表单数据至父页面
			if ("btnok".equals(((Button) src).getKey())) {
				Map<String, Object> params = this.getReturnData();
				getView().returnDataToParent(params);
				getView().close();
			}
		}
	}

	@Override
	public Map<String, Object> getReturnData() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// Adds the current title to the map from getCustomParams and returns that map, so all
		// other show parameters reach the parent as well.
		params.put("title", getModel().getValue("title"));
		return params;
	}

	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		return new CheckResult();
	}

}
