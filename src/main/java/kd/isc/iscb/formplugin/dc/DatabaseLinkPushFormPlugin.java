/*
 * Backs a dialog that pushes permissions to a remote system over one stored connection, identified
 * by the "id" custom parameter. beforeBindData shows that connector. afterDoOperation opens the
 * connection under the resource-license flag, and on "push_permit" with an admin password given it
 * calls ConnectorPermissionPusher.push and reports success. Any throwable from opening, pushing or
 * closing is shown as an error message.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorPermissionPusher;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;

public class DatabaseLinkPushFormPlugin extends AbstractFormPlugin {
    
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		try {
			// The connection is opened before the operate key is checked, so every operation on
			// this form opens and then closes one. Try-with-resources closes it even when push
			// throws.
			try (ConnectionWrapper cn = getConnection(D.l(params.get("id")))) {
				if ("push_permit".equals(args.getOperateKey())) {
					String adminPassword = D.s(getModel().getValue("password"));
					// Without a password nothing is pushed; the user is asked to complete the
					// fields.
					if (adminPassword != null) {
						ConnectorPermissionPusher.push(cn, adminPassword);
						this.getView().showSuccessNotification(
								ResManager.loadKDString("推送授权成功。", "DatabaseLinkPushFormPlugin_1", "isc-iscb-platform-formplugin"));
					} else {
						this.getView().showErrorNotification(
								ResManager.loadKDString("请将信息填写完整。", "DatabaseLinkPushFormPlugin_0", "isc-iscb-platform-formplugin"));
					}
				}
			}
		} catch (Throwable e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * The push and pop stay paired around the lookup, so the license flag is not held while push
	 * runs.
	 */
	private ConnectionWrapper getConnection(long id) {
		ConnectionManager.pushResLicense(true);
		try {
			return ConnectionManager.getConnection(id);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// With no parameters the connector field stays empty, and the tip asks the user to pick a
		// remote-system connection.
		if (CollectionUtils.isEmpty(params)) {
			this.getView().showTipNotification(ResManager.loadKDString("未选择远程系统连接。", "DatabaseLinkPushFormPlugin_2", "isc-iscb-platform-formplugin"));
			return;
		}
		this.getModel().setValue("connector", params.get("id"));
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	public void beforeClosed(BeforeClosedEvent e) {
		// Skips the data-change check so closing after typing a password does not prompt.
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}
	
}
