/*
 * When a new form's data is created, the text of the "json" custom show parameter is copied into
 * the "codeeditap" code editor, so a caller can display any JSON it passes.
 */
package kd.isc.iscb.formplugin.resource;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

public class JsonShowFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		FormShowParameter p=getView().getFormShowParameter();
		String json=D.s(p.getCustomParam("json"));
		
		CodeEdit codeEdit=(CodeEdit)getControl("codeeditap");
		codeEdit.setText(json);
	}
}
