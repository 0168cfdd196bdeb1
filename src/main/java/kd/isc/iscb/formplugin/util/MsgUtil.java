/*
 * Collects small helpers for the notification forms: numbering new records by time, building show
 * parameters for dialogs that take one value, converting the phone dialog's text, filling the
 * notice_method combo from MessageType, and writing variable picks into fields. The helpers keep
 * no state; each works only on what it is given.
 */
package kd.isc.iscb.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.util.dt.D;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Helpers of the notification forms: record numbers, the parameter of the dialogs they open and
 * the conversion of the phone dialog's text.
 */
public final class MsgUtil {

    private MsgUtil() {
    }

    /**
     * A new notification number: "isc_msg_notify_" and the time to the millisecond.
     */
    public static String getMsgNumber() {
        return getMsgNumber("isc_msg_notify_");
    }

    public static String getMsgNumber(String prefix) {
        // A new SimpleDateFormat is made on each call, because instances are not thread-safe. Two
        // calls within the same millisecond give the same number.
        return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * The parameter of a dialog that receives one value under the given key and answers through
     * the call back.
     */
    public static FormShowParameter getFormParam(String formId, boolean showTitle, ShowType showType, String key,
            Object value, CloseCallBack callBack) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setShowTitle(showTitle);
        param.getOpenStyle().setShowType(showType);
        // Only one custom param is set; a dialog that needs more must add them to the returned
        // parameter.
        param.setCustomParam(key, value);
        param.setCloseCallBack(callBack);
        return param;
    }

    /**
     * The phone dialog's "name,phone;" pairs to the stored "name(phone);" form: "a,1;b,2;" gives
     * "a(1);b(2);". Null stays null.
     */
    public static String replaceSymbol(String content) {
        if (content == null) {
            return null;
        }
        // Each comma opens a parenthesis and each semicolon closes one, so every pair must end
        // with ';': "a,1" gives "a(1".
        return content.replace(",", "(").replace(";", ");");
    }

    /**
     * Fills the notice_method combo with the methods of the named system; an unknown or missing
     * system leaves it empty.
     */
    public static void setNoticeMethod(String targetSystem, IFormView view) {
        ComboEdit combo = view.getControl("notice_method");
        List<ComboItem> items = new ArrayList<>();
        MessageType type = null;
        // The comparison ignores case.
        for (MessageType t : MessageType.values()) {
            if (t.name().equalsIgnoreCase(D.s(targetSystem))) {
                type = t;
            }
        }
        if (type == null) {
            // The combo is cleared rather than left holding the items of a system picked earlier.
            combo.setComboItems(Collections.emptyList());
            return;
        }
        // Each method's key is the stored value, and the text from loadKDString is what the user
        // sees.
        for (Map.Entry<String, kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge> e : type.getTypes().entrySet()) {
            items.add(new ComboItem(new LocaleString(e.getValue().loadKDString()), e.getKey()));
        }
        combo.setComboItems(items);
    }

    /**
     * Writes a variable selector's answer into the field it names ("key"): one pick gives its
     * full_number, several give them joined with a trailing ';' each.
     */
    public static void setNoticeVar(Object returnData, IDataModel model) {
        if (returnData instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) returnData;
            // The field key comes inside the answer, so one callback serves several fields.
            model.setValue(D.s(data.get("key")), D.s(data.get("full_number")));
        } else if (returnData instanceof List) {
            StringBuilder sb = new StringBuilder();
            String key = null;
            for (Object o : (List<?>) returnData) {
                // Every list element is taken to be a map, and the key of the last one names the
                // field; e.g. picks a and b give "a;b;".
                Map<?, ?> data = (Map<?, ?>) o;
                key = D.s(data.get("key"));
                sb.append(D.s(data.get("full_number"))).append(';');
            }
            // An empty list leaves key null, so nothing is written.
            if (key != null) {
                model.setValue(key, sb.toString());
            }
        }
    }
}
