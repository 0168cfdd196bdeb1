/*
 * Keeps the web API form's request body consistent with its is_multipart flag.
 * initRequestBodyTypeCombo limits the data-format choices to match the flag and corrects a value
 * that no longer fits. checkMultipart compares the flag against the Content-Type header row and
 * the body rows, shows a tip for the first conflict it finds, and reports whether one was found.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.dt.D;

/** The request-body rules of the web API form that depend on whether the body is multipart. */
public class WebApiFormUtil {
    /**
     * The same key names both the combo control on the view and the value in the model.
     */
    static final String BODY_TYPE = "body_type";
    private static final List<String> PLAIN_TYPES = Arrays.asList("application/json", "application/x-www-form-urlencoded", "application/xml");
    private static final List<String> MULTIPART_TYPES = Arrays.asList("multipart/form-data");

    public static boolean isMultipart(AbstractFormPlugin plugin) {
        return D.x(plugin.getModel().getValue("is_multipart"));
    }

    /** The data-format combo offers form-data for a multipart body, json/form/xml otherwise. */
    public static void initRequestBodyTypeCombo(AbstractFormPlugin plugin) {
        // The first entry of each list is the fallback value when the current one is not allowed.
        List<String> types = isMultipart(plugin) ? MULTIPART_TYPES : PLAIN_TYPES;
        ComboEdit combo = plugin.getView().getControl(BODY_TYPE);
        // Without the control on the view, only the model value is corrected below.
        if (combo != null) {
            List<ComboItem> items = new ArrayList<>();
            for (String t : types) {
                items.add(new ComboItem(new LocaleString(t), t));
            }
            combo.setComboItems(items);
        }
        // Switching to multipart while "application/json" is set resets it to
        // "multipart/form-data". Switching back gives "application/json".
        if (!types.contains(D.s(plugin.getModel().getValue(BODY_TYPE)))) {
            plugin.getModel().setValue(BODY_TYPE, types.get(0));
        }
    }

    /**
     * True (and a tip shown) when the multipart setting and the request disagree: a multipart
     * body needs a multipart/form-data Content-Type and flat fields; a plain one must not use it.
     */
    public static boolean checkMultipart(AbstractFormPlugin plugin) {
        boolean multipart = isMultipart(plugin);
        String contentType = null;
        for (DynamicObject h : plugin.getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header")) {
            // Header names are compared ignoring case. If several rows name Content-Type, the last
            // one wins.
            if ("content-type".equalsIgnoreCase(h.getString("req_h_param_name"))) {
                contentType = D.s(h.get("req_h_param_value"));
            }
        }
        // Matching a lowercased prefix also accepts values such as "Multipart/Form-Data;
        // boundary=x".
        boolean multipartType = contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
        if (multipart && !multipartType) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请求参数分段时，Content-Type必须为multipart/form-data。", "WebApiFormUtil_0", "isc-iscb-platform-formplugin"));
            return true;
        }
        if (!multipart && multipartType) {
            plugin.getView().showTipNotification(ResManager.loadKDString("Content-Type为multipart/form-data时，请勾选请求参数分段。", "WebApiFormUtil_1", "isc-iscb-platform-formplugin"));
            return true;
        }
        // Multipart bodies must be flat. A row with a non-zero pid (a child row) or of STRUCT type
        // is refused, and only the first such row is named in the tip.
        if (multipart) {
            for (DynamicObject row : plugin.getModel().getDataEntity(true).getDynamicObjectCollection("web_req_body")) {
                if (D.l(row.get("pid")) != 0 || IscFieldType.fromTypeName(D.s(row.get("req_b_param_type"))) == IscFieldType.STRUCT) {
                    plugin.getView().showTipNotification(String.format(ResManager.loadKDString("请求参数分段时，请求体不支持结构类型的参数（%s）。", "WebApiFormUtil_2", "isc-iscb-platform-formplugin"), row.getString("req_b_param_name")));
                    return true;
                }
            }
        }
        // No conflict was found and no tip was shown.
        return false;
    }
}
