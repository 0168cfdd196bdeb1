/*
 * Edits application-wide integration parameters on a form. On load, stored parameters are copied
 * into same-named fields, a log storage choice is derived from two stored flags, and checkbox
 * fields are set from the stored values. During editing, changes to those checkboxes and to the
 * log storage choice are written back into the underlying fields, and ES storage is refused unless
 * the MC side has ES enabled. After a successful save, a fixed set of fields is read back and sent
 * to the parameter service in one call, so the checkboxes and log_storage_location only matter
 * through the plain fields they update.
 */
package kd.isc.iscb.formplugin.app;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;

public class AppParameterFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        try {
            Map<String, Object> params = AppParameterServiceHelper.getAllParameters();
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // 已存在属性中的参数进行赋值
                if (properties.containsKey(key)) {
                    this.getModel().setValue(key, entry.getValue());
                }
            }

            // Runs after the copy loop so that log_storage_location, which is never stored itself,
            // reflects the stored enable_isc_es and enable_isc_log_db flags.
            setLogStorageLocationWithParams(params);
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        // Fires only for the save operation, and only when its result exists and reports success;
        // a failed save writes nothing to the parameter service.
        if ("save".equals(evt.getOperateKey()) && this.isSuccess(evt)) {
            String category = D.s(this.getModel().getValue("schema_category"));
            String push_type = D.s(this.getModel().getValue("event_push_type"));
            String enable_control = D.s(this.getModel().getValue("enable_control"));
            String enable_trace = D.s(this.getModel().getValue("enable_trace"));
            String enable_isc_es = D.s(this.getModel().getValue("enable_isc_es"));
            // max_db_exist_days is the only value sent as an int; every other entry is sent as a
            // string.
            int max_db_exist_days = D.i(this.getModel().getValue("max_db_exist_days"));
            String enable_http_trace = D.s(this.getModel().getValue("enable_http_trace"));
            String sync_aievent_model = D.s(this.getModel().getValue("sync_aievent_model"));
            String save_flex_with_obj = D.s(this.getModel().getValue("save_flex_with_obj"));
            String disable_str_equals_others = D.s(getModel().getValue("disable_str_equals_others"));
            String enable_self_table_acl = D.s(this.getModel().getValue("enable_self_table_acl"));
            String log_storage_location = D.s(this.getModel().getValue("log_storage_location"));
            // The three-way log_storage_location choice is saved as two flags: enable_isc_es is
            // already kept in step by setLogStorageLocation, and enable_isc_log_db is "true" only
            // for "log_db".
            String enable_isc_log_db = "false";
            if ("log_db".equals(log_storage_location)) {
                enable_isc_log_db = "true";
            }

            // Only these twelve keys are sent; parameters loaded in beforeBindData under any other
            // key are not part of this map.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("schema_category", category);
            params.put("event_push_type", push_type);
            params.put("enable_control", enable_control);
            params.put("enable_trace", enable_trace);
            params.put("enable_isc_es", enable_isc_es);
            params.put("enable_isc_log_db", enable_isc_log_db);
            params.put("max_db_exist_days", max_db_exist_days);
            params.put("enable_http_trace", enable_http_trace);
            params.put("sync_aievent_model", sync_aievent_model);
            params.put("save_flex_with_obj", save_flex_with_obj);
            params.put("disable_str_equals_others", disable_str_equals_others);
            params.put("enable_self_table_acl", enable_self_table_acl);

            try {
                AppParameterServiceHelper.putAppParameters(params);
                // The success notice appears only if putAppParameters returned without throwing;
                // otherwise the error is shown instead.
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AppParameterFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            } catch (Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // The first change entry's new value, as a string, drives the write-back; checkbox
        // handlers compare it with "true".
        String value = D.s(e.getChangeSet()[0].getNewValue());

        this.setValueByNew(name, value);

        // 只有mc开启es时，才能启动转储到es
        if (changeSet.length == 1 && "log_storage_location".equals(name) && "es".equals(changeSet[0].getNewValue())) {
            if (!EsLogUtil.isMCEsEnabled()) {
                this.getView().showErrorNotification(ResManager.loadKDString("只有MC启用了ES存储，才允许启用”转储日志到ES“。", "AppParameterFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                // Undoes what setValueByNew just did: enable_isc_es goes back to false and the
                // location returns to its previous value.
                this.getModel().setValue("enable_isc_es", Boolean.FALSE);
                this.getModel().setValue("log_storage_location", changeSet[0].getOldValue());
            }
        }
    }

    /**
     * Dispatches on the changed field name; any other field name leaves the model untouched.
     */
    private void setValueByNew(String name, String value) {
        if ("ckb_enable_trace".equals(name)) {
            this.setEnableTrace(value);
        } else if ("ckb_enable_control".equals(name)) {
            this.setEnableControl(value);
        } else if ("ckb_enable_http_trace".equals(name)) {
            this.setEnableHttpTrace(value);

            // 日志存储地址
        } else if ("log_storage_location".equals(name)) {
            this.setLogStorageLocation(value);
        }
    }

    /**
     * Only "es" turns enable_isc_es on; "log_db" and "none" both leave it false, with "log_db"
     * saved separately as enable_isc_log_db.
     */
    private void setLogStorageLocation(String value) {
        // 默认不开启
        this.getModel().setValue("enable_isc_es", Boolean.FALSE);

        if ("es".equals(value)) {
            this.getModel().setValue("enable_isc_es", Boolean.TRUE);
        }
    }

    private void setLogStorageLocationWithParams(Map<String, Object> params) {
        // ES takes precedence when both stored flags are set; e.g. enable_isc_es true and
        // enable_isc_log_db true gives "es", and neither set gives "none".
        if (D.x(params.get("enable_isc_es"))) {
            this.getModel().setValue("log_storage_location", "es");
        } else if (D.x(params.get("enable_isc_log_db"))) {
            this.getModel().setValue("log_storage_location", "log_db");
        } else {
            this.getModel().setValue("log_storage_location", "none");
        }
    }

    private void setEnableHttpTrace(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("enable_http_trace", Boolean.TRUE);
        } else {
            this.getModel().setValue("enable_http_trace", Boolean.FALSE);
        }
    }

    /**
     * Unlike the other switches, enable_control holds the strings "yes" and "no" rather than a
     * Boolean, and afterBindData reads it back by comparing with "yes".
     */
    private void setEnableControl(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("enable_control", "yes");
        } else {
            this.getModel().setValue("enable_control", "no");
        }
    }

    private void setEnableTrace(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("enable_trace", Boolean.TRUE);
        } else {
            this.getModel().setValue("enable_trace", Boolean.FALSE);
        }
    }

    private boolean isSuccess(AfterDoOperationEventArgs evt) {
        // A missing operation result counts as failure.
        return evt.getOperationResult() != null ? evt.getOperationResult().isSuccess() : false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs after the stored values are bound, so each checkbox mirrors its field; updateView
        // refreshes each control so the new checkbox value is displayed.
        String enable_trace = D.s(this.getModel().getValue("enable_trace"));
        this.getModel().setValue("ckb_enable_trace", "true".equals(enable_trace) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_trace");

        String enable_control = D.s(this.getModel().getValue("enable_control"));
        this.getModel().setValue("ckb_enable_control", "yes".equals(enable_control) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_control");

        String enable_http_trace = D.s(this.getModel().getValue("enable_http_trace"));
        this.getModel().setValue("ckb_enable_http_trace", "true".equals(enable_http_trace) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_http_trace");

        String enable_isc_es = D.s(this.getModel().getValue("enable_isc_es"));
        this.getModel().setValue("ckb_enable_isc_es", "true".equals(enable_isc_es) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_isc_es");
    }

}
