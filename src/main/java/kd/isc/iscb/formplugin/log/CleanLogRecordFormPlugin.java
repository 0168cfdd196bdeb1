/*
 * Opens a modal form showing the stored cleanup parameters when the vectorap control is clicked.
 * registerListener must subscribe that key first; click then passes the clean_log_param field
 * value to the isc_log_cleanup_result form under data_json.
 */
package kd.isc.iscb.formplugin.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * 日志清理参数plugin
 *
 */
public class CleanLogRecordFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "vectorap" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control src = (Control) evt.getSource();
		String key = src.getKey();
		if ("vectorap".equals(key)) {
			Map<String, Object> map = new HashMap<String, Object>(1);
			// The key data_json is what the result form reads from its custom parameters to fill
			// its editor.
			map.put("data_json", this.getModel().getValue("clean_log_param"));
			FormOpener.showModalForm(this, "isc_log_cleanup_result", ResManager.loadKDString("清理参数", "CleanLogRecordFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), map, null);
		}
	}

}
