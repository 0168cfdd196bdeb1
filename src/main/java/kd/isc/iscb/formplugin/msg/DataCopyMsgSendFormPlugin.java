/*
 * Drives a notification form whose recipients, title and content are filled from data-copy trigger
 * variables, users, positions and outside phone numbers. New records get a generated number, a
 * timestamped name and a default content template. Clicks and toolbar operations open pickers,
 * each with a callback id; closedCallBack branches on that same id to write the picked values back
 * into the model. Saving needs at least one recipient field. Modifying a record whose stored state
 * is "1" is cancelled and replaced by a confirm that disables it first.
 */
package kd.isc.iscb.formplugin.msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.msg.vo.MsgSendFormUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyMsgSendFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The number comes from MsgUtil using the notify prefix, so each new record starts with a
		// generated code rather than an empty one.
		this.getModel().setValue("number", MsgUtil.getMsgNumber("isc_dc_bill_notify_"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The localized name template gets the current time formatted as yyyy-MM-dd HH:mm:ss,
		// giving new records distinct default names.
		this.getModel().setValue("name", String.format(
				ResManager.loadKDString("单据通知%s", "DataCopyMsgSendFormPlugin_7", "isc-iscb-platform-formplugin"), format.format(new Date())));

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys must match the branches in click; a key missing here never reaches click.
		addClickListeners(new String[] { "person", "person_var", "outsideperson", "outsideperson_var", "position" });
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 绑定数据前，显示消息渠道多选下拉列表
		MsgSendFormUtil.showMsgChannelMulCombo(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("var_for_title".equals(e.getOperateKey())) {
			// The operate key doubles as the callback id, so closedCallBack's var_for_title branch
			// appends the picked variables to msg_title.
			selectNoticeVar("var_for_title", "var_for_title");
		} else if ("var_for_content".equals(e.getOperateKey())) {
			selectNoticeVar("var_for_content", "var_for_content");
		} else if ("modify".equals(e.getOperateKey())) {
			// Modify enters edit mode and hides baritemap1. A successful save reverses this; a
			// failed save leaves the form in edit mode.
			getView().setStatus(OperationStatus.EDIT);
			getView().setVisible(Boolean.FALSE, new String[] { "baritemap1" });
		} else if ("save".equals(e.getOperateKey())) {
			if (e.getOperationResult().isSuccess()) {
				getView().setStatus(OperationStatus.VIEW);
				getView().setVisible(Boolean.TRUE, new String[] { "baritemap1" });
			}

		}
	}

	@Override
	public void click(EventObject evt) {
		// 启动F7选择框
		String key = ((Control) evt.getSource()).getKey();
		if ("person".equals(key)) {
			MsgSendFormUtil.showPositionF7(this, "bos_user", "person_select", "person");
		} else if ("outsideperson".equals(key)) {
			String content = D.s(getModel().getValue("outsideperson"));
			// Converts the stored "name(phone);" form into the "name,phone;" form passed to the
			// phone-number dialog. For example, "a(1);" becomes "a,1;". The parenthesis is escaped
			// because replaceAll takes a regular expression.
			if (content != null && content.length() > 0) {
				content = content.replaceAll("\\(", ",");
				content = content.replaceAll("\\);", ";");
			}
			getView().showForm(MsgUtil.getFormParam("isc_msg_phonenumber", false, ShowType.Modal, "value", content,
					new CloseCallBack(this, "outsideperson_select")));

		} else if ("person_var".equals(key)) {
			selectNoticeVar(key, "person_var_select");
		} else if ("outsideperson_var".equals(key)) {
			selectNoticeVar(key, "outsideperson_var_select");
		} else if ("position".equals(key)) {
			MsgSendFormUtil.showPositionF7(this, "bos_position", "position_select", "position");
		}
	}

	/**
	 * The selector needs a trigger id to list its variables. The key is sent along so the selected
	 * rows can name the field they belong to, and the callback id chooses the closedCallBack
	 * branch.
	 */
	private void selectNoticeVar(String key, String callback) {
		Map<String, Object> param = new HashMap<String, Object>();
		DynamicObject object = (DynamicObject) this.getModel().getValue("trigger");
		// A trigger whose primary key reads as 0 counts as unset, just like a null trigger.
		if (object == null || D.l(object.getPkValue()) == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择启动方案再选择变量值。",
					"DataCopyMsgSendFormPlugin_1", "isc-iscb-platform-formplugin"));
			return;
		}
		param.put("trigger", D.l(object.getPkValue()));
		param.put("key", key);
		FormOpener.showForm(this, "isc_datacopy_var_selector",
				ResManager.loadKDString("选择变量", "DataCopyMsgSendFormPlugin_2", "isc-iscb-platform-formplugin"), param, callback);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			String operateKey = oper.getOperateKey();
			if ("save".equals(operateKey)) {
				// Save is cancelled only when all five recipient fields are empty; any single
				// filled field lets it go on.
				if (StringUtil.isEmpty((String) this.getModel().getValue("person"))
						&& StringUtil.isEmpty((String) this.getModel().getValue("outsideperson"))
						&& StringUtil.isEmpty((String) this.getModel().getValue("person_var"))
						&& StringUtil.isEmpty((String) this.getModel().getValue("outsideperson_var"))
						&& StringUtil.isEmpty((String) this.getModel().getValue("position"))) {
					getView().showTipNotification(
							ResManager.loadKDString("消息接收人不能为空。", "DataCopyMsgSendFormPlugin_3", "isc-iscb-platform-formplugin"),
							3000);
					args.setCancel(true);
				}
			} else if ("modify".equals(operateKey)) {
				Object id = this.getModel().getValue("id");
				// State is read from the database rather than the model, so the check uses the
				// persisted state. With state "1" the modify is cancelled and a confirm is shown
				// instead.
				DynamicObject object = QueryServiceHelper.queryOne("isc_dc_bill_notify", "state",
						new QFilter[] { new QFilter("id", "=", id) });
				if ("1".equals(object.get("state"))) {
					args.setCancel(true);
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_notice", this);
					String tips = ResManager.loadKDString("禁用后才能修改，是否禁用？",
							"DataCopyMsgSendFormPlugin_4", "isc-iscb-platform-formplugin");
					this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Any answer other than Yes leaves the record unchanged.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		String callback = evt.getCallBackId();
		if ("disable_notice".equalsIgnoreCase(callback)) {
			//先禁用
			OperationResult result = this.getView().invokeOperation("disable");
			if (result.isSuccess()) {
				this.getView().setStatus(OperationStatus.EDIT);
				this.getView().setVisible(Boolean.FALSE, new String[] { "baritemap1" });
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Null return data means the picker closed without a choice, so no field changes.
		if (returnData == null) {
			return;
		}
		if ("person_select".equalsIgnoreCase(actionId)) {
			MsgSendFormUtil.setF7ClosedCallBack(this, (ListSelectedRowCollection) returnData, "bos_user", "person");
		} else if ("outsideperson_select".equalsIgnoreCase(actionId)) {
			if (returnData instanceof Map) {
				Map<String, String> map = (Map<String, String>) returnData;
				if (!map.isEmpty()) {
					String content = map.get("person_phone");
					// Reverses the conversion made in click. Commas are replaced first, then
					// semicolons: "a,1;b,2;" becomes "a(1;b(2;" and then "a(1);b(2);".
					content = content.replaceAll(",", "(");
					content = content.replaceAll(";", ");");
					this.getModel().setValue("outsideperson", content);
				}
			}
		} else if ("person_var_select".equalsIgnoreCase(actionId)) {
			// Both variable branches share setNoticeVar, which takes the target field from the
			// "key" carried in the returned data.
			setNoticeVar(returnData);
		} else if ("outsideperson_var_select".equalsIgnoreCase(actionId)) {
			setNoticeVar(returnData);
		} else if ("var_for_content".equalsIgnoreCase(actionId)) {
			concatVar(returnData, "msg_content");
		} else if ("var_for_title".equalsIgnoreCase(actionId)) {
			concatVar(returnData, "msg_title");
		} else if ("position_select".equals(actionId)) {
			MsgSendFormUtil.setF7ClosedCallBack(this, (ListSelectedRowCollection) returnData, "bos_position",
					"position");
		}

	}

	private void concatVar(Object returnData, String key) {
		// Appends one "#{full_number}" placeholder per selected row to the current text. A single
		// map is wrapped as a one-item list. For example, "Hi" plus full_number x.y gives
		// "Hi#{x.y}".
		StringBuilder content = new StringBuilder((String) getModel().getValue(key));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (returnData instanceof List) {
			list = (List<Map<String, Object>>) returnData;
		} else if (returnData instanceof Map) {
			list.add((Map<String, Object>) returnData);
		}
		for (Map<String, Object> data : list) {
			String fieldValue = "#{" + data.get("full_number") + "}";
			content.append(fieldValue);
		}
		String s = content.toString();
		// 检查长度
		if (checkLength(s, key)) {
			this.getModel().setValue(key, content.toString());
		}
	}

	private boolean checkLength(String s, String key) {
		// The test is >=, so a title may hold at most 99 characters and content at most 999. Any
		// other key always passes.
		if ("msg_title".equals(key) && s.length() >= 100) {
			this.getView().showTipNotification(
					ResManager.loadKDString("标题已超出最大长度100。", "DataCopyMsgSendFormPlugin_5", "isc-iscb-platform-formplugin"));
			return false;
		}
		if ("msg_content".equals(key) && s.length() >= 1000) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("内容已超出最大长度1000。",
							"DataCopyMsgSendFormPlugin_6", "isc-iscb-platform-formplugin"));
			return false;
		}
		return true;
	}

	private void setNoticeVar(Object returnData) {
		// A single map writes its full_number directly into the field named by its key.
		if (returnData instanceof Map) {
			Map data = (Map) returnData;
			String key = D.s(data.get("key"));
			String value = D.s(data.get("full_number"));
			this.getModel().setValue(key, value);
		} else if (returnData instanceof List) {
			List list = (List) returnData;
			// For a list, values are joined with a trailing ';'; for example, a and b give "a;b;".
			// The target field is taken from the last row's key.
			StringBuilder sb = new StringBuilder(list.size());
			String key = null;
			for (Object obj : list) {
				Map data = (Map) obj;
				key = D.s(data.get("key"));
				String value = D.s(data.get("full_number"));
				sb.append(value).append(';');
			}
			// An empty list leaves key null, so nothing is written.
			if (!StringUtil.isEmpty(key)) {
				this.getModel().setValue(key, sb.toString());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// An id of 0 means the record is not yet saved, so baritemap1 stays hidden until the first
		// successful save.
		if (D.l(this.getModel().getValue("id")) == 0) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "baritemap1" });
		}
		// Each outside-person field is shown only when it already has content.
		boolean outsideperson = StringUtil.isEmpty(D.s(this.getModel().getValue("outsideperson")));
		boolean outsideperson_var = StringUtil.isEmpty(D.s(this.getModel().getValue("outsideperson_var")));

		this.getView().setVisible(!outsideperson, new String[] { "outsideperson" });
		this.getView().setVisible(!outsideperson_var, new String[] { "outsideperson_var" });

		String msg_content = D.s(this.getModel().getValue("msg_content"));
		// A null content gets the default template, whose placeholders are filled in when the
		// message is sent.
		if (msg_content == null) {
			this.getModel().setValue("msg_content",
					ResManager.loadKDString(
							"当前单条数据执行状态：#{data_execute_status}，启动方案编码：#{trigger_number}，启动方案名称：#{trigger_name}，错误信息（若有）：#{$error}",
							"DataCopyMsgSendFormPlugin_8", "isc-iscb-platform-formplugin"));
		}
		if (D.l(this.getModel().getValue("id")) <= 0) {
			// New records are marked unchanged, so the defaults set here and in afterCreateNewData
			// do not count as unsaved user edits.
			this.getModel().setDataChanged(false);
		}
	}

}
