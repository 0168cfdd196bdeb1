/*
 * Helpers for API forms. They validate an API number against letters, digits, underscore and
 * hyphen, warn when an API's data source has no system connection, trim a trailing slash from URLs
 * and check that an entity row is enabled. The char overload of isValid backs the string overload.
 * authorize and showAuthList both target isc_apic_permission: the first opens the form with the
 * API's type name and key, the second opens a list filtered by the current record's id and type.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class OpenApiServiceUtil {
    /**
     * Matches any single character outside the set that isValid(char) accepts.
     */
    public static final String API_NUMBER_PATTERN = "[^0-9a-zA-Z_-]";
    public static final String AUTHORIZE = "authorize";

    public static boolean isValid(String number) {
        if (number == null) {
            return false;
        }
        // Each character is checked first, and the length test at the end rejects an empty string:
        // "" gives false, "a-1" gives true and "a.b" fails at the dot.
        int length = number.length();
        for (int i = 0; i < length; i++) {
            char c = number.charAt(i);
            if (!isValid(c)) {
                return false;
            }
        }
        return length > 0;
    }

    private static boolean isValid(char c) {
        // The comparisons use raw char codes against ASCII ranges, so non-ASCII letters are
        // rejected.
        if (c >= 97 && c <= 122) {// [a-z]
            return true;
        }
        if (c >= 65 && c <= 90) {// [A-Z]
            return true;
        }
        if (c >= 48 && c <= 57) {// [0-9]
            return true;
        }
        if (c == 95 || c == 45) {// _-
            return true;
        }
        return false;
    }

    /**
     * 检查非法引用
     *
     * @param object api
     * @param view   视图
     * @return true非法
     */
    public static boolean checkIllegalDbLink(DynamicObject object, IFormView view) {
        // The API's group_id is used as the primary key of an isc_data_source row.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(D.s(object.get("group_id")),
                "isc_data_source");

        // When the data source has no dblink, a tip names the API number and the data source
        // number, and true tells the caller the reference is illegal.
        if (dataSource.get("dblink") == null) {
            view.showTipNotification(String.format(
                    ResManager.loadKDString("%1$s 的数据源 %2$s 所对应的系统连接不存在，请前往数据源管理配置相应系统连接。",
                            "OpenApiServiceUtil_4", "isc-iscb-platform-formplugin", new Object[0]),
                    object.getString("number"), dataSource.getString("number")));
            return true;
        }
        return false;
    }

    public static String formatUrl(String url) {
        String s = D.s(url);
        if (s == null) {
            return "";
        }
        if (s.endsWith("/")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static boolean hasEnable(Object id, String entityName) {
        // An id that D.l yields as 0 returns false without running a query.
        if (D.l(id) == 0L) {
            return false;
        }
        QFilter[] qfs = new QFilter[] { new QFilter("id", "=", id), new QFilter("enable", "=", "1") };
        return QueryServiceHelper.exists(entityName, qfs);
    }

    public static void authorize(AbstractFormPlugin form, DynamicObject api) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("type", api.getDynamicObjectType().getName());
        params.put("api", api.getPkValue());
        FormOpener.showForm(form, "isc_apic_permission", ResManager.loadKDString("API授权",
                "OpenApiServiceUtil_2", "isc-iscb-platform-formplugin", new Object[0]), params, null);
    }

    public static void showAuthList(AbstractFormPlugin form, String entityName) {
        // The id comes from the model of the form currently open, so the list shows the
        // permissions of that record.
        long id = D.l(form.getView().getModel().getValue("id"));
        QFilter qFilter = new QFilter("api_id", "=", id);
        qFilter.and("type", "=", entityName);
        FormOpener.showList(form, "isc_apic_permission", qFilter);
    }

    public static String getApiNumberPatternTips() {
        return ResManager.loadKDString("编码只能包含字母、数字、短横线（-）和下划线（_）。",
                "OpenApiServiceUtil_3", "isc-iscb-platform-formplugin", new Object[0]);
    }

}
