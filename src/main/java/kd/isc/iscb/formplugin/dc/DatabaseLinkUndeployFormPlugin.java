/*
 * Form plugin that undeploys a database link from a remote system. Before binding, it fills the
 * connector id and the server URL and shows the tip panel only in the change-dblink flow. The
 * "undeploy" operation needs a password. It then either undeploys at once (change-dblink flow) or
 * shows a Yes/No confirm whose wording depends on how many data sources use the link, with the
 * "undeploy_back" callback running doUndeploy. Errors go through FormOpener.showErrorMessage.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.EventLogUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

public class DatabaseLinkUndeployFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The custom param "id" is the database link id, which getConfirmTipsMsg, getTipsMsg and
		// doUndeploy read again from the same map.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		this.getModel().setValue("connector", params.get("id"));

		String ierp_url = UrlService.getDomainContextUrl();
		ierp_url = ierp_url.replace("localhost", NetUtil.getLocalAddress());
		this.getModel().setValue("ierp_url", ierp_url);
		
		// In the change-dblink flow the warning appears inline in flex_tips instead of in a
		// dialog, which matches the direct doUndeploy call in afterDoOperation.
		if(D.x(params.get("isFromChangeDblink"))) {
			this.getView().setVisible(true, "flex_tips");
			this.getModel().setValue("tips_label",this.getTipsMsg());
		}else {
			this.getView().setVisible(false, "flex_tips");
		}
		
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			if (!"undeploy".equals(args.getOperateKey())) {
				return;
			}
			String adminPassword = D.s(this.getModel().getValue("password"));
			if (adminPassword == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请将信息填写完整。", "DatabaseLinkUndeployFormPlugin_0",
						"isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			if(D.x(params.get("isFromChangeDblink"))) {
				doUndeploy();
				return;
			}
			
			String msg = this.getConfirmTipsMsg();
			// The callback id must equal the one checked in confirmCallBack; nothing is undeployed
			// until the user answers Yes.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("undeploy_back", this);
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);
		} catch (Throwable e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	private String getConfirmTipsMsg() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		long dbLinkId = D.l(params.get("id"));
		DynamicObjectCollection items = QueryServiceHelper.query("isc_data_source", "id",
				new QFilter[] { new QFilter("dblink", "=", dbLinkId) });
		String msg;
		// More than one isc_data_source row for this dblink means the link is shared, so the text
		// that also warns about several referencing data sources is chosen; a null result or zero
		// or one row takes the plain warning.
		if (items != null && items.size() > 1) {
			msg = ResManager.loadKDString(
					"反部署将清空远端系统下该连接所有注册的权限、事件绑定等信息，将导致该连接为触发端的所有事件监听失效，亦或影响当前相关集成资源运行，且当前连接已被多个数据源引用，请谨慎评估影响范围，是否继续执行？",
					"DatabaseLinkUndeployFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]);
		} else {
			msg = ResManager.loadKDString(
					"反部署将清空远端系统下该连接所有注册的权限、事件绑定等信息，将导致该连接为触发端的所有事件监听失效，亦或影响当前相关集成资源运行，是否继续执行？",
					"DatabaseLinkUndeployFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
		}

		return msg;
	}
	
	/**
	 * Same query and branch as getConfirmTipsMsg, but these texts end as statements rather than
	 * questions because they fill the tip label, not a Yes/No dialog.
	 */
	private String getTipsMsg() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		long dbLinkId = D.l(params.get("id"));
		DynamicObjectCollection items = QueryServiceHelper.query("isc_data_source", "id",
				new QFilter[] { new QFilter("dblink", "=", dbLinkId) });
		String msg;
		if (items != null && items.size() > 1) {
			msg = ResManager.loadKDString(
					"反部署将清空远端系统下该连接所有注册的权限、事件绑定等信息，将导致该连接为触发端的所有事件监听失效，亦或影响当前相关集成资源运行，且当前连接已被多个数据源引用，请谨慎评估影响范围。",
					"DatabaseLinkUndeployFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]);
		} else {
			msg = ResManager.loadKDString(
					"反部署将清空远端系统下该连接所有注册的权限、事件绑定等信息，将导致该连接为触发端的所有事件监听失效，亦或影响当前相关集成资源运行，请谨慎评估影响范围。",
					"DatabaseLinkUndeployFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]);
		}

		return msg;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Both checks are needed because this plugin receives every confirm callback of its view;
		// No or another callback id does nothing.
		if (MessageBoxResult.Yes == evt.getResult() && "undeploy_back".equals(evt.getCallBackId())) {
			try {
				doUndeploy();
			} catch (Throwable e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		}
	}

	private void doUndeploy() {
		long dblinkId = D.l(this.getView().getFormShowParameter().getCustomParam("id"));
		String adminPassword = D.s(this.getModel().getValue("password"));
		String ierpServerURL = D.s(this.getModel().getValue("ierp_url"));

		// Remote bindings are cleared before the state is set to "N"; if clearing throws, the
		// state is left unchanged and the caller shows the error.
		EventLogUtil.clearEvtBind(dblinkId, ierpServerURL, adminPassword);
		EventLogUtil.updateDeployState(dblinkId, "N");
		this.getView().showSuccessNotification(ResManager.loadKDString("反部署成功",
				"DatabaseLinkUndeployFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
	}
}
