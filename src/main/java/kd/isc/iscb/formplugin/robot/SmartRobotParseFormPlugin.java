/*
 * Sends a script to an AI prompt service for checking and shows the formatted reply in the
 * "report" field. beforeBindData copies the "script" custom parameter into the model and fills a
 * fixed notice text. It also stores three strings in the page cache: metadata descriptions of the
 * source and target schemas, and the prompt id. invokeParseService reads those cached strings back
 * to build the call. It runs after binding and again on the "resend" operation, while "ok" returns
 * the current script to the parent and closes the view.
 */
package kd.isc.iscb.formplugin.robot;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class SmartRobotParseFormPlugin extends AbstractFormPlugin {

	private static final Log LOG = LogFactory.getLog(SmartRobotParseFormPlugin.class);

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String script = (String) getView().getFormShowParameter().getCustomParam("script");
		getModel().setValue("script", script);
		getModel().setValue("textareafield",
				ResManager.loadKDString(
						"请注意，我们提供的AI脚本分析和修正建议服务仅供参考。虽然我们致力于确保建议的准确性和相关性，但不能保证这些建议在所有情况 下都是完全正确或适用的。",
						"SmartRobotChatFormPlugin_4", "isc-iscb-platform-formplugin"));

		long sourceSchema = D.l(this.getView().getFormShowParameter().getCustomParam("source_schema"));
		long targetSchema = D.l(this.getView().getFormShowParameter().getCustomParam("target_schema"));
		String srcMetaDesc = SmartRobotChatFormPlugin.buildMetaSmartDesc(sourceSchema);
		String tarMetaDesc = SmartRobotChatFormPlugin.buildMetaSmartDesc(targetSchema);
		this.getPageCache().put("srcMetaDesc", srcMetaDesc);
		this.getPageCache().put("tarMetaDesc", tarMetaDesc);
		// Resolved once here because each getGaiPromptId call runs a query; the page cache takes
		// strings, so the id is stored with D.s and read back with D.l.
		long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
		this.getPageCache().put("gaiPromptId", D.s(gaiPromptId));

	}

	/**
	 * The keys "src", "tar" and "scene" are the prompt inputs, and their values come from the page
	 * cache filled in beforeBindData.
	 */
	public Map<String, String> getPromptInputMap() {
		Map<String, String> promptInput = new HashMap<>();
		promptInput.put("src", getPageCache().get("srcMetaDesc"));
		promptInput.put("tar", getPageCache().get("tarMetaDesc"));
		promptInput.put("scene", getScene());
		return promptInput;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		invokeParseService();

	}

	public void invokeParseService() {
		String script = getModel().getDataEntity().getString("script");
		// An empty script stops here with a tip and leaves any earlier report unchanged.
		if (StringUtil.isEmpty(script)) {
			getView().showTipNotification(ResManager.loadKDString("请输入脚本。", "SmartRobotChatFormPlugin_3",
					"isc-iscb-platform-formplugin"));
			return;
		}

		Map<String, String> promptInputMap = getPromptInputMap();
		LOG.warn("AI解析调用的输入是：" + Json.toString(promptInputMap, true));
		// The service receives the cached prompt id, the script as the user text and the input
		// map, and its reply is cast to a map for SmartRobotUtil.formatAiResp.
		Map<String, Object> resp = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
				"GaiPromptService", "syncCall",
				new Object[] { D.l(getPageCache().get("gaiPromptId")), script, promptInputMap });
		LOG.warn("AI解析返回的结果是：" + Json.toString(resp, true));

		String aiResp = SmartRobotUtil.formatAiResp(resp);

		getModel().setValue("report", aiResp);
		getView().updateView("report");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("ok".equals(operateKey)) {
			// 返回父页面
			getView().returnDataToParent(getModel().getValue("script"));
			getView().close();
		} else if ("resend".equals(operateKey)) {
			// 重新发送
			invokeParseService();
		}
	}

	private String getScene() {
		StringBuilder scene = new StringBuilder();
		scene.append(ResManager.loadKDString("你是一个DSL检查工具，根据以下语法检查用户的脚本是否存在问题，并给出修改意见：",
				"SmartRobotChatFormPlugin_2", "isc-iscb-platform-formplugin"));
		return scene.toString();
	}

}
