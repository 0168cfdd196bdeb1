/*
 * Opens the script editor and checks script size. showEditor chooses the editor by the
 * open_scene_editorv2 app parameter. When it is on, showEditor first tries to focus an already
 * open isc_common_scriptv2 tab with matching parameters through openEditorTabIfExist and
 * existEditorTabPage, and falls back to a modal editor. When it is off, showEditor opens
 * isc_script_editor_new through FormOpener. scripSizeLessThanThreshold and getScriptContentWarn
 * share the limit from getScriptLimitSize, which reads a system property with 4096 as the default.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 打开脚本表单公共逻辑
 *
 */
public class ScriptCommonUtil {

    private static Log logger = LogFactory.getLog(ScriptCommonUtil.class);

    /**
     * Returns the same form id that the non-tab branch of showEditor opens.
     */
    public static String getEditor() {
        return "isc_script_editor_new";
    }

    public static void showEditor(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback) {
        // 获取是否启用新版窗口动态脚本编辑器的开关
        boolean isOpenNewSceneEditor = Util.getAppParameterServiceFromCache("open_scene_editorv2");
        if (isOpenNewSceneEditor){
            // The copy carries operate=new_tab only for the tab lookup, so the caller's map does
            // not get that key before the modal fallback.
            Map<String, Object> paramsCopy = new HashMap<>(params);
            paramsCopy.put("operate", "new_tab");
            if (!openEditorTabIfExist(form, "isc_common_scriptv2", paramsCopy)) {
                // When no matching tab is found, the original params go to showModalEditor, which
                // writes caption and actionId into the caller's map.
                showModalEditor(form, caption, params, callback);
            }
        }else {
            FormOpener.showForm(form, "isc_script_editor_new", caption, params, callback);
        }
    }
    public static void showTabEditor(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback){
        FormOpener.showTabForm(form, "isc_common_scriptv2", caption, params, callback);
    }
    public static void showModalEditor(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback){
        // 脚本编辑器需要用到这两个参数
        params.put("caption", caption);
        params.put("actionId", callback);

        //弹出窗口打开页面
        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_common_scriptv2");
        p.setCustomParams(params);
        // 设置弹出窗口标题
        p.setCaption(caption);
        // Without a callback, closing the editor notifies no plugin.
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        // 设置关闭按钮
        p.setShowClose(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        // 设置宽高
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1360px");
        styleCss.setHeight("700px");
        p.getOpenStyle().setInlineStyleCss(styleCss);
        form.getView().showForm(p);
    }

    public static boolean scripSizeLessThanThreshold(String script) {
        if (null == script) {
            return true;
        }

        int scriptLength = script.length();
        // Length counts chars, and a null script counts as within the limit. With the default
        // 4096, a 4096-char script passes and a 4097-char script fails.
        return scriptLength <= getScriptLimitSize();
    }

    public static int getScriptLimitSize(){
        int limitSize;
        try {
            // The ISC_SCRIPT_CONTENT_LIMIT_SIZE property overrides 4096; any conversion failure is
            // logged and the limit falls back to 4096.
            limitSize = D.i(System.getProperty("ISC_SCRIPT_CONTENT_LIMIT_SIZE", "4096"));
        }catch (Throwable e){
            logger.error("获取脚本内容大小限制的参数异常：" + e);
            limitSize = 4096;
        }
        return limitSize;
    }

    public static boolean openEditorTabIfExist(AbstractFormPlugin form, String entity, Map<String, Object> params) {
        try {
            IFormView view = form.getView();
            IFormView mainView = view.getMainView();
            // With no main view, or when this view is itself the main view, there is no outer tab
            // container to search.
            if (mainView == null || mainView.getPageId().equals(view.getPageId())){
                return false;
            }
            // The app view is found in the session by the app id concatenated with the main page
            // id; its _submaintab_ control holds the open tabs.
            IFormView appView = SessionManager.getCurrent().getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
            Control control = appView.getControl("_submaintab_");
            if (control instanceof Tab) {
                if (existEditorTabPage(entity, view, appView, (Tab) control, params)) {return true;}
            }
        } catch (Exception e) {
            // Any failure is logged as a warning and treated as no tab found, so showEditor opens
            // the modal editor instead.
            logger.warn("判断是否存在新页签时失败,原因是：" + StringUtil.getCascadeMessage(e), e);
        }
        return false;
    }

    public static boolean existEditorTabPage(String entity, IFormView view, IFormView appView, Tab control, Map<String, Object> params) {
        for (Object c : control.getItems()) {
            // Every item is cast to TabPage; tabs with no view, and the appmiantab key, are
            // skipped.
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            if (lv != null && !"appmiantab".equals(tabPageKey)) {
                FormShowParameter formShowParameter = lv.getFormShowParameter();
                String formId;
                // For list pages the bill form id is compared, and for other pages the form id.
                if (formShowParameter instanceof ListShowParameter){
                    formId = ((ListShowParameter) formShowParameter).getBillFormId();
                }else {
                    formId = formShowParameter.getFormId();
                }
                if (entity.equals(formId)){
                    boolean flag = true;
                    // Null or empty params match any tab of that form. Otherwise every key except
                    // script, remark and billStatus must equal the tab's custom parameter;
                    // Objects.equals lets a null value match an absent key.
                    if (params != null && !params.isEmpty()){
                        Map<String, Object> customParams = formShowParameter.getCustomParams();
                        for (Map.Entry<String, Object> entry : params.entrySet()){
                            String key = entry.getKey();
                            if ("script".equals(key) || "remark".equals(key) || "billStatus".equals(key)){
                                continue;
                            }
                            if (!Objects.equals(entry.getValue(), customParams.get(key))){
                                flag = false;
                                break;
                            }
                        }
                    }
                    if (flag){
                        // Only the first matching tab is activated, and the action is sent to the
                        // app view so that the change reaches the client.
                        control.activeTab(tabPageKey);
                        view.sendFormAction(appView);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 以不同的表单及参数，不同的文字提示专用触发警告
     *
     * @param env            执行环境
     * @return 提示字符串
     */
    public static String getScriptContentWarn(String env) {
        // Envs in this set get the custom-function advice, sf_script_node gets the advice to split
        // into nodes, and any other value, null included, gets the general advice; each message
        // embeds the current limit.
        Set<String> useDefinedFunctionWarn = new HashSet<>();
        useDefinedFunctionWarn.add("data_copy_query_script");
        useDefinedFunctionWarn.add("data_copy_source_script");
        useDefinedFunctionWarn.add("data_copy_mapping_script");
        useDefinedFunctionWarn.add("data_copy_target_script");
        useDefinedFunctionWarn.add("api_script");
        int limit = getScriptLimitSize();
        if (useDefinedFunctionWarn.contains(env)) {
            return String.format(ResManager.loadKDString(
                    "脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议使用自定义函数拆分脚本。请确认是否继续保存？",
                    "ScriptCommonUtil_4", "isc-iscb-platform-formplugin", new Object[0]), limit);
        }
        if ("sf_script_node".equals(env)) {
            return String.format(ResManager.loadKDString(
                    "脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议使用多个脚本节点拆分脚本。请确认是否继续保存？",
                    "ScriptCommonUtil_5", "isc-iscb-platform-formplugin", new Object[0]), limit);
        }
        return String.format(ResManager.loadKDString(
                "脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议采取适当措施简化脚本。请确认是否继续保存？",
                "ScriptCommonUtil_6", "isc-iscb-platform-formplugin", new Object[0]), limit);
    }
}
