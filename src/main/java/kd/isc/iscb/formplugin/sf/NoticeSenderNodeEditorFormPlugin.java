/*
 * Edits a flow node that sends notices. It builds the target-system combo from every MessageType
 * and the notice-method combo from the types of the chosen system. It loads all fields from the
 * caller's custom parameters, with defaults for a missing system, method or flow-details flag.
 * Recipients come from a multi-select user list stored as "name(id)" text, from a phone-number
 * form, or from the flow-variable selector, and each result returns through closedCallBack. The
 * "btnok" operation is cancelled unless at least one of the four recipient fields has text.
 * getReturnData writes the model values back into the custom parameter map.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.msg.vo.MsgSendFormUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/*
 * 消息通知节点
 * */
public class NoticeSenderNodeEditorFormPlugin extends ServiceFlowConfigItemCommonFormPlugin implements Const {
	private static final String EDITABLE2 = "editable";
	private static final String TARGET_SYSTEM2 = "target_system";
	private static final String RECIPRENT = "recipient";
	private static final String RECIPRENT_NOTERP = "recipient_noterp";
	private static final String RECIPRENTVAR_ERP = "recipientvar_erp";
	private static final String RECIPRENTVAR_NOTERP = "recipientvar_noterp";
	private static final String BOS_USER = "bos_user";
	private static final String SEND_FLOW_DETAILS = "send_flow_details";
	private static final String RECIPRENT_SELECT = "recipient_select";
	/**
	 * Matches the digits inside each pair of parentheses, e.g. "userA(1001),userB(1002)" yields
	 * "1001" and "1002". This is the format closedCallBack writes for selected users.
	 */
	private static final Pattern REGEX = Pattern.compile("(?<=\\()\\d+(?=\\))");//regex to match id in name(123456)

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("recipient", "recipient_noterp", "recipientvar_erp", "recipientvar_noterp", "btnok");
	}

	@Override
	public void beforeBindData(EventObject e) {
		//待选消息通道列表，按照配置的循环动态展示
		int typeCount = MessageType.values().length;
		ComboEdit combo = (ComboEdit)getView().getControl(TARGET_SYSTEM2);
		List<ComboItem> items = new ArrayList<>(typeCount);
		ComboItem item;
		for (MessageType messageType : MessageType.values()) {
			item = new ComboItem();
			// The caption is the localized second part of the enum's name pair, and the stored
			// value is the first part.
			item.setCaption(new LocaleString(messageType.getName().getB().loadKDString()));
			item.setValue(messageType.getName().getA());
			items.add(item);
		}
		combo.setComboItems(items);

		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));


		String targetSystem = D.s(params.get(TARGET_SYSTEM2));
		if (targetSystem == null) targetSystem = "COSMIC";//未传递时默认使用苍穹
		getModel().setValue(TARGET_SYSTEM2, targetSystem);
		// The notice-method options are rebuilt for the target system before notice_method is
		// assigned.
		setNoticeMethod(targetSystem);

		String noticeMethod = D.s(params.get("notice_method"));
		getModel().setValue("notice_method", noticeMethod != null ? noticeMethod : "system_message");//未传递时默认系统消息

		getModel().setValue(RECIPRENT, params.get("recipient"));
		getModel().setValue(RECIPRENT_NOTERP, params.get("recipient_noterp"));
		getModel().setValue(RECIPRENTVAR_ERP, params.get("recipientvar_erp"));
		getModel().setValue(RECIPRENTVAR_NOTERP, params.get("recipientvar_noterp"));
		getModel().setValue("msg_title", params.get("msg_title"));
		getModel().setValue("msg_content", params.get("msg_content"));
		// getOrDefault applies the true default only when the key is absent, not when it is
		// present with a null value.
		getModel().setValue(SEND_FLOW_DETAILS, params.getOrDefault(SEND_FLOW_DETAILS, Boolean.TRUE));
		// Only an explicit false switches the form to view status; a missing flag leaves it
		// editable. A non-Boolean value would fail the cast.
		if (params.get(EDITABLE2) != null && !(Boolean)params.get(EDITABLE2)) {
			getView().setStatus(OperationStatus.VIEW);
		}

		getModel().setValue("notifytype", params.get("notifytype"));

		//设置消息发送渠道的多选
		MsgSendFormUtil.showMsgChannelMulCombo(this);
		// Clears the dirty flag so values loaded from the parameters are not counted as user
		// changes.
		getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String prop = e.getProperty().getName();
		if (TARGET_SYSTEM2.equals(prop)) {
			// Changing the system rebuilds the method options; the current notice_method value is
			// not reset here.
			setNoticeMethod((String)getModel().getValue(TARGET_SYSTEM2));
		}
	}

	@Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (RECIPRENT.equals(key)) {// 消息接收人 select users
            // Opens a multi-select list of users; the chosen rows come back under the
            // "recipient_select" action.
            ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, true, 0);
            parameter.setCloseCallBack(new CloseCallBack(this, RECIPRENT_SELECT));

            String person = (String)getModel().getValue(RECIPRENT);
            Matcher matcher = REGEX.matcher(person == null ? "" : person);
            List<Object> pks = new ArrayList<>();
            // Every parenthesised id in the current text is preselected, passed as strings.
            while (matcher.find()) {
                pks.add(matcher.group());
            }
			parameter.setSelectedRows(pks.toArray());
            getView().showForm(parameter);
        } else if (RECIPRENT_NOTERP.equals(key)) {// 消息接收人（非ERP用户） select users phone
			String content = D.s(getModel().getValue(RECIPRENT_NOTERP));
			// Converts stored "name(phone);" text to "name,phone;" for the phone form, e.g.
			// "a(123);" becomes "a,123;". The "personphone_select" callback reverses it.
			if (content != null && content.length() > 0) {
				content = content.replaceAll("\\(", ",");
				content = content.replaceAll("\\);", ";");
			}
			getView().showForm(MsgUtil.getFormParam("isc_msg_phonenumber", true, ShowType.Modal, "value",
				content, new CloseCallBack(this, "personphone_select")));
		} else if (RECIPRENTVAR_ERP.equals(key)) {
			selectNoticeVar(key, "set_notice_var_erp");
		} else if (RECIPRENTVAR_NOTERP.equals(key)) {
			selectNoticeVar(key, "set_notice_var_noterp");
		}
    }

	/**
	 * Opens the variable selector for the current flow in multi-select mode, passing the target
	 * field key. setNoticeVar later writes into whatever field the returned "key" names.
	 */
	private void selectNoticeVar(String key, String callbackAction) {
		Map<String, Object> param = new HashMap<>();
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		long flowId = D.l(params.get("flow"));
		param.put("flow_id", flowId);
		param.put("key", key);
		param.put("multi", "1");
		EditorUtil.variableSelectorAddNewFlowProp(this, param);
		FormOpener.showForm(this, "isc_sf_var_selector",
				ResManager.loadKDString("选择属性", "NoticeSenderNodeEditorFormPlugin_0",
						"isc-iscb-platform-formplugin"), param, callbackAction);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate)args.getSource();
		String operateKey = oper.getOperateKey();
		if ("btnok".equals(operateKey)) {
			String content = D.s(getModel().getValue(RECIPRENT));
			String content1 = D.s(getModel().getValue(RECIPRENT_NOTERP));
			String content2 = D.s(getModel().getValue(RECIPRENTVAR_ERP));
			String content3 = D.s(getModel().getValue(RECIPRENTVAR_NOTERP));
			// An empty string and null both count as empty. Any one filled field is enough,
			// whether it is a user, a phone, or one of the two variable fields.
			if (StringUtil.isEmpty(content) && StringUtil.isEmpty(content1) &&
					StringUtil.isEmpty(content2) && StringUtil.isEmpty(content3)) {
				args.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("消息接收人不能为空。",
						"NoticeSenderNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin"));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		if (evt.getOperateKey().equals("btnok")) {
			checkOpResultAndShowTipsMsg(evt);
		}
	}

	@Override
	public Map<String, Object> getReturnData() {
		// Values are written into the map returned by getCustomParams rather than into a new map.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		IDataModel model = getModel();
		params.put("title", model.getValue("title"));
		params.put(TARGET_SYSTEM2, model.getValue(TARGET_SYSTEM2));
		params.put("notice_method", model.getValue("notice_method"));
		params.put(RECIPRENT, model.getValue(RECIPRENT));
		params.put(RECIPRENT_NOTERP, model.getValue(RECIPRENT_NOTERP));
		params.put(RECIPRENTVAR_ERP, model.getValue(RECIPRENTVAR_ERP));
		params.put(RECIPRENTVAR_NOTERP, model.getValue(RECIPRENTVAR_NOTERP));
		params.put("msg_title", model.getValue("msg_title"));
		params.put("msg_content", model.getValue("msg_content"));
		params.put(SEND_FLOW_DETAILS, model.getValue(SEND_FLOW_DETAILS));
		params.put("notifytype",model.getValue("notifytype"));

		return params;
	}

	/**
	 * Repeats the recipient rule as a field error and adds any errors from the operation result
	 * under "front_check", so a failed operation also invalidates the check.
	 */
	@Override
	public CheckResult getValidators(AfterDoOperationEventArgs evt) {
		CheckResult checkResult = new CheckResult();
		String content = D.s(getModel().getValue(RECIPRENT));
		String content1 = D.s(getModel().getValue(RECIPRENT_NOTERP));
		String content2 = D.s(getModel().getValue(RECIPRENTVAR_ERP));
		String content3 = D.s(getModel().getValue(RECIPRENTVAR_NOTERP));
		if (StringUtil.isEmpty(content) && StringUtil.isEmpty(content1) &&
				StringUtil.isEmpty(content2) && StringUtil.isEmpty(content3)) {
			checkResult.addErrorInfo(RECIPRENT, ResManager.loadKDString("消息接收人不能为空。",
					"NoticeSenderNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin"));
		}
		OperationResult operationResult = evt.getOperationResult();
		if (!operationResult.isSuccess()) {
			checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
		}
		return checkResult;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (RECIPRENT_SELECT.equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection)returnData;
			if (lsrc == null || lsrc.isEmpty()) {
				return;
			}
			List<Long> selectedIds = new ArrayList<>();
			for (ListSelectedRow row : lsrc) {
				// Primary keys of the user list are cast to Long.
				selectedIds.add((Long)row.getPrimaryKeyValue());
			}

			DynamicObjectCollection dos = QueryServiceHelper.query(BOS_USER, "id,name",
				new QFilter("id", "in", selectedIds.toArray()).toArray());
			if (dos == null || dos.size() == 0) return;
			StringBuilder userName = new StringBuilder();
			for (int i = 0; i < dos.size(); i++) {
				if (i > 0) userName.append(',');
				// Produces "name(id)" joined by commas, e.g. "userA(1001),userB(1002)", which
				// REGEX later parses back into ids.
				userName.append(dos.get(i).getString("name")).append('(')
					.append(dos.get(i).getString("id")).append(')');
			}

			if (userName.length() > 0) getModel().setValue(RECIPRENT, userName);
		} else if ("personphone_select".equalsIgnoreCase(actionId)) {
			if (returnData instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>)returnData;
				if (!map.isEmpty()) {
					String content = map.get("person_phone");
					// Turns "name,phone;" back into the stored "name(phone);" form. Every comma
					// becomes an opening parenthesis.
					content = content.replaceAll(",", "(");
					content = content.replaceAll(";", ");");
					getModel().setValue(RECIPRENT_NOTERP, content);
				}
			}
		} else if ("set_notice_var_erp".equals(actionId)) {
			setNoticeVar(returnData);
		} else if ("set_notice_var_noterp".equals(actionId)) {
			setNoticeVar(returnData);
		}
	}

	/**
	 * A single map writes its full_number into the field named by its key. A list joins each
	 * full_number with a trailing ';', e.g. two items "a" and "b" give "a;b;", and uses the key of
	 * the last item. The field is overwritten, not appended to. An empty list has no key, so
	 * nothing is set.
	 */
	private void setNoticeVar(Object returnData) {
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>)returnData;
			String key = D.s(data.get("key"));
			String value = D.s(data.get("full_number"));
			getModel().setValue(key, value);
		} else if (returnData instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)returnData;
			StringBuilder sb = new StringBuilder(list.size());
			String key = null;
			for (Object obj : list) {
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>)obj;
				key = D.s(data.get("key"));
				String value = D.s(data.get("full_number"));
				sb.append(value).append(';');
			}
			if (!StringUtil.isEmpty(key)) {
				getModel().setValue(key, sb.toString());
			}
		}
	}

	private void setNoticeMethod(String targetSystem) {
		//根据不同的消息渠道所支持的类型筛选出combo列表
		ComboEdit combo = (ComboEdit)getView().getControl("notice_method");

		try {
			ComboItem item;
			MessageType messageType = MessageType.valueOf(targetSystem.toUpperCase());//根据传入名称找到枚举类型，可能抛出IllegalArgumentException或者NullPointerException
			List<ComboItem> items = new ArrayList<>(messageType.getTypes().size());
			for (Map.Entry<String, MultiLangEnumBridge> e : messageType.getTypes().entrySet()) {
				item = new ComboItem();
				item.setCaption(new LocaleString(e.getValue().loadKDString()));
				item.setValue(e.getKey());
				items.add(item);
			}

			combo.setComboItems(items);
		} catch (Exception e) {
			combo.setComboItems(Collections.emptyList());
		}
	}

}
