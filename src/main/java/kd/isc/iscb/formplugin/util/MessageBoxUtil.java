/*
 * Supports a candidate-key confirmation on forms. showCandidateKeyConfirm shows an OK/Cancel
 * prompt whose answer goes back to the plugin under callbackKey, handleCandidateKeyCallback resets
 * the is_candidate_key field on the model, and setCandidateKeyWarning writes a fixed warning into
 * a label.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;

public class MessageBoxUtil {

    public static final String CANDIDATE_KEY = "is_candidate_key";

    public static void showCandidateKeyConfirm(IFormView view, String callbackKey) {
        Map<Integer, String> params = new HashMap<>(2);
        // The map is keyed by MessageBoxResult int values; only the Yes button text is replaced
        // with a localized label.
        params.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("我知道了", "DataCopyFormPlugin_16",
                "isc-iscb-platform-formplugin", new Object[0]));
        view.showConfirm(
                ResManager.loadKDString(
                        "请确认目标对象的【候选键】是否建立唯一索引或者组合唯一索引，避免数据重复。",
                        "DataCopyFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]),
                "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callbackKey),
                params);
    }

    public static void handleCandidateKeyCallback(IDataModel model) {
        // The field name comes from CANDIDATE_KEY, so forms and this helper refer to the same
        // field.
        model.setValue(CANDIDATE_KEY, Boolean.FALSE);
    }

    public static void setCandidateKeyWarning(Label control) {
        // A null label is ignored, so callers can pass a control that a form does not have.
        if (control != null) {
            control.setText(ResManager.loadKDString("警告：目标对象的【候选键】需在数据库建立唯一索引，避免数据重复以及影响同步性能。如果目标系统中候选键对应数据表的字段没有唯一约束，导致在集成过程中发生了数据重复、重复付款等问题时，后果由方案启用者自负。",
                    "DataCopyFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }
}
