/*
 * Cancels the form in preOpenForm, before it is shown, when its show parameters carry an
 * iscCancelOpenForm value; otherwise the page opens normally.
 */
package kd.isc.iscb.formplugin.dc.home;

import java.util.Map;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

//加载时检查是否跳过
public class IscBlankPageFormPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();

		if (D.x(customParams.get("iscCancelOpenForm"))) {
			e.setCancel(true);
		}
		
	}
}
