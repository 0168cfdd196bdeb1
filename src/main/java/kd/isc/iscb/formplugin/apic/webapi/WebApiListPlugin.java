/*
 * Drives the WebAPI list page. It checks, and may redirect, the new_webapi operation, and after
 * list operations it opens the import, test, log and categorisation forms. It also narrows the
 * list through resource isolation and reacts when the categorisation and AI generation forms
 * close. beforeDoOperation can cancel new_webapi, either refusing it or opening the editor itself.
 * Forms opened with an action id, modify_category and import_by_ai, come back through
 * closedCallBack under that same id.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.apic.ApiCommonUtil;
import kd.isc.iscb.formplugin.dc.tree.ApiTreeUtil;
import kd.isc.iscb.formplugin.tpl.AbstractIscListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.util.dt.D;

public class WebApiListPlugin extends AbstractIscListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        AbstractOperate oper = (AbstractOperate) args.getSource();

        String key = oper.getOperateKey();

        if ("new_webapi".equals(key)) {
            // The group id cached for the page is converted with D.l, and when the result is 0 the
            // data-source check below is skipped entirely.
            long groupid = D.l(this.getView().getPageCache().get("groupid"));
            if (groupid != 0) {
                List<Long> webApiLinkIds = WebApiFormPlugin.getWebApiLinks();
                Set<Long> webApiDataSourceIds = WebApiFormPlugin.getWebApiDataSources(webApiLinkIds);
                // A non-zero group must be one of the data sources linked to a WebApi connection;
                // otherwise the user gets a tip and the operation is cancelled before anything
                // opens.
                if (!webApiDataSourceIds.contains(groupid)) {
                    String tips = ResManager.loadKDString("只允许选择连接类型为WebApi类的数据源，再新增。", "WebApiListPlugin_4", "isc-iscb-platform-formplugin");
                    this.getView().showTipNotification(tips);
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String source_app = D.s(customParams.get("source_app"));
            // With source_app set, the editor opens here in a tab and the current tree node is
            // added to the page's own custom params as schema_category_id. The operation is then
            // cancelled, leaving the createApiForm branch in afterDoOperation for pages without
            // source_app.
            if (source_app != null){
                // 展示新界面
                customParams.put("schema_category_id", ApiTreeUtil.getNodeId(this));
                FormOpener.showTabBill(this, "isc_apic_webapi", null, customParams, null);
                args.setCancel(Boolean.TRUE);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // source_app from the list's own show parameters is forwarded to both import forms,
        // together with the selected tree node.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String source_app = D.s(customParams.get("source_app"));
        // Only this key is compared ignoring case; the other keys must match exactly.
        if ("import_by_curl".equalsIgnoreCase(operateKey)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("format_type", "CURL");
            params.put("api_entity", "isc_apic_webapi");
            params.put("schema_category_id", ApiTreeUtil.getNodeId(this));
            params.put("source_app", source_app);
            FormOpener.showForm(this, "isc_import_api",
                    ResManager.loadKDString("根据curl导入WebAPI", "WebApiListPlugin_0", "isc-iscb-platform-formplugin"),
                    params,
                    null
            );
        } else if ("import_by_swagger".equalsIgnoreCase(operateKey)) {
            Map<String, Object> params = new HashMap<>();
            params.put("schema_category_id", ApiTreeUtil.getNodeId(this));
            params.put("source_app", source_app);
            FormOpener.showForm(this, "isc_import_swagger", null, params, null);
        }else if ("show_log".equals(operateKey)) {
            ApiCommonUtil.openLog(this, evt);
        }else if ("test".equals(operateKey)) {
            showTestPage(evt);
        }else if ("view_webapi_imp".equals(operateKey)) {
            // The like pattern with a leading % matches import records whose res_type ends with
            // "(isc_apic_webapi)".
            QFilter filter = new QFilter("res_type", "like", "%(isc_apic_webapi)");
            FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter), ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin"));
        } else if ("new_webapi".equals(operateKey)) {
            ApiTreeUtil.createApiForm(this, "isc_apic_webapi");
        } else if ("modify_category".equals(operateKey)) {
            FormOpener.showListForSelected(
                    this,
                    "isc_schema_category",
                    ResManager.loadKDString("批量分类", "WebApiListPlugin_5", "isc-iscb-platform-formplugin"),
                    new Object[0],
                    Collections.emptyMap(),
                    "modify_category"
            );
        }else if ("import_by_ai".equals(operateKey)) {
            // The action id makes closedCallBack receive the count of generated APIs when this
            // form closes.
            FormOpener.showForm(this, "isc_create_webapi_by_ai", null, null, "import_by_ai");
        }
    }

    private void showTestPage(AfterDoOperationEventArgs evt) {
        List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
        // The check uses the operation's success ids and not the selection, so exactly one row
        // must have passed the test operation; zero or several rows only produce a tip.
        if (successPkIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "WebApiListPlugin_1", "isc-iscb-platform-formplugin"));
            return;
        }
        // Only the enable field is loaded, because it is all the check below reads.
        DynamicObject api = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), "isc_apic_webapi", "enable");
        if (!api.getBoolean("enable")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用API后再执行测试。", "WebApiListPlugin_2", "isc-iscb-platform-formplugin"));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("webapi", successPkIds.get(0));
        FormOpener.showForm(this, "isc_webapi_test", ResManager.loadKDString("API测试", "WebApiListPlugin_3", "isc-iscb-platform-formplugin"), param, null);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled, so the clicked row opens in a tab view of the
        // list's own entity instead.
        args.setCancel(true);
        String entityName = ((BillList) args.getHyperLinkClickEvent().getSource()).getEntityId();
        Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        FormOpener.showTabView(this, entityName, selectedId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Resource isolation narrows the list by the custom params the page was opened with.
        ResourceIsolateUtil.setListFilter(e, customParams);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if ("modify_category".equals(action)) {
            ApiTreeUtil.modifyCategory(evt, this.getView(), ((ListView) this.getView()).getBillFormId());
        } else if ("import_by_ai".equals(action)) {
            // The return data is converted to an int count. A result of 0 or less shows nothing
            // and skips the refresh, while a result of 3 shows the success message with 3 filled
            // in, displayed for 6000, and reloads the list.
            int num = D.i(evt.getReturnData());
            if (num > 0) {
                String tips = ResManager.loadKDString("已为您生成%s个WebAPI。", "WebApiListPlugin_6", "isc-iscb-platform-formplugin", num);
                this.getView().showSuccessNotification(tips, 6000);
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
