/*
 * Drives the edit form of a flow notification. It fills the target-system combo from MessageType
 * and seeds the default title and content templates. Clicks on the recipient, variable, title,
 * content and position fields open picker forms, and closedCallBack writes each picker's result
 * back by its action id. Save and modify are stopped while the stored record with this id has
 * status "1". In that case the user is asked to disable the record, and a Yes answer runs the
 * disable operation. The two recipient-variable pickers only open once a flow is chosen.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.msg.vo.MsgSendFormUtil;
import kd.isc.iscb.formplugin.sf.EditorUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.platform.core.util.SfMessageUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class FlowMessageFormPlugin extends AbstractFormPlugin implements Const {
    private static final String OUTSIDE_PERSON = "recipient_noterp";
    private static final String VAR_PERSON = "recipientvar_erp";
    private static final String VAR_OUTSIDE_PERSON = "recipientvar_noterp";
    /**
     * Callback id of the outside-phone picker, distinct from the OUTSIDE_PERSON field key it
     * fills.
     */
    private static final String OUTSIDE_PERSON_SELECT = "personphone_select";
    private static final String VAR_PERSON_SELECT = "recipientvar_erp_select";
    /**
     * Holds the same string as VAR_OUTSIDE_PERSON, so the field key and its picker's callback id
     * match; click and closedCallBack test them in separate methods, so they do not collide.
     */
    private static final String VAR_OUTSIDE_PERSON_SELECT = "recipientvar_noterp";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String TITLE_CALLBACK="title_callback";
    private static final String CONTENT_CALLBACK="content_callback";
    private static final String ISC_BASE_NOTICE="isc_base_notice";
    private static final String DISABLE_CALLBACK = "disable_callback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these keys reach click(); a control that needs a picker must be listed here as well
        // as handled there.
        this.addClickListeners(new String[]{"recipient", OUTSIDE_PERSON, VAR_PERSON, VAR_OUTSIDE_PERSON, "title", "content","position"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The combo items are rebuilt from the MessageType enum on every bind, so the choices
        // always match the enum's current members.
        int l = MessageType.values().length;
        ComboEdit combo = (ComboEdit) this.getView().getControl("target_system");
        List<ComboItem> items = new ArrayList<ComboItem>(l);
        for (MessageType messageType : MessageType.values()) {
            ComboItem item = new ComboItem();
            // getB of the name pair gives the localized caption and getA gives the stored value.
            item.setCaption(new LocaleString(messageType.getName().getB().loadKDString()));
            item.setValue(messageType.getName().getA());
            items.add(item);
        }
        combo.setComboItems(items);
        MsgSendFormUtil.showMsgChannelMulCombo(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String target_system = D.s(this.getModel().getValue("target_system"));
        // The notice methods are applied for the stored target system before the next line
        // overwrites it.
        if (target_system != null) {
            MsgUtil.setNoticeMethod(target_system, this.getView());
        }
        // Runs on every bind, new or loaded, so target_system and notice_method are always reset
        // to these two values.
        this.getModel().setValue("target_system", "COSMIC");
        this.getModel().setValue("notice_method", "system_message");
        // Each outside-recipient field is shown only when it already holds a value, and hidden
        // when it is empty.
        boolean recipient_noterp = StringUtil.isEmpty(D.s(this.getModel().getValue(OUTSIDE_PERSON)));
        boolean recipientvar_noterp = StringUtil.isEmpty(D.s(this.getModel().getValue(VAR_OUTSIDE_PERSON)));
        this.getView().setVisible(!recipient_noterp, new String[]{OUTSIDE_PERSON});
        this.getView().setVisible(!recipientvar_noterp, new String[]{VAR_OUTSIDE_PERSON});
        String msg_title = D.s(this.getModel().getValue(TITLE));
        // Writes the default template, with its #{$process...} placeholders, only when the title
        // is still empty, so a saved title is kept.
        if (msg_title == null) {
            this.getModel().setValue(TITLE, ResManager.loadKDString("服务流程“#{$process.flow.name} ”通知", "FlowMessageFormPlugin_5", "isc-iscb-platform-formplugin"));
        }
        String msg_content = D.s(this.getModel().getValue(CONTENT));
        if (msg_content == null) {
            this.getModel().setValue(CONTENT, ResManager.loadKDString("服务流程：#{$process.flow.name}（编码：#{$process.flow.number}）, 由 #{$process.creator.name} 在 #{$process.created_time} 启动，当前状态 : #{$process.state}。", "FlowMessageFormPlugin_6", "isc-iscb-platform-formplugin"));
        }
        // A record without a positive id is new, so the defaults written above are marked as not
        // being user changes.
        if (D.l(this.getModel().getValue("id")) <= 0) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        // Switching the target system recomputes which notice methods the view offers.
        if ("target_system".equals(prop)) {
            MsgUtil.setNoticeMethod(D.s(this.getModel().getValue("target_system")), this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The source is cast before the type test, so a Save is recognized by its class and modify
        // by its operate key.
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operationKey = operate.getOperateKey();
        if(e.getSource() instanceof Save){
            disableBeforeDoOperation(e,ResManager.loadKDString("禁用后才能保存，是否禁用？", "FlowMessageFormPlugin_0", "isc-iscb-platform-formplugin"));
        }else if("modify".equals(operationKey)){
            disableBeforeDoOperation(e,ResManager.loadKDString("禁用后才能修改，是否禁用？", "FlowMessageFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    private void disableBeforeDoOperation(BeforeDoOperationEventArgs e,String tips) {
        // Matches the current record by id and status "1". A new record has no stored row, so it
        // never matches and its save goes ahead.
        QFilter[] qfs = QFilterUtil.builder()
                .put("id", "=", this.getModel().getValue("id"))
                .put("status", "=", "1")
                .build();
        if (QueryServiceHelper.exists("isc_flow_notification", qfs)) {
            // The operation is cancelled first. The user's answer arrives later in confirmCallBack
            // under DISABLE_CALLBACK.
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DISABLE_CALLBACK,this);
            this.getView().showConfirm(tips,  MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // A successful modify switches the view to edit so the fields become editable.
        if ("modify".equals(key)) {
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("recipient".equals(key)) {
            MsgSendFormUtil.showPositionF7(this, "bos_user", "person_select", "recipient");
        } else if (OUTSIDE_PERSON.equals(key)) {
            this.getView().showForm(MsgUtil.getFormParam("isc_msg_phonenumber", false, ShowType.Modal, "value", this.getModel().getValue(OUTSIDE_PERSON), new CloseCallBack(this, OUTSIDE_PERSON_SELECT)));
        } else if (VAR_PERSON.equals(key)) {
            // Returns without opening the selector when no flow is set; the tip has already been
            // shown.
            if(checkFlowNotNull()) return;
            selectNoticeVar(VAR_PERSON, VAR_PERSON_SELECT);
        } else if (VAR_OUTSIDE_PERSON.equals(key)) {
            if(checkFlowNotNull()) return;
            selectNoticeVar(VAR_OUTSIDE_PERSON, VAR_OUTSIDE_PERSON_SELECT);
        } else if (TITLE.equals(key)) {
            showBaseForm(TITLE, TITLE_CALLBACK);
        } else if (CONTENT.equals(key)) {
            showBaseForm(CONTENT, CONTENT_CALLBACK);
        } else if ("position".equals(key)) {
            MsgSendFormUtil.showPositionF7(this, "bos_position", "position_select", "position");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("person_select".equals(actionId)) {
            MsgSendFormUtil.setF7ClosedCallBack(this, (ListSelectedRowCollection) returnData, "bos_user", "recipient");
        } else if (OUTSIDE_PERSON_SELECT.equals(actionId)) {
            // The picker returns a map; null or empty means nothing was picked, and the field is
            // left as it was.
            Map<String, String> map = (Map<String, String>) returnData;
            if (map == null || map.isEmpty()) {
                return;
            }
            String content = map.get("person_phone");
            // The phone list passes through replaceSymbol before it is stored.
            this.getModel().setValue(OUTSIDE_PERSON,MsgUtil.replaceSymbol(content));
        } else if (VAR_PERSON_SELECT.equals(actionId)) {
            // Both variable pickers pass their result to the same setNoticeVar call; the field key
            // that selectNoticeVar put in the params travels with the selector.
            MsgUtil.setNoticeVar(returnData, this.getModel());
        } else if (VAR_OUTSIDE_PERSON_SELECT.equals(actionId)) {
            MsgUtil.setNoticeVar(returnData, this.getModel());
        } else if (TITLE_CALLBACK.equals(actionId)) {
            Map<String, String> map = (Map<String, String>) returnData;
            if (map == null || map.isEmpty()) {
                return;
            }
            String content = map.get("content");
            this.getModel().setValue(TITLE,content);
        } else if (CONTENT_CALLBACK.equals(actionId)) {
            Map<String, String> map = (Map<String, String>) returnData;
            if (map == null || map.isEmpty()) {
                return;
            }
            String content = map.get("content");
            this.getModel().setValue(CONTENT, content);
        } else if ("position_select".equals(actionId)) {
            MsgSendFormUtil.setF7ClosedCallBack(this, (ListSelectedRowCollection) returnData, "bos_position", "position");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes ends here, so the cancelled save or modify is simply dropped.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }else if(DISABLE_CALLBACK.equals(evt.getCallBackId())){
            // Only the disable runs. The save or modify that was cancelled is not retried, so the
            // user has to start it again.
            this.getView().invokeOperation("disable");
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * Returns true, after a 2000 ms tip, when no flow is selected; callers treat true as a signal
     * to stop.
     */
    private boolean checkFlowNotNull() {
        if(this.getModel().getValue("flow")==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择服务流程。", "FlowMessageFormPlugin_2", "isc-iscb-platform-formplugin"), 2000);
            return true;
        }
        return false;
    }

    /**
     * flow_id narrows the selector to that flow's variables, and multi "1" allows several picks.
     * The second argument becomes the callback id that closedCallBack matches.
     */
    private void selectNoticeVar(String key, String set_notice_var_noterp) {
        Map<String, Object> param = new HashMap<String, Object>();
        long flowId = D.l(this.getModel().getValue("flow_id"));
        param.put("flow_id", flowId);
        param.put("key", key);
        param.put("multi", "1");
        EditorUtil.variableSelectorAddNewFlowProp(this, param);
        FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性", "FlowMessageFormPlugin_3", "isc-iscb-platform-formplugin"), param, set_notice_var_noterp);
    }

    /**
     * Opens the notice editor with the field's current text and the service-flow property map. The
     * editor's "content" entry is then written back to the same field.
     */
    public void showBaseForm(String content,String callBack) {
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("entityName", "isc_service_flow");
        params.put("value",this.getModel().getValue(content));
        params.put("properties",getPropertiesMap());
        FormOpener.showForm(this, ISC_BASE_NOTICE, ResManager.loadKDString("消息内容", "FlowMessageFormPlugin_4", "isc-iscb-platform-formplugin"), params,callBack);
    }

    private Object getPropertiesMap() {
        SfMessageUtil.SfProperty[] properties = SfMessageUtil.SfProperty.values();
        // A LinkedHashMap keeps the SfProperty declaration order, so the editor lists the
        // properties in enum order.
        HashMap<String, Object> map = new LinkedHashMap<String, Object>();
        for(SfMessageUtil.SfProperty property: properties){
            map.put(property.getPro(),property.getDesc());
        }
        return map;
    }
}
