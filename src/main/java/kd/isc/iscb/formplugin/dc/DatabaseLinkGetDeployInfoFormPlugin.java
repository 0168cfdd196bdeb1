/*
 * Asks an EAS server to compare its deployment with the current connection settings and shows the
 * differences in a second form. afterDoOperation acts only on "check_deploy_info" and needs an
 * admin password. getDeployInfo opens the connection, rejects connector versions below 4.2 and
 * builds the check URL. It then posts the proxy user's access key, encrypted with a key derived
 * from that password, and the returned list goes to the "isc_diff_deploy_info" form. The
 * resource-license flag is held for the whole operation.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class DatabaseLinkGetDeployInfoFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (CollectionUtils.isEmpty(params)) {
			this.getView().showTipNotification(ResManager.loadKDString("未选择远程系统连接。",
					"DatabaseLinkGetDeployInfoFormPlugin_0", "isc-iscb-platform-formplugin"));
			return;
		}
		// Stores the incoming connection id so the form shows which connector is being checked.
		this.getModel().setValue("connector", params.get("id"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		long dblinkId = D.l(params.get("id"));
		try {
			// Pushed before the operate-key check, so the finally pop always has a matching push,
			// including on the early return for other keys.
			ConnectionManager.pushResLicense(true);
			if (!"check_deploy_info".equals(args.getOperateKey())) {
				return;
			}
			String adminPassword = D.s(getModel().getValue("password"));
			if (adminPassword != null) {
				showDiffDeployInfo(getDeployInfo(dblinkId, adminPassword));
			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请填写管理员密码。", "DatabaseLinkGetDeployInfoFormPlugin_1", "isc-iscb-platform-formplugin"));
			}
		} catch (Throwable e) {
			// Errors whose message contains the wrong-password phrase are replaced with a prompt
			// to re-enter the admin password; all other errors are shown unchanged.
			if (e.getMessage() != null && e.getMessage().contains("密码错误")) {
				FormOpener.showErrorMessage(this.getView(),
						new IscBizException(ResManager.loadKDString("输入的管理员密码不正确，请重新输入。",
								"DatabaseLinkGetDeployInfoFormPlugin_3", "isc-iscb-platform-formplugin")));
			} else {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * The connection is only used to read its configuration. It is closed in finally, even when
	 * the version check or the HTTP call throws. The HTTP response is cast to a raw List of
	 * differences.
	 */
	public List getDeployInfo(long dblinkId, String adminPassword) {
		ConnectionWrapper connection = null;
		List diffInfoList;
		try {
			connection = ConnectionManager.getConnection(dblinkId);
			DynamicObject cfg = connection.getConfig();
			checkEasVersion(cfg);
			String url = buildCheckUrl(cfg);
			diffInfoList = (List) NetUtil.asyncHttpInvoke(url, buildParams(adminPassword, cfg));
		} finally {
			ConnectorUtil.close(connection);
		}
		return diffInfoList;
	}

	private void showDiffDeployInfo(List diffInfoList) {
		Map<String, Object> params = new HashMap<>();
		params.put("diffInfo", diffInfoList);
		FormOpener.showForm(this, "isc_diff_deploy_info",
				ResManager.loadKDString("检查部署信息", "DatabaseLinkGetDeployInfoFormPlugin_4",
						"isc-iscb-platform-formplugin"),
				params, null);
	}

	/**
	 * Reads the connector version from the version URL. For example, 4.1 throws with the download
	 * link, while 4.2 or higher passes.
	 */
	private void checkEasVersion(DynamicObject cfg) {
		String url = Util.generateVersionURL(cfg);
		double version = ConnectorVersion.get(url);
		if (version < 4.2) {
			throw new IscBizException(String.format(ResManager
					.loadKDString(
							"当前EAS服务器上的连接器sp包不支持“检查部署信息”功能，请升级EAS连接器sp包。（连接器sp包下载地址：%s）, 保证至少升级苍穹版本为5.0.012版本对应SP包。",
							"DatabaseLinkGetDeployInfoFormPlugin_6", "isc-iscb-platform-formplugin"),
					FormUrlUtil.getValues("DatabaseLinkGetDeployInfoFormPlugin_1")));
		}
	}

	private String buildCheckUrl(DynamicObject cfg) {
		String protocal = D.s(cfg.getString("http_protocal"));
		String ip = D.s(cfg.get("server_ip"));
		String port = D.s(cfg.get("server_port"));

		return protocal + "://" + ip + ":" + port + "/isc/queryEasInfo/checkDeployInfo?dataCenter="
				+ D.s(cfg.getString("data_center")) + "&isc_hub=" + ConnectorUtil.getIscHub(cfg);
	}

	/**
	 * The cipher key comes from the admin password and the connection's configured algorithm. The
	 * access-key map is serialised to JSON and then encrypted with that key.
	 */
	private String buildParams(String adminPassword, DynamicObject cfg) {
		String secret = Util.generateKey(adminPassword, Util.getAlgorithm(cfg));
		return Cipher.encrypt(Json.toString(buildCurrentEasAccessKey(cfg)), secret);
	}

	/**
	 * Requires a positive proxy-user id, loads that user, takes its third-party login info and
	 * adds the EAS user name and password from the configuration.
	 */
	private Map<String, String> buildCurrentEasAccessKey(DynamicObject cfg) {
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		if (proxy_user_id <= 0) {
			throw new IscBizException(
					ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键。", "DatabaseLinkGetDeployInfoFormPlugin_5", "isc-iscb-platform-formplugin"));
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle(proxy_user_id, "bos_user");
		Map<String, String> currentInfo = ConnectorUtil.getThirdLoginInfo(cfg, user);
		currentInfo.put("easUser", D.s(cfg.get("user")));
		currentInfo.put("easUserPassword", D.s(cfg.get("newpwd")));
		return currentInfo;
	}
}
