package kd.isc.iscb.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.Date;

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
        return content.replace(",", "(").replace(";", ");");
    }
}
