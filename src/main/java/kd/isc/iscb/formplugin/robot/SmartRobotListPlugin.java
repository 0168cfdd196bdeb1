/*
 * Handles list actions for smart robot records and keeps each robot's matching gai_prompt record,
 * which has the same primary key, in step. After a successful "enable", each robot's prompt is
 * created or refreshed. After "disable", the prompt is disabled and then deleted. "set_server"
 * opens either a chat config form or an AI instance picker, and closedCallBack writes the chosen
 * instance's service number into the selected robot. "update_cloud" fetches the cloud robot list
 * and opens the import dialog. beforeDoOperation refuses disable and delete for one reserved robot
 * number.
 */
package kd.isc.iscb.formplugin.robot;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

public class SmartRobotListPlugin extends AbstractListPlugin {
    /**
     * Entity name of the prompt records; each shares its primary key with the robot it is built
     * from.
     */
    private static final String GAI_PROMPT = "gai_prompt";
    private static final Log LOG = LogFactory.getLog(SmartRobotListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String op = args.getOperateKey();
        // Throwable is caught so any failure in these follow-up steps appears as an error dialog
        // instead of propagating out of the event.
        try {
            if ("enable".equals(op)) {
                // Only the keys whose enable operation succeeded get a prompt record.
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    for (Object pkId : successPkIds) {
                        enableGaiPrompt(D.l(pkId));
                    }
                }
            } else if ("set_server".equals(op)) {
                showServer();
            } else if ("update_cloud".equals(op)){
                // The full cloud list is fetched with no parameters and passed as "data"; the
                // action id "update_cloud" is what closedCallBack matches when the dialog closes.
                List<Map<String, Object>> data = PublicResourceUtil.queryListByGet("kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/KD_ISC_GET_CLOUD", Collections.emptyMap());
                Map<String,Object> params = new HashMap<>();
                params.put("data",data);
                FormOpener.showForm(this, "isc_smart_cloudrobot_list", "", params, "update_cloud");
            } else if("disable".equals(op)){
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // The prompt records are disabled before they are deleted, using the same ids as
                // the robots that were disabled.
                OperationServiceHelper.executeOperate("disable",GAI_PROMPT,successPkIds.toArray(),OperateOption.create());
                OperationServiceHelper.executeOperate("delete",GAI_PROMPT,successPkIds.toArray(),OperateOption.create());
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations raised as AbstractOperate are checked; other sources pass straight
        // through.
        if (args.getSource() instanceof AbstractOperate) {
            String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
            if ("set_server".equals(operateKey)) {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Exactly one row must be selected, because showServer and closedCallBack both
                // read the selection expecting a single robot.
                if(selectedRows == null || selectedRows.size() != 1){
                    getView().showTipNotification(ResManager.loadKDString("只能选择1行记录。", "SmartRobotListPlugin_12", "isc-iscb-platform-formplugin"));
                    args.setCancel(true);
                }
            }else if("disable".equals(operateKey)){
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // If any selected row carries the reserved number, the whole operation is
                // cancelled, and the loop stops at the first match.
                for (ListSelectedRow row : selectedRows) {
                    String robotNumber = row.getNumber();
                    if("ISCB_CloudAIAssistantEX".equals(robotNumber)){
                        getView().showTipNotification(ResManager.loadKDString("暂不支持禁用集成云AI助手。", "SmartRobotListPlugin_2", "isc-iscb-platform-formplugin"));
                        args.setCancel(true);
                        break;
                    }
                }
            }else if("delete".equals(operateKey)){
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                for (ListSelectedRow row : selectedRows) {
                    String robotNumber = row.getNumber();
                    if("ISCB_CloudAIAssistantEX".equals(robotNumber)){
                        getView().showTipNotification(ResManager.loadKDString("暂不支持删除集成云AI助手。", "SmartRobotListPlugin_3", "isc-iscb-platform-formplugin"));
                        args.setCancel(true);
                        break;
                    }
                }
            }
        }
    }
    /**
     * The reserved robot opens the chat config form. Any other robot opens an instance picker
     * limited to instances with enable "1" and status "C", under action id "aicc_instance".
     */
    public void showServer(){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        String robotNumber = selectedRows.get(0).getNumber();
        if("ISCB_CloudAIAssistantEX".equals(robotNumber)){
            FormOpener.showForm(this, "isc_ai_chat_config", "", null, "ai_chat_config");
        }else{
            ArrayList<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("status", "=", "C"));
            FormOpener.showF7(this, "aicc_instance", filters.toArray(new QFilter[0]), "aicc_instance", false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returns = evt.getReturnData();
        // Only the first picked instance is used. Its "service.number" is written to
        // language_model on every selected robot, which set_server has already limited to one, and
        // then saved through a batch save.
        if("aicc_instance".equals(evt.getActionId()) && returns instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection c = (ListSelectedRowCollection)returns;
            Object selectID = c.get(0).getPrimaryKeyValue();
            DynamicObject aicc = BusinessDataServiceHelper.loadSingle(selectID, "aicc_instance", "service.number");
            ListSelectedRowCollection selectedSchemaRows = getSelectedRows();
            Object[] primaryKeyValues = selectedSchemaRows.getPrimaryKeyValues();
            DynamicObject[] objects = BusinessDataServiceHelper.load("isc_smart_robot", "language_model", new QFilter[]{new QFilter("id","in",primaryKeyValues)});
            for(DynamicObject object:objects){
                object.set("language_model",aicc.get("service.number"));
            }
            OperationResult result =ConnectorUtil.doBatchAction(objects, "save");
            LOG.warn(ResManager.loadKDString("设置服务器实例结果", "SmartRobotListPlugin_11", "isc-iscb-platform-formplugin"),result);
            getView().showSuccessNotification(ResManager.loadKDString("服务实例设置成功。", "SmartRobotListPlugin_0", "isc-iscb-platform-formplugin"));
            getView().invokeOperation("refresh");
        }else if("update_cloud".equals(evt.getActionId()) && returns instanceof String){
            getView().showSuccessNotification(ResManager.loadKDString("云更新成功。", "SmartRobotListPlugin_1", "isc-iscb-platform-formplugin"));
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Builds the prompt record for a robot: it fetches the existing record or makes a new one with
     * the same id, copies the robot's text and model fields, sets fixed organisation and control
     * values, and saves it. It is called after enable and after a cloud update of an enabled
     * robot, so edits reach the prompt only through those paths.
     */
    public static void enableGaiPrompt(long id){
        DynamicObject iscSmartRobot = BusinessDataServiceHelper.loadSingle(id, "isc_smart_robot");
        DynamicObject gai = createOneGaiPrompt(id);
        gai.set("number", iscSmartRobot.get("number"));
        gai.set("name", iscSmartRobot.get("name"));
        gai.set("ispreset", "0");
        gai.set("desc", iscSmartRobot.get("desc"));
        gai.set("org_id", 100000L);
        gai.set("createorg_id", 100000L);
        gai.set("useorg_id", 100000L);
        gai.set("srccreateorg_id",100000L);
        gai.set("enable", "1");
        gai.set("status", "C");
        gai.set("ctrlstrategy", 5);
        gai.set("blgids", "41");
        // The language model is whatever set_server last stored on the robot; it is copied
        // unchanged.
        String language_model = iscSmartRobot.getString("language_model");
        gai.set("language_model", language_model);
        gai.set("model_style", iscSmartRobot.get("model_style"));
        gai.set("prompt", iscSmartRobot.get("prompt"));
        gai.set("prompt_tag", iscSmartRobot.get("prompt_tag"));
        gai.set("remembercount", iscSmartRobot.get("remembercount"));
        DynamicObjectCollection collection = gai.getDynamicObjectCollection("var_configs");
        // The variable rows are cleared and copied again, so variables removed from the robot also
        // disappear from the prompt.
        collection.clear();
        for(DynamicObject object: iscSmartRobot.getDynamicObjectCollection("var_configs")){
            DynamicObject row = collection.addNew();
            row.set("var",object.get("var"));
            row.set("var_name",object.get("var_name"));
            row.set("var_type",object.get("var_type"));
        }
        DynamicObjectCollection output = gai.getDynamicObjectCollection("out_var_configs");
        // The output configuration is reset to exactly one row, a String output named
        // prompt_output, whatever it held before.
        output.clear();
        DynamicObject out = output.addNew();
        out.set("out_var","prompt_output");
        out.set("out_var_name","GPT_outputs");
        out.set("out_var_type","String");
        out.set("out_json_analysis","0");
        SaveServiceHelper.save(new DynamicObject[]{gai});
    }
    /**
     * The existence check loads only "id". A new record gets the robot id as its id, masterid and
     * sourcedata, with the current user as creator. An existing record is reloaded in full so
     * every field can be overwritten.
     */
    private static DynamicObject createOneGaiPrompt(long id) {
        QFilter q = new QFilter("id", "=", id);
        DynamicObject object = BusinessDataServiceHelper.loadSingle(GAI_PROMPT, "id",new QFilter[]{q});
        if(object == null){
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(GAI_PROMPT);
            obj.set("creator", RequestContext.get().getCurrUserId());
            obj.set("createtime", new Timestamp(System.currentTimeMillis()));
            obj.set("id", id);
            obj.set("masterid", id);
            obj.set("sourcedata", id);
            return obj;
        }else{
            return BusinessDataServiceHelper.loadSingle(id, "gai_prompt");
        }
    }
}
