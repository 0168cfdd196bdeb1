/*
 * Backs a dialog that deploys to a remote system through one stored connection, whose id arrives
 * in the form's custom parameters. beforeBindData fills the connector field and a server URL, and
 * shows the algorithm field only for EAS-type configurations. afterDoOperation handles the
 * "deploy" key by opening the connection, calling its factory's deploy and recording deploy state
 * "Y". Any throwable from either operation records state "F" instead. The "test" key is passed to
 * DatabaseLinkUtil.testConnection.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.formplugin.util.EventLogUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3CloudWebApiFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

public class DatabaseLinkDeployPlugin extends AbstractFormPlugin {

	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		try {
			if ("deploy".equals(args.getOperateKey())) {
				String ierpServerURL = D.s(getModel().getValue("ierp_url"));
				String adminPassword = D.s(getModel().getValue("password"));
				// A missing URL or password ends the operation silently: there is no message and
				// no deploy-state update.
				if (ierpServerURL == null || adminPassword == null) {
					return;
				}
				// Enum valueOf throws on an unknown or null mode; the outer catch turns that into
				// state "F".
				PermissionMode mode = PermissionMode.valueOf(D.s(getModel().getValue("permission_mode")));
				ConnectionWrapper cn = getConnection(D.l(params.get("id")));
				// The finally closes the connection whether deploy succeeds or throws; the
				// exception still reaches the outer catch.
				try {
					cn.getFactory().deploy(cn, ierpServerURL, adminPassword, mode);
					String tip = ResManager.loadKDString("部署成功。", "DatabaseLinkDeployPlugin_0", "isc-iscb-platform-formplugin");
					String message = String.format(ResManager
							.loadKDString("将苍穹或者EAS的正式库备份到测试环境用于测试时，需要对数据库进行数据脱敏，防止测试过程中将测试数据同步到正式环境。具体脱敏步骤，请查看%s",
									"DatabaseLinkDeployPlugin_2", "isc-iscb-platform-formplugin"),
							FormUrlUtil.getValues("DatabaseLinkDeployPlugin_1"));
					// K3Cloud connections swap in a different resource key and link key, so the
					// same guidance names a different target system.
					if (cn.getFactory() instanceof K3CloudWebApiFactory) {
						message = String.format(ResManager
								.loadKDString("将苍穹或者星空企业版的正式库备份到测试环境用于测试时，需要对数据库进行数据脱敏，防止测试过程中将测试数据同步到正式环境。具体脱敏步骤，请查看%s",
										"DatabaseLinkDeployPlugin_3", "isc-iscb-platform-formplugin"),
								FormUrlUtil.getValues("DatabaseLinkDeployPlugin_2"));
					}
					FormOpener.showErrorMessage(getView(), tip, message);
					// Runs only after deploy and the message both succeed, so "Y" is never
					// recorded for a failed deploy.
					EventLogUtil.updateDeployState(D.l(params.get("id")), "Y");
				} finally {
					ConnectorUtil.close(cn);
				}
			} else if ("test".equals(args.getOperateKey())) {
				DatabaseLinkUtil.testConnection(params, getView(), null);
			}
		} catch (Throwable e) {
			// Also reached when "test" fails, so a failed connection test marks the deploy state
			// "F" too.
			EventLogUtil.updateDeployState(D.l(params.get("id")), "F");
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * The flag is pushed before the lookup and popped in finally, so the push and pop stay paired
	 * even when getConnection throws.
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
		// Without parameters nothing else is bound: the connector, URL and algorithm fields stay
		// untouched.
		if (CollectionUtils.isEmpty(params)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("未选择远程系统连接。", "DatabaseLinkDeployPlugin_1", "isc-iscb-platform-formplugin"));
			return;
		}
		this.getModel().setValue("connector", params.get("id"));
		try {
			this.getModel().setValue("ierp_url",
					UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress()));

			DynamicObject cnConfig = ConnectionConfig.getConfig(D.l(params.get("id")));
			if (this.isEasType(cnConfig)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { "algorithm" });
				this.getModel().setValue("algorithm", Util.getAlgorithm(cnConfig));
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { "algorithm" });
			}
		} catch (Exception e1) {
			this.getView().showMessage(ShowStackTraceUtil.getErrorMsg(e1));
		}

	}

	private boolean isEasType(DynamicObject cnConfig) {
		return "eas".equals(cnConfig.getString("database_type"));
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// In guide mode the cancel button is hidden.
		if (D.x(params.get("is_guide_mode"))) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "btncancel" });
		}
	}

	public void beforeClosed(BeforeClosedEvent e) {
		// Turning the data-change check off lets the dialog close without asking about the typed
		// password and fields.
		e.setCheckDataChange(false);
		super.beforeClosed(e);
	}

}
