/*
 * Form for importing an integration object from an OpenAPI definition. Clicking the OpenAPI field
 * opens a filtered API list, and a single row picked there fills the full name, API url, number
 * and name. The group picker only offers groups on a "self" database link. After a successful
 * import operation, the schema is synced only if no schema with the same full name, group and type
 * exists. In that case import_res is set in the form's custom params, which beforeClosed passes
 * back to the parent whenever the form closes.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.dt.D;

public class ImportMetaByOpenApiFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String OPEN_API = "open_api";
    private static final String GROUP = "group";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册OpenAPI点击及分组F7选择监听
        this.addClickListeners(OPEN_API);
        BasedataEdit baseentity = this.getView().getControl(GROUP);
        baseentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (OPEN_API.equals(key)) {
            // Lists only version 2 APIs with service type "0" and operation "save"; the selection
            // comes back in closedCallBack under the action id "get_api".
            FormOpener.showF7(this, "openapi_apilist",
                    new QFilter[]{new QFilter("version", "=", "2").and(
                            new QFilter("apiservicetype", "=", "0")).and(new QFilter("operation", "=", "save"))},
                    "get_api", false, false, true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (GROUP.equals(fieldKey)) {
            // Limits the group choice to groups whose database link type is "self".
            QFilter qFilter = new QFilter("dblink.database_type", "=", "self");
            evt.setCustomQFilters(Collections.singletonList(qFilter));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();

        // OpenAPI列表界面
        if ("get_api".equals(action)) {
            // 选择OpenAPI
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // Acts only when exactly one row comes back; a cancel or any other count leaves the
            // fields unchanged.
            if (returnData != null && returnData.size() == 1) {
                Object pkId = returnData.get(0).getPrimaryKeyValue();
                // A light query confirms that the row exists before the full object is loaded for
                // its url format and flags.
                DynamicObject item = QueryServiceHelper.queryOne("openapi_apilist", "id,apiservicetype",
                        new QFilter[]{new QFilter("id", "=", pkId)});
                if (item != null) {
                    DynamicObject api = BusinessDataServiceHelper.loadSingle(pkId, "openapi_apilist");

                    String urlformat = D.s(api.get("urlformat"));
                    boolean isoutparawithoutstatus = D.x(api.get("isoutparawithoutstatus"));
                    // The flag selects the full-name prefix. For urlformat "v2/a/b", the full name
                    // is "openv2_invokeop_onlydata:/v2/a/b" when the flag is set and
                    // "openv2_invokeop:/v2/a/b" otherwise.
                    if(isoutparawithoutstatus){
                        getModel().setValue("full_name","openv2_invokeop_onlydata:/" + urlformat);
                    }
                    else{
                        getModel().setValue("full_name","openv2_invokeop:/" + urlformat);
                    }
                    getModel().setValue("open_api",urlformat);
                    getModel().setValue("number","OpenAPI_" + D.s(api.get("number")));
                    getModel().setValue("name","OpenAPI_" +D.s(api.get("name")));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs only when the import operation itself reported success.
        if ("import".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            String type = D.s(dataEntity.get("type"));
            String full_name = D.s(dataEntity.get("full_name"));
            DynamicObject group = dataEntity.getDynamicObject("group");
            Object groupPk = group.getPkValue();
            String groupNum = D.s(group.get("number"));
            QFilter qFilter = new QFilter("full_name", "=", full_name).and("group.id", "=", groupPk)
                    .and("type", "=", type);
            // Existence is checked by full name, group id and type together, so the same API can
            // still be imported into a different group.
            DynamicObject api = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", new QFilter[]{qFilter});
            if (api == null) {
                try {
                    // The sync is given the group's number, not its id.
                    DataCopyOpenApi.syncMetaData(groupNum, type, full_name);
                    Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                    // The flag goes into the custom params map, which beforeClosed reads again and
                    // passes to the parent as the dialog closes.
                    params.put("import_res", true);
                    getView().close();
                } catch (Exception e) {
                    // A sync failure leaves the dialog open and shows the message together with
                    // the stack trace.
                    FormOpener.showErrorMessage(this.getView(),
                            ResManager.loadKDString("OpenAPI导入失败。",
                                    "ImportMetaByOpenApiFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
                            ShowStackTraceUtil.getErrorMsg(e));
                }
            }
            else{
                // An existing schema is not imported again; the tip directs the user to the sync
                // function instead.
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前OpenAPI在环境中已存在，无需导入，请直接使用【同步集成对象】功能。",
                        "ImportMetaByOpenApiFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, including a cancel. import_res is set only in afterDoOperation
        // after a successful sync.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.getView().returnDataToParent(params);
    }
}
