/*
 * Runs a dialog that asks an AI prompt service to build a source-to-target field mapping. On
 * binding, it copies the schema and data source/target ids from the show parameters into the
 * model. If the mapping robot is enabled, it also caches both schemas' meta descriptions, the
 * prompt id and a fresh chat session id in the page cache. The ai_map operation later reads those
 * cached values along with the uploaded attachment text and the manual notes, then calls the
 * service. It sends the parsed JSON array back to the parent form and closes the dialog, while the
 * mode field switches which input panels are shown.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.formplugin.robot.SmartRobotUtil;
import kd.isc.iscb.formplugin.robot.SmartScriptTypeEnum;
import kd.isc.iscb.formplugin.util.AttachmentUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.fn.ext.GetMetaSchemaDesc;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class AiMappingFormPlugin extends AbstractFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(AiMappingFormPlugin.class);

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		this.getModel().setValue("source_schema", D.l(params.get("source_schema_id")));
		this.getModel().setValue("target_schema", D.l(params.get("target_schema_id")));
		this.getModel().setValue("data_source", D.l(params.get("data_source_id")));
		this.getModel().setValue("data_target", D.l(params.get("data_target_id")));
		Label label = this.getControl("labelap21");
		String tips = ResManager.loadKDString(
				"请上传或编辑源对象和目标对象的映射关系信息，如：源单的合同编号映射目标单的编码字段、源单明细分录的第一行单据类型赋值目标单的单据类型字段。",
				"AiMappingFormPlugin_4", "isc-iscb-platform-formplugin");
		label.setText(tips);
		// Starts with the same panel layout as the "auto" branch of propertyChanged, so the upload
		// and manual-input panels appear only after mode changes to another value.
		this.getView().setVisible(false, "flexpanelap2", "attachmentpanelap", "flexpanelap1");
		boolean enableRobot = isSmartRobotEnabled();
		if (enableRobot) {
			// A failure here is only logged, so the page cache lacks the descriptions, prompt id
			// and session id that aiMap later reads.
			try {
				long source_schema = D.l(this.getView().getFormShowParameter().getCustomParam("source_schema_id"));
				long target_schema = D.l(this.getView().getFormShowParameter().getCustomParam("target_schema_id"));
				String srcMetaDesc = GetMetaSchemaDesc.buildMetaSmartDesc(source_schema);
				String tarMetaDesc = GetMetaSchemaDesc.buildMetaSmartDesc(target_schema);
				this.getPageCache().put("srcMetaDesc", srcMetaDesc);
				this.getPageCache().put("tarMetaDesc", tarMetaDesc);
				long gaiPromptId = SmartScriptTypeEnum.DataCopyMappingEX.getGaiPromptId();
				// The page cache stores strings, so the prompt id is saved as a string and aiMap
				// reads it back with D.l.
				this.getPageCache().put("gaiPromptId", D.s(gaiPromptId));
				// A new UUID for each opening of the dialog means conversation history is shared
				// only between ai_map calls made in the same dialog.
				this.getPageCache().put("chatSessionId", UUID.randomUUID().toString());
			} catch (Throwable ex) {
				LOGGER.warn("初始化字段映射机器人信息失败,暂不支持调用AI微服务。");
			}
		} else {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请先按tips链接指引配置集成智能机器人。", "AiMappingFormPlugin_2",
									"isc-iscb-platform-formplugin")); // 请先按tips链接指引配置集成智能机器人。
		}

	}

	/**
	 * Looks for an isc_smart_robot record whose number matches the DataCopyMappingEX robot and
	 * whose enable flag is "1". It is checked again before each AI call, so a robot disabled after
	 * the dialog opened still blocks the call.
	 */
	private boolean isSmartRobotEnabled() {
		QFilter qFilter = new QFilter("number", "=", SmartScriptTypeEnum.DataCopyMappingEX.getNumber());
		qFilter.and("enable", "=", "1");// 校验机器人是否启用
		return QueryServiceHelper.exists("isc_smart_robot", new QFilter[] { qFilter });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Any throwable from aiMap that is not handled inside, such as a service failure, is shown
		// to the user as an error message instead of propagating.
		try {
			if ("ai_map".equals(args.getOperateKey())) {
				aiMap();
			}
		} catch (Throwable e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	private void aiMap() {
		if (!isSmartRobotEnabled()) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请先按tips链接指引配置集成智能机器人。", "AiMappingFormPlugin_2",
									"isc-iscb-platform-formplugin")); // 请先按tips链接指引配置集成智能机器人。
			return;
		}
		String fileContent = AttachmentUtil.getAttachmentContent(this, "attachmentpanelap");
		String manualInfo = D.s(this.getModel().getValue("manual_info"));
		String chatSessionId = this.getPageCache().get("chatSessionId");
		long gaiPromptId = D.l(this.getPageCache().get("gaiPromptId"));
		String text = ResManager.loadKDString("请帮忙生成映射信息", "AiMappingFormPlugin_1",
				"isc-iscb-platform-formplugin");
		Map<String, String> promptInput = new HashMap<String, String>();
		promptInput.put("src", this.getPageCache().get("srcMetaDesc"));
		promptInput.put("tar", this.getPageCache().get("tarMetaDesc"));
		// Attachment text and manual notes are joined with a newline into one prompt variable.
		promptInput.put("MappingInfo", fileContent + '\n' + manualInfo);
		LOGGER.warn("字段映射AI调用的输入是，chatSessionId：" + chatSessionId + "\n" + Json.toString(promptInput, true));
		// The arguments are the session id, the prompt id, a fixed localized request text and the
		// src/tar/MappingInfo variables; the cast assumes the service returns a map.
		Map<String, Object> resp = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
				"GaiPromptService", "syncCallUseHistoryMsg",
				new Object[] { chatSessionId, gaiPromptId, text, promptInput });
		LOGGER.warn("字段映射AI返回的结果是：" + Json.toString(resp, true));
		String aiResult = SmartRobotUtil.formatAiResp(resp);

		// First tries to parse the whole reply as a JSON array. If that fails, it retries on the
		// text from the first '[' to the last ']', so a reply like "Result: [{...}] done" yields
		// "[{...}]".
		try {
			Object json = JSONArray.parseArray(aiResult);
			this.getView().returnDataToParent(json);
			this.getView().close();
		} catch (JSONException e) {
			int i = aiResult.indexOf('[');
			int j = aiResult.lastIndexOf(']');
			if (i > -1 && j > -1) {
				String sub = aiResult.substring(i, j + 1);
				try {
					Object json = JSONArray.parseArray(sub);
					this.getView().returnDataToParent(json);
					this.getView().close();
				} catch (JSONException retryEx) {
					LOGGER.error("字段映射助手返回的信息不是json格式化的，json格式化失败", e);
					String tips = ResManager.loadKDString("字段映射助手返回的信息不是json格式化的：%s",
							"AiMappingFormPlugin_3", "isc-iscb-platform-formplugin", aiResult);
					showTipsMessage(tips);
				}
			} else {
				LOGGER.error("字段映射助手返回的信息不是json格式化的，json格式化失败", e);
				String tips = ResManager.loadKDString("字段映射助手返回的信息不是json格式化的：%s", "AiMappingFormPlugin_3",
						"isc-iscb-platform-formplugin", aiResult);
				showTipsMessage(tips);
			}

		}
	}

	private void showTipsMessage(String tips) {
		String title = ResManager.loadKDString("出现了一点小问题", "AiMappingFormPlugin_5",
				"isc-iscb-platform-formplugin");
		Map<String, Object> params = new HashMap<>();
		params.put("content", tips);
		/** iscb文本框表单,可传入title, content两个参数,分别对应标题和文本 */
		FormOpener.showForm(this, "isc_text_content_dialog", title, params, null);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// The "open" event opens the URL that FormUrlUtil gives for the key AiMappingFormPlugin_1.
		if ("open".equals(e.getEventName())) {
			this.getView().openUrl(FormUrlUtil.getUrlForOpen("AiMappingFormPlugin_1"));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("mode".equals(e.getProperty().getName())) {
			// Only the first change-set entry is read.
			String mode = D.s(e.getChangeSet()[0].getNewValue());
			// "auto" shows only flexpanelap21; any other mode value shows the upload and manual
			// panels and hides flexpanelap21.
			if ("auto".equals(mode)) {
				this.getView().setVisible(false, "flexpanelap2", "attachmentpanelap", "flexpanelap1");
				this.getView().setVisible(true, "flexpanelap21");
			} else {
				this.getView().setVisible(true, "flexpanelap2", "attachmentpanelap", "flexpanelap1");
				this.getView().setVisible(false, "flexpanelap21");
			}
		}
	}
}
