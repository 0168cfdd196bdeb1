/*
 * Edits an integration message notification attached to data-copy triggers. Before binding,
 * trigger ids passed in the "triggers" parameter become rows of the msg_object entry; after
 * binding, a non-zero "guide_trigger" id adds one more row. A new record gets a generated number
 * and a name built from a localized prefix and the current time. Clicks open pickers for users,
 * positions, message content and outside phone numbers, and closedCallBack writes each picker's
 * result back. Save is refused unless the entry has rows, each row has a trigger and an execute
 * state, and at least one kind of recipient is filled.
 */
package kd.isc.iscb.formplugin.msg;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.msg.vo.MsgSendFormUtil;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageNotificationFormPlugin extends AbstractFormPlugin {

    private static final String NUMBER_CODE = "number";
    private static final String NAME_CODE = "name";
    private static final String TRIGGER="trigger";
    private static final String MSGCONTENT = "msg_content";
    private static final String OUTSIDEPERSON = "outsideperson";
    private static final String ISC_TRIGGER="isc_data_copy_trigger";
    private static final String ISC_MSG_NOTIFICATION = "isc_message_notification";
    private static final String ISC_MSG_CONTEXT = "isc_msg_content";
    private static final String ISC_MSG_PERSONPHONE="isc_msg_phonenumber";
    /**
     * Action ids of the pickers; closedCallBack compares them ignoring case.
     */
    private static final String TRIGGER_SELECT ="trigger_select";
    private static final String MSGCONTENT_SELECT = "msgcontent_select";
    private static final String PERSONPHONE_SELECT = "personphone_select";
    private static final String MSGOBJECT_ENTRY = "msg_object";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"person", MSGCONTENT, OUTSIDEPERSON, "position","notifytype"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The "triggers" parameter is read as a JSON array of trigger ids; when it is absent, no
        // entry rows are preset.
        JSONArray triggerIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("triggers");
        if(triggerIds !=null){
            // All given ids are loaded in one call against the isc_data_copy_trigger type.
            DynamicObject[] triggers = BusinessDataServiceHelper.load(triggerIds.toArray(), EntityMetadataCache.getDataEntityType(ISC_TRIGGER));
            setDefaultValue(triggers);
        }
        MsgSendFormUtil.showMsgChannelMulCombo(this);
    }

    /**
     * Adds one entry row per loaded trigger, each with execute preset to "F,P".
     */
    private void setDefaultValue(DynamicObject[] triggers) {
        DynamicObjectCollection msgObjectCollection = this.getModel().getEntryEntity(MSGOBJECT_ENTRY);
        for (DynamicObject trigger : triggers) {
            DynamicObject obj = msgObjectCollection.addNew();
            obj.set(TRIGGER,trigger);
            obj.set("execute","F,P");
        }
        // The rows were added straight to the entry collection, so the grid is refreshed to show
        // them.
        this.getView().updateView(MSGOBJECT_ENTRY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue(NUMBER_CODE, MsgUtil.getMsgNumber());
        // The pattern gives the time to the second, so names built in different seconds differ.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.getModel().setValue(NAME_CODE,getTipsCode()+format.format(new Date()));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("person".equals(key)) {
            MsgSendFormUtil.showPositionF7(this, "bos_user", "person_select", "person");
        } else if (MSGCONTENT.equals(key)) {
            this.getView().showForm(MsgUtil.getFormParam(ISC_MSG_CONTEXT, false, ShowType.Modal, "value", this.getModel().getValue(MSGCONTENT), new CloseCallBack(this, MSGCONTENT_SELECT)));
        } else if (OUTSIDEPERSON.equals(key)) {
            this.getView().showForm(MsgUtil.getFormParam(ISC_MSG_PERSONPHONE, false, ShowType.Modal, "value", this.getModel().getValue(OUTSIDEPERSON), new CloseCallBack(this, PERSONPHONE_SELECT)));
        } else if ("position".equals(key)) {
            MsgSendFormUtil.showPositionF7(this, "bos_position", "position_select", "position");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The first three action ids are matched ignoring case; position_select is matched
        // exactly.
        if("person_select".equalsIgnoreCase(actionId)){
            MsgSendFormUtil.setF7ClosedCallBack(this,(ListSelectedRowCollection) returnData, "bos_user", "person");
        }else if(MSGCONTENT_SELECT.equalsIgnoreCase(actionId)){
            Map<String,String> map = (Map<String,String>)returnData;
            if(map == null || map.isEmpty()) {
                return;
            }
            // The content editor returns its text under "customSubject".
            String content = map.get("customSubject");
            this.getModel().setValue(MSGCONTENT,content);
        }else if(PERSONPHONE_SELECT.equalsIgnoreCase(actionId)){
            Map<String,String> map = (Map<String,String>)returnData;
            if(map == null || map.isEmpty()){
                return;
            }
            String content = map.get("person_phone");
            this.getModel().setValue(OUTSIDEPERSON, MsgUtil.replaceSymbol(content));
        } else if ("position_select".equals(actionId)) {
            MsgSendFormUtil.setF7ClosedCallBack(this, (ListSelectedRowCollection) returnData, "bos_position", "position");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only operations whose source is an AbstractOperate are checked; only the "save" key is
        // validated.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            if ("save".equals(operateKey)) {
                DynamicObjectCollection msgObjectCollection = this.getModel().getEntryEntity(MSGOBJECT_ENTRY);
                if (msgObjectCollection.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("消息对象不能为空。", "MessageNotificationFormPlugin_0", "isc-iscb-platform-formplugin"), 3000);
                    args.setCancel(true);
                    return;
                }
                // Checking stops at the first incomplete row, so a single tip names one problem at
                // a time.
                for (DynamicObject object : msgObjectCollection) {
                    DynamicObject trigger = object.getDynamicObject(TRIGGER);
                    if (trigger == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("消息对象中的启动方案不能为空。", "MessageNotificationFormPlugin_1", "isc-iscb-platform-formplugin"), 3000);
                        args.setCancel(true);
                        return;
                    }
                    if(StringUtils.isEmpty(object.getString("execute"))){
                        this.getView().showTipNotification(ResManager.loadKDString("消息对象中的执行状态不能为空。", "MessageNotificationFormPlugin_2", "isc-iscb-platform-formplugin"), 3000);
                        args.setCancel(true);
                        return;
                    }
                }

                // Save fails only when all three recipient fields are empty; any one filled field
                // is enough.
                if (StringUtil.isEmpty((String) this.getModel().getValue("person")) && StringUtil.isEmpty((String) this.getModel().getValue(OUTSIDEPERSON)) && StringUtil.isEmpty((String) this.getModel().getValue("position"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("消息接收人不能为空。", "MessageNotificationFormPlugin_3", "isc-iscb-platform-formplugin"), 3000);
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A non-zero guide_trigger id adds one entry row. This runs after beforeBindData, so it
        // adds to any rows made from the "triggers" parameter.
        long triggerId = D.l(this.getView().getFormShowParameter().getCustomParams().get("guide_trigger"));
        if (triggerId != 0) {
            DynamicObjectCollection msgObject = this.getModel().getEntryEntity(MSGOBJECT_ENTRY);
            DynamicObject entity = msgObject.addNew();
            entity.set(TRIGGER, BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger"));
            // The new row was added outside the model's setValue path, so the grid is refreshed by
            // hand.
            this.getView().updateView(MSGOBJECT_ENTRY);
        }
        // The outside-phone field is visible only when it already holds numbers.
        boolean empty = StringUtil.isEmpty(D.s(this.getModel().getValue(OUTSIDEPERSON)));
        this.getView().setVisible(!empty, new String[]{OUTSIDEPERSON});
        String msg_content = D.s(this.getModel().getValue(MSGCONTENT));
        if (msg_content == null) {
            // Fills the default summary template, with its {name}-style placeholders, only when
            // the content is empty.
            this.getModel().setValue(MSGCONTENT, ResManager.loadKDString("{name}：{number}，执行状态：{state}，总数：{total_count}；其中 成功 {success_count}，失败 {failed_count}， 忽略 {ignored_count}；共执行{execute_count}次，最后一次执行从{start_time} 至 {end_time}，耗时：{total_time}；", "MessageNotificationFormPlugin_5", "isc-iscb-platform-formplugin"));
        }
        // A new record is marked unchanged, so the seeded number, name, rows and template are not
        // treated as user edits.
        if(D.l(this.getModel().getValue("id")) <= 0){
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Localized prefix that afterCreateNewData puts in front of the timestamp in a new record's
     * name.
     */
    private static String getTipsCode() {
        return ResManager.loadKDString("集成通知_", "MessageNotificationFormPlugin_4", "isc-iscb-platform-formplugin");
    }
}
