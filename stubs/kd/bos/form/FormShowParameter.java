// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What a form is opened with: its id, caption, status, custom params, open style and close callback. */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean showTitle = true;
    private boolean showClose = true;
    private boolean hasRight;
    private FormConfig formConfig;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The app whose service the form belongs to; the stand-in knows no other than the form's app. */
    public String getServiceAppId() {
        return getAppId();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    private String parentFormId;

    /** The form id of the form this one was opened from. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** The opener's params; the list settings made before (lookUp, multiSelect) stay. */
    public void setCustomParams(Map<String, Object> customParams) {
        Map<String, Object> old = this.customParams;
        this.customParams = customParams == null ? new HashMap<>() : customParams;
        if (old != null && customParams != null && old != customParams) {
            for (String k : new String[]{"lookUp", "multiSelect"}) {
                if (old.containsKey(k) && !customParams.containsKey(k)) {
                    if (this.customParams == customParams) {
                        this.customParams = new java.util.HashMap<>(customParams);
                    }
                    this.customParams.put(k, old.get(k));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return customParams == null ? null : (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    /**
     * The flag is ignored in this stub and nothing is stored, while the platform keeps it on the
     * parameter for opening the form.
     */
    public void setEnableUserReentrant(boolean b) {
    }

    public void setMultiSelect(boolean b) {
        customParams.put("multiSelect", b);
    }

    private boolean lookUp;

    public void setLookUp(boolean b) {
        lookUp = b;
        customParams.put("lookUp", b);
    }

    /** Whether the form is opened to pick rows (an F7 list), whatever custom params it gets later. */
    public boolean isLookUp() {
        return lookUp;
    }
}
