/*
 * Form plugin that, before binding data, fills the form's head fields with event log data read
 * through a K3Cloud Web API connection. It uses the "database_link_id" and "id" custom parameters.
 * The connection is opened while a resource license flag is pushed, and the flag is popped in
 * finally. Only K3Cloud connections are accepted.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3CloudWebApiFactory;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3EventUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class K3CloudEventLogFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> params=this.getView().getFormShowParameter().getCustomParams();
        // Without a link id nothing is loaded and the fields stay empty.
        if(params != null && params.get("database_link_id") != null ){

            showData(D.l(params.get("database_link_id")),D.s(params.get("id")));
        }
    }

    private void showData(long linkID,String id) {
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn=ConnectionManager.getConnection(D.l(linkID))){
            if(!(cn.getFactory() instanceof K3CloudWebApiFactory)){
                // Not caught here, so the exception leaves beforeBindData after the license flag
                // is popped.
                throw new UnsupportedOperationException();
            }else {
                List<List<Object>> list=K3EventUtils.queryLogData(cn,id);
                showData(list);
            }
        }finally {
            ConnectionManager.popResLicense();
        }
    }

    private void showData(List<List<Object>> list) {
        IDataModel model=this.getModel();
        // Every row writes the same head fields, so when several rows come back only the last one
        // remains visible.
        for (List<Object> strings : list) {
            model.setValue("entity",strings.get(0));
            model.setValue("boid",strings.get(1));
            model.setValue("event",strings.get(2));
            model.setValue("state",strings.get(3));
            model.setValue("created_time",D.t(strings.get(4)));
            model.setValue("modified_time",D.t(strings.get(5)));
            model.setValue("trigger_type",strings.get(6));
            String trigger_name=EventUtils.getTriggerName(strings.get(7),D.s(strings.get(6)));
            model.setValue("trigger_id",trigger_name);
            String error=D.s(strings.get(8));
            // The full text goes to the tag field and the visible field gets at most 255
            // characters; data is split the same way below.
            model.setValue("error_tag",error);
            model.setValue("error", StringUtil.trim(error,255));
            String data_tag=D.s(strings.get(9));
            model.setValue("data_tag",data_tag);
            model.setValue("data",StringUtil.trim(data_tag,255));
        }

    }
}
