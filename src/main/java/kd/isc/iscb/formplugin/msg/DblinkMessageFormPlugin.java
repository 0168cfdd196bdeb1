/*
 * Backs the form that sets up a database-link notification: which link it watches, its title, its
 * message content and who receives it (users, positions or outside phone numbers). Clicks open
 * pickers, and each picker's result comes back through closedCallBack under the action id given
 * when it was opened. Binding either pre-fills the form from a "link" custom parameter or fills
 * default content. beforeDoOperation stops save or modify on an enabled notice and asks to disable
 * it, and confirmCallBack carries that out. afterDoOperation passes enable and disable on to
 * DblinkMessageUtil and, in guide mode, hands the saved id to the parent view.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.msg.vo.MsgSendFormUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MsgUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.notice.LinkPropertyEnum;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DblinkMessageUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DblinkMessageFormPlugin extends AbstractFormPlugin {
    private static final String OUTSIDEPERSON      = "outsideperson";
    private static final String MSGCONTENT         = "msg_content";
    private static final String ISC_BASE_NOTICE    = "isc_base_notice";
    private static final String ISC_MSG_PERSONPHONE          = "isc_msg_phonenumber";
    /**
     * Action id for the message-content picker; closedCallBack matches it case-insensitively.
     */
    private static final String MSGCONTENT_SELECT      = "msgcontent_select";
    /**
     * Action id for the outside phone-number picker, also matched case-insensitively in
     * closedCallBack.
     */
    private static final String PERSONPHONE_SELECT     = "personphone_select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these four controls reach click(), where each key opens its own picker.
        addClickListeners(new String[]{"person", MSGCONTENT, OUTSIDEPERSON, "position"});
        BasedataEdit dbLink = (BasedataEdit)this.getControl("dblink");
        IFormView view = this.getView();
        // open the link's own form for its database type instead of the default detail view
        dbLink.addBeforeF7ViewDetailListener((evt)->{
            // Cancelling stops the platform's default detail view, so only the modal form built
            // below opens.
            evt.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            // Reads only the database_type of the chosen link, because that alone decides which
            // form to show.
            DynamicObject ds = QueryServiceHelper.queryOne("isc_database_link", "database_type", new QFilter[] {new QFilter("id", "=", D.l(evt.getPkId()))});
            param.setFormId(DatabaseType.getForm(ds.getString("database_type")));
            param.setPkId(evt.getPkId());
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.VIEW);
            view.showForm(param);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // When the form is opened with a "link" parameter, it is bound to that link and the link
        // field is locked so another link can't be picked.
        Object linkId = this.getView().getFormShowParameter().getCustomParam("link");
        if(linkId != null){
            DynamicObject link = BusinessDataServiceHelper.loadSingle(linkId, "isc_database_link");
            setDefaultValue(link);
            this.getView().setEnable(Boolean.FALSE,new String[]{"dblink"});
        }
        MsgSendFormUtil.showMsgChannelMulCombo(this);
    }

    public void setDefaultValue(DynamicObject dblink){
        this.getView().getModel().setValue("dblink",dblink);
        // The title comes from a localized "%s" template and the link's name, e.g. a link named
        // "ERP" gives "ERP连接异常"; propertyChanged builds it the same way.
        this.getView().getModel().setValue("msg_title", String.format(ResManager.loadKDString("%s连接异常","DblinkMessageFormPlugin_5", "isc-iscb-platform-formplugin"), dblink.getString("name")));
    }

    @Override
    public void click(EventObject evt) {
        // The control key picks the picker to open, and its result returns under the action id
        // passed here.
        String operationKey = ((Control)evt.getSource()).getKey();
        if (MSGCONTENT.equals(operationKey)) {
            showBaseForm();
        } else if (OUTSIDEPERSON.equals(operationKey)) {
            // The current outsideperson value is passed as "value", so the phone picker opens with
            // the numbers already entered.
            getView().showForm(MsgUtil.getFormParam(ISC_MSG_PERSONPHONE, false, ShowType.Modal, "value",
                    getModel().getValue(OUTSIDEPERSON), new CloseCallBack(this, PERSONPHONE_SELECT)));
        } else if ("person".equals(operationKey)) {
            MsgSendFormUtil.showPositionF7(this, "bos_user", "person_select", "person");
        } else if ("position".equals(operationKey)) {
            MsgSendFormUtil.showPositionF7(this, "bos_position", "position_select", "position");
        }
    }
    public void showBaseForm() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("entityName", "isc_database_link");
        params.put("value", getModel().getValue(MSGCONTENT));
        // Gives the content editor the placeholder names it may insert, each with a display label.
        params.put("properties", getPropertiesMap());

        FormOpener.showForm(this, ISC_BASE_NOTICE, ResManager.loadKDString("消息内容", "DblinkMessageFormPlugin_1",
                "isc-iscb-platform-formplugin"), params, MSGCONTENT_SELECT);
    }

    private Object getPropertiesMap() {
        LinkPropertyEnum[] properties = LinkPropertyEnum.values();
        // LinkedHashMap keeps the enum's declaration order, followed by the two error entries, so
        // the editor lists them in that order.
        Map<String,Object> map = new LinkedHashMap<String, Object>();
        for(LinkPropertyEnum property : properties){
            // The key is the constant's string form and the value its description.
            map.put(String.valueOf(property), property.getDesc());
        }
        map.put("error_info", ResManager.loadKDString("完整错误堆栈","DblinkMessageFormPlugin_2", "isc-iscb-platform-formplugin"));
        map.put("error_message", ResManager.loadKDString("错误消息","DblinkMessageFormPlugin_3", "isc-iscb-platform-formplugin"));

        return map;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        // These branches run after the operation only when it succeeded, like the save
        // branch below.
        if("enable".equals(operationKey) && evt.getOperationResult().isSuccess()){
            String noticeId = D.s(this.getModel().getValue("id"));
            DblinkMessageUtil.enable(noticeId);
        }else if("disable".equals(operationKey) && evt.getOperationResult().isSuccess()){
            DblinkMessageUtil.disable(D.s(this.getModel().getValue("id")));
        }else if("modify".equals(operationKey)){
            // "modify" is also the callback id of the disable confirmation; confirmCallBack sets
            // edit status itself after disabling.
            this.getView().setStatus(OperationStatus.EDIT);
        }else if ("save".equals(operationKey) && evt.getOperationResult().isSuccess()) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // In guide mode the saved id is put in the parent's page cache under "message_id" so
            // the parent view can read it.
            if (D.x(params.get("is_guide_mode"))) {
                this.getView().getParentView().getPageCache().put("message_id", D.s(this.getModel().getValue("id")));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("dblink".equals(property)) {
            // The id comes from dblink_id in the model; the change set is only used to see whether
            // the new value is empty.
            Object linkid =  this.getModel().getValue("dblink_id");
            // Only the first change-set entry is checked, and an empty link clears the title.
            if(!CommonUtil.isEmpty(e.getChangeSet()[0].getNewValue())){
                DynamicObject dblink = BusinessDataServiceHelper.loadSingle(linkid, "isc_database_link");
                this.getView().getModel().setValue("msg_title", String.format(ResManager.loadKDString("%s连接异常","DblinkMessageFormPlugin_5", "isc-iscb-platform-formplugin"), dblink.getString("name")));
            }else{
                this.getView().getModel().setValue("msg_title",null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (MSGCONTENT_SELECT.equalsIgnoreCase(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>)returnData;
            // A null or empty map, such as from a dialog closed without choosing, leaves the
            // content unchanged.
            if (map != null && !map.isEmpty()) {
                String content = map.get("content");
                this.getModel().setValue(MSGCONTENT, content);
            }
        } else if (PERSONPHONE_SELECT.equalsIgnoreCase(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>)returnData;
            if (map != null && !map.isEmpty()) {
                String content = map.get("person_phone");
                // The returned phone string goes through MsgUtil.replaceSymbol before it is
                // stored.
                this.getModel().setValue(OUTSIDEPERSON, MsgUtil.replaceSymbol(content));
            }
        } else if ("person_select".equalsIgnoreCase(actionId)) {
            MsgSendFormUtil.setF7ClosedCallBack(this, (ListSelectedRowCollection)returnData, "bos_user", "person");
        } else if ("position_select".equals(actionId)) {
            MsgSendFormUtil.setF7ClosedCallBack(this, (ListSelectedRowCollection)returnData, "bos_position", "position");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (D.x(params.get("is_guide_mode"))) {
            // Guide mode hides the baritemap1 bar item.
            this.getView().setVisible(Boolean.FALSE, new String[] {"baritemap1"});
        }
        boolean empty = StringUtil.isEmpty(D.s(this.getModel().getValue(OUTSIDEPERSON)));
        // The outside-person field is shown only when it already holds a value.
        this.getView().setVisible(!empty, new String[] {"outsideperson"});
        String msg_content = D.s(getModel().getValue(MSGCONTENT));
        // Empty content gets a default template whose #{...} placeholders match names such as
        // error_message offered by getPropertiesMap.
        if (null == msg_content) {
            getModel().setValue(MSGCONTENT, ResManager.loadKDString("连接名称：#{name} ；连接编码：#{number}；连接状态：#{state}；服务器IP：#{server_ip}，端口：#{server_port}，许可状态：#{license_info}，错误消息：#{error_message}。",
                    "DblinkMessageFormPlugin_6", "isc-iscb-platform-formplugin"));
        }
        // For an unsaved record (id not above zero), the values filled in during binding are not
        // counted as unsaved user edits.
        if(D.l(this.getModel().getValue("id")) <= 0){
            this.getModel().setDataChanged(false);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        // An id above zero means the notice has already been saved.
        long id = D.l(this.getModel().getValue("id"));

        // an enabled notice has to be disabled before it can be saved or modified
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("modify", this);
        // On save, the state is read from the form model, e.g. a saved notice with id 5 and state
        // "1" has its save cancelled and the disable prompt shown.
        if (args.getSource() instanceof Save && (id > 0 && "1".equals(this.getModel().getValue("state")))) {
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("连接通知禁用后才能保存，是否禁用？", "DblinkMessageFormPlugin_4",
                    "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo,confirmCallBacks);
        }else if("modify".equals(operationKey)){
            // On modify, the stored record is queried instead, so the check uses the saved state
            // rather than the form.
            QFilter[] qfs = QFilterUtil.builder().put("id", "=", this.getModel().getValue("id")).put("state", "=", "1").build();
            if(QueryServiceHelper.exists("isc_link_notification", qfs)){
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("连接通知禁用后才能保存，是否禁用？", "DblinkMessageFormPlugin_4",
                        "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo,confirmCallBacks);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer acts; No leaves the cancelled operation cancelled.
        if(MessageBoxResult.Yes == evt.getResult() && "modify".equals(evt.getCallBackId())){
            String id = D.s(this.getModel().getValue("id"));
            // The notice is disabled through the util first, and then the "disable" operation
            // runs, whose success branch in afterDoOperation calls disable again.
            DblinkMessageUtil.disable(id);
            this.getView().invokeOperation("disable");
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }
}
