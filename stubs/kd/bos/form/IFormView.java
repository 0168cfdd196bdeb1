// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** A form shown to the user: what its plugins see of it. */
public interface IFormView {
    String getPageId();

    String getFormId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    /** Makes the controls known to the view by their keys. */
    void createControlIndex(java.util.List<Control> controls);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int delay);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int delay);

    void showErrorNotification(String msg);

    void showErrMessage(String msg, String detail);

    /** Shows the message of an operation that did not succeed. */
    default void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        if (result != null && !result.isSuccess()) {
            showErrorNotification(result.getMessage());
        }
    }

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    default void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, (ConfirmCallBackListener) null);
    }

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttons);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void returnDataToParent(Object data);

    void close();

    void openUrl(String url);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    /** A service of the view, such as its client proxy. */
    <T> T getService(Class<T> type);
}
