/*
 * Static helpers for database link forms. testConnection picks the entity to test, and test calls
 * ConnectionManager.test, marks the state "S" or "F", saves it and, in guide mode, reports the
 * result to the parent page. callbackTest runs the connector factory's callback test on the
 * selected link while a resource license flag is pushed. getLogoUrl returns the domain URL with a
 * localhost host replaced by the local address.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

public class DatabaseLinkUtil {

    public static void testConnection(Map<String, Object> params, IFormView formView, DynamicObject dataEntity) {
        // A passed entity is tested only when D.l of its key is nonzero; otherwise nothing is
        // tested, saved or shown.
        if (dataEntity != null) {
            if (D.l(dataEntity.getPkValue()) != 0) {
                test(params, formView, dataEntity);
            }
        } else {
            Object id = params.get("id");
            dataEntity = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
            test(params, formView, dataEntity);
        }
    }

    private static void test(Map<String, Object> params, IFormView formView, DynamicObject dataEntity) {
        boolean state = false;
        try {
            ConnectionManager.test(D.l(dataEntity.getPkValue()));
            dataEntity.set("state", "S");
            state = true;
            formView.showSuccessNotification(ResManager.loadKDString("测试成功。", "DatabaseLinkUtil_0", "isc-iscb-platform-formplugin", new Object[0]));
        } catch (Throwable e) {
            dataEntity.set("state", "F");
            FormOpener.showErrorMessage(formView, e);
        }
        // 无论测试是否通过都保存，以便记录失败状态
        SaveServiceHelper.update(dataEntity);
        if (D.x(params.get("is_guide_mode"))) {
            // The parent page cache gets "teststate", which is true only when
            // ConnectionManager.test returned without throwing.
            formView.getParentView().getPageCache().put("teststate", D.s(state));
        }
    }

    public static void callbackTest(AbstractFormPlugin form, AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(form, args);
        if (id == null) {
            return;
        }
        // Push and pop are paired through finally, so the flag is popped even when getConnection
        // or callbackTest throws; the connection closes before the pop.
        ConnectionManager.pushResLicense(true);
        try {
            try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
                cn.getFactory().callbackTest(cn);
                form.getView().showSuccessNotification(ResManager.loadKDString("测试成功。", "DatabaseLinkUtil_0", "isc-iscb-platform-formplugin", new Object[0]));
            }
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    public static String getLogoUrl() {
        String url = UrlService.getDomainContextUrl();
        if (url.startsWith("http://localhost:")) {
            try {
                String ip = NetUtil.getLocalAddress();
                url = url.replace("http://localhost:", "http://" + ip + ":");
            } catch (Exception e) {
            }
        }
        return url;
    }
}
