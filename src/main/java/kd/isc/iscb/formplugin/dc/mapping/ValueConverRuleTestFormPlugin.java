/*
 * Runs a single value through a conversion rule and shows the result. The rule comes from the
 * form's custom parameter id, and the input can be prefilled from src_value. On success the output
 * field shows the result; on failure it shows a hint, the error text goes into output_tag, and an
 * error notification appears.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;

public class ValueConverRuleTestFormPlugin extends AbstractFormPlugin {
	private static final String OUTPUT_TAG = "output_tag";
	private static final String OUTPUT = "output";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		String src_value = D.s(params.get("src_value"));
		// The input is prefilled only when the caller passed a src_value that D.s turns into a
		// non-null string.
		if (src_value != null) {
			getModel().setValue("input", src_value);
			getView().updateView("input");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btn_convert" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if ("btn_convert".equals(source.getKey())) {
			FormShowParameter param = this.getView().getFormShowParameter();
			long ruleId = D.l(param.getCustomParam("id"));
			String value = D.s(getModel().getValue("input"));
			try {
				Object output = ValueConversionRuleFactory.test(ruleId, value);
				this.getModel().setValue(OUTPUT,
						"".equals(output) || null == output ? "#{null}" : output);
				// Clearing output_tag stops error details from an earlier failed run from staying
				// on screen next to a successful result.
				getModel().setValue(OUTPUT_TAG, "");
			} catch (Throwable err) {
				this.getModel().setValue(OUTPUT, ResManager.loadKDString("请点击右侧按钮查看详细信息。",
						"ValueConverRuleTestFormPlugin_0", "isc-iscb-platform-formplugin", new Object[]{}));
				this.getModel().setValue(OUTPUT_TAG, ShowStackTraceUtil.getErrorMsg(err));
				this.getView().showErrorNotification(ResManager.loadKDString("测试失败。", "ValueConverRuleTestFormPlugin_1",
						"isc-iscb-platform-formplugin", new Object[]{}));
			}

		}
	}

}
