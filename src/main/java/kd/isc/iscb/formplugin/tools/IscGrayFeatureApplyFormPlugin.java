/*
 * Runs a form where a user verifies a license key for a gray-release feature. Before binding, the
 * form is filled from custom show parameters with the feature number and name, plus an environment
 * sign generated from the number. The verify_license operation saves and checks the entered key,
 * then shows either a success panel with the expiry date or a fail panel. Clicking the apply
 * button opens an application URL built from the feature number and the environment sign.
 */
package kd.isc.iscb.formplugin.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class IscGrayFeatureApplyFormPlugin extends AbstractFormPlugin implements ClickListener {
	private static final Log LOGGER = LogFactory.getLog(IscGrayFeatureApplyFormPlugin.class);
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Html html = getControl("htmlap");
		// The localized tip contains one %s, which is filled with the value FormUrlUtil returns
		// for IscGrayFeatureApplyFormPlugin_2.
		String tip = String.format(ResManager.loadKDString("1、此特性为灰度发布新特性，当前环境没有许可或已过期，请输入灰度特性许可密钥进行验证。如果没有密钥，请按照下方的申请方法获取。<br/>2、申请流程：<br/> （1）公有云用户，点击【申请密钥】按钮；<br/> （2）私有云用户，请将【特性编码】、【环境特征码】、【企业名称】以及您的联系方式（手机号）发送到%s邮箱。 <br/>3、其他说明：申请灰度特性许可的用户，需遵循《示例原型客户管理办法》相关协议和流程。",
                "IscGrayFeatureApplyFormPlugin_4", "isc-iscb-platform-formplugin"), FormUrlUtil.getValues("IscGrayFeatureApplyFormPlugin_2"));
		html.setConent(tip);
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, click would never receive events from the apply button.
		addClickListeners("apply");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter params = getView().getFormShowParameter();
		String feature_number = (String) params.getCustomParam("feature_number");
		String feature_name = (String) params.getCustomParam("feature_name");
		getModel().setValue("feature_number", feature_number);
		getModel().setValue("feature_name", feature_name);
		// The sign is derived from the feature number; getApplyUrl later sends it as featureCode.
		getModel().setValue("env_sign", GrayFeatureUtil.generateEnvSign(feature_number));
		// Both result panels stay hidden until a verification has run.
		getView().setVisible(false, "flex_success_tip", "flex_fail_tip");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("verify_license".equals(e.getOperateKey())) {
			String license_content = D.s(getModel().getValue("license_content"));
			String feature_number = D.s(getModel().getValue("feature_number"));
			Date deadLine = null;
			try {
				// saveLicense returns the expiry date, and checkLicenseState runs after it, so a
				// key that is stored but then fails the state check never reaches the success tip.
				deadLine = GrayFeatureUtil.saveLicense(feature_number, license_content);
				GrayFeatureUtil.checkLicenseState(feature_number);
				tipsDeadLine(deadLine);
			} catch (Throwable t) {
				LOGGER.error("许可密钥验证不通过：", t);
				// Only an IscBizException is shown to the user, in the fail panel; any other
				// Throwable is logged and rethrown.
				if (t instanceof IscBizException) {
					showFailTips(t.getMessage());
				} else {
					throw t;
				}
			}
		}
	}

	private void tipsDeadLine(Date deadLine) {
		// A null date from saveLicense is reported as a generic failure, not as a success.
		if (deadLine != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String pattern = ResManager.loadKDString("校验成功，此密钥有效期至：%s。", "IscGrayFeatureApplyFormPlugin_2", "isc-iscb-platform-formplugin");
			String message = String.format(pattern, sdf.format(deadLine));
			showSuccessTips(message);
		} else {
			String failMsg = ResManager.loadKDString("很抱歉，密钥验证失败，请重新输入或重新申请密钥。", "IscGrayFeatureApplyFormPlugin_1","isc-iscb-platform-formplugin");
			showFailTips(failMsg);
		}
	}

	private void showFailTips(String message) {
		Label label = getControl("fail_text");
		label.setText(message);
		getView().setVisible(false, "flex_success_tip");
		getView().setVisible(true, "flex_fail_tip");
		// Both panels are refreshed so the client picks up both visibility changes.
		getView().updateView("flex_success_tip");
		getView().updateView("flex_fail_tip");
	}

	private void showSuccessTips(String message) {
		Label label = getControl("success_text");
		label.setText(message);
		getView().setVisible(true, "flex_success_tip");
		getView().setVisible(false, "flex_fail_tip");
		getView().updateView("flex_success_tip");
		getView().updateView("flex_fail_tip");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased before the comparison, so a control keyed "Apply" also matches.
		String clickKey = c.getKey().toLowerCase();
		if ("apply".equals(clickKey)) {
			String url = getApplyUrl();
			this.getView().openUrl(url);
		}
	}

	private String getApplyUrl() {
		// A system property, when set, replaces the base URL, and the query is appended after a
		// "?". Otherwise the query is appended directly to the FormUrlUtil value, for example
		// featureNumber=F1&featureCode=ABC.
		String url = System.getProperty("isc_gray_feature_apply_url");
		String featureNumber = D.s(getModel().getValue("feature_number"));
		String featureCode = D.s(getModel().getValue("env_sign"));
		if (StringUtil.isEmpty(url)) {
			url = FormUrlUtil.getValues("IscGrayFeatureApplyFormPlugin_1") + String.format("featureNumber=%s&featureCode=%s", featureNumber,featureCode);
			return url;
		}
		url += String.format("?featureNumber=%s&featureCode=%s", featureNumber,featureCode);
		return url;
	}

}
