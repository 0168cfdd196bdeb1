/*
 * Pretty-prints JSON text handed in through the form's custom parameters into the codeeditap
 * editor before the form binds its data.
 */
package kd.isc.iscb.formplugin.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * 格式化显示传入的JSON数据
 *
 */
public class CleanUpLogFormPlugin extends AbstractFormPlugin {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		CodeEdit codeEdit = (CodeEdit) this.getView().getControl("codeeditap");
		// The raw data_json text is parsed and then re-serialized with indentation;
		// WriteMapNullValue keeps keys whose values are null instead of dropping them.
		String formatStr = JSON.toJSONString(Script.parseJson(D.s(customParams.get("data_json"))), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		codeEdit.setText(formatStr);
	}
}
