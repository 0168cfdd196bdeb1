/*
 * Drives a dialog that lists cloud robot entries handed in by the parent and imports the chosen
 * ones into local isc_smart_robot records. beforeBindData fills the grid from the "data" custom
 * parameter. On "ok", each selected row's id is used to fetch the full cloud record, which is then
 * inserted or updated locally, matched by number. Updated robots that are already enabled get
 * their prompt record rebuilt. The dialog then returns "ok" to the parent and closes.
 */
package kd.isc.iscb.formplugin.robot;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

public class SmartRobotCloudListPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Each map in "data" becomes one grid row; the entry collection is cleared first so
        // reopening never duplicates rows.
        List<Map<String, Object>> data = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("data");
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entryentity.clear();
        for(Map<String, Object> datum :data) {
            DynamicObject object = entryentity.addNew();
            object.set("id",datum.get("id"));
            object.set("name",datum.get("name"));
            object.set("cosmicversion",datum.get("cosmicversion"));
            object.set("suggest_model",datum.get("suggest_model"));
            object.set("version",datum.get("version"));
            object.set("scene",datum.get("scene"));
            object.set("label",datum.get("label"));
            object.set("modifytime",D.t(datum.get("modifytime")));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("ok".equals(operateKey)) {
            // Indices of the selected grid rows; each one is mapped back to its entry row to read
            // the cloud id.
            int[] rowNum = ((EntryGrid)this.getView().getControl("entryentity")).getSelectRows();
            if(rowNum.length>0){
                for(int i:rowNum){
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", i);
                    Map<String,Object> data = new HashMap<>();
                    data.put("id",rowEntity.getLong("id"));
                    // Only the first element of the by-id query result is used as the record to
                    // import.
                    Map<String, Object> result = PublicResourceUtil.queryListByGet("kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/KD_ISC_GET_CLOUD_BYID", data).get(0);
                    updateSmartRobot(result);
                }
                // The parent's closedCallBack treats a String return under action "update_cloud"
                // as success, so this value must stay a String.
                getView().returnDataToParent("ok");
                getView().close();
            }else{
                // With nothing selected the dialog stays open and only shows a tip.
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SmartRobotCloudListPlugin_0", "isc-iscb-platform-formplugin"));
            }
        }
    }

    /**
     * The first load fetches only the "id" field to test whether a robot with this number exists.
     * A new robot gets creator 1, the current time, enable "0" and a generated id, so it starts
     * disabled and no prompt record is made. An existing robot is loaded in full by id before
     * updating, and if it is enabled its prompt record is rebuilt from the saved data.
     */
    private void updateSmartRobot(Map<String, Object> result) {
        QFilter q = new QFilter("number", "=", result.get("number"));
        DynamicObject robot = BusinessDataServiceHelper.loadSingle("isc_smart_robot", "id",new QFilter[]{q});
        if(robot == null){
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_smart_robot");
            obj.set("creator", 1);
            obj.set("createtime", new Timestamp(System.currentTimeMillis()));
            obj.set("enable","0");
            obj.set("id", IDService.get().genLongId());
            updateRobot(result, obj);
        }else{
            long id = robot.getLong("id");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_smart_robot");
            updateRobot(result, obj);
            if (D.x(obj.getBoolean("enable"))) {
                SmartRobotListPlugin.enableGaiPrompt(id);
            }
        }
    }
    /**
     * Copies the cloud fields onto the robot and saves it; a missing model_style defaults to
     * "BALANCE". Variable rows are replaced only when "var_configs" is present, so an absent key
     * keeps the existing rows. The source key "vartype" feeds the local "var_type" field.
     */
    private void updateRobot(Map<String, Object> result, DynamicObject obj) {
        obj.set("number", result.get("number"));
        obj.set("name", result.get("name"));
        obj.set("scene", result.get("scene"));
        obj.set("version", result.get("version"));
        obj.set("label", result.get("label"));
        obj.set("suggest_model", result.get("suggest_model"));
        obj.set("cosmicversion", result.get("cosmicversion"));
        obj.set("model_style", result.get("model_style")==null?"BALANCE": result.get("model_style"));
        obj.set("type",result.get("type"));
        obj.set("remembercount",result.get("remembercount"));
        obj.set("desc",result.get("desc"));
        obj.set("prompt", result.get("prompt"));
        obj.set("prompt_tag", result.get("prompt_tag"));
        if(result.get("var_configs")!=null){
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("var_configs");
            collection.clear();
            for(Map<String, Object> map : (List<Map<String, Object>>)result.get("var_configs")){
                DynamicObject row = collection.addNew();
                row.set("var",map.get("var"));
                row.set("var_name",map.get("var_name"));
                row.set("var_type",map.get("vartype"));
            }
        }
        ConnectorUtil.save(obj);
    }
}
