/*
 * Imports web service operations from a WSDL address: after a successful parse_wsdl operation it
 * reads the URL field, parses the WSDL and opens a window for choosing an operation, and it closes
 * itself when a child window reports close_current_win.
 */
package kd.isc.iscb.formplugin.apic.wsdl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.wsdl.WsdlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ImportWsdlByUrlFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Nothing runs unless the operation itself succeeded.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}

		if ("parse_wsdl".equals(args.getOperateKey())) {
			try {
				String wsdlUrl = D.s(getModel().getValue("wsdl_url"));
				// A missing URL raises a business exception, which the catch below shows in the
				// error dialog like any parse failure.
				if(wsdlUrl == null) {
					throw new IscBizException(ResManager.loadKDString("url不允许为空。", "ImportWsdlByUrlFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				}
				Util.openWsdlOperSelectWin(this, WsdlUtil.parseByUri(wsdlUrl));
			} catch (Throwable e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("close_current_win".equals(action)) {
			this.getView().close();
		}
	}
}
