/*
 * Edits the AI model settings kept as application parameters: provider, model, API key and gateway
 * URL. beforeBindData copies the cached parameters into the form and decrypts the key.
 * afterBindData and any change of provider then show only the fields that provider uses and refill
 * the model combo from a fixed list. On save, beforeDoOperation cancels when a required value is
 * missing. afterDoOperation, only after a successful save, writes the values back with the key
 * encrypted and removes the parameter that belongs to the other provider.
 */
package kd.isc.iscb.formplugin.ai;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class IscAiConfigFormPlugin extends AbstractFormPlugin {

    /**
     * The first three are form field keys; DEEPSEEK and KDMAAS are the provider values that the
     * provider field is compared against.
     */
    private static final String MODEL_PROVIDE = "model_provide";
    private static final String API_KEY = "api_key";
    private static final String MODELS = "models";
    private static final String DEEPSEEK = "deepseek";
    private static final String KDMAAS = "kdmaas";

    /**
     * Names of the stored application parameters; each pairs with a form field key of similar
     * name.
     */
    private static final String APP_PARAM_MODEL_PROVIDE = "isc_ai_model_provide";
    private static final String APP_PARAM_MODEL = "isc_ai_model";
    private static final String APP_PARAM_API_KEY = "isc_ai_api_key";
    private static final String KDMAAS_URL = "kdmaas_url";
    private static final String APP_PARAM_KDMAAS_URL = "isc_ai_kdmaas_url";
    // [取值, 展示名称]，作为 combo 的选项
    private static final String[][] DEEPSEEK_MODEL_ITEMS = {
            {"deepseek-v4-flash", "deepseek-v4-flash"},
            {"deepseek-v4-pro", "deepseek-v4-pro"}
    };
    /**
     * Same layout as the DeepSeek list. Here some display names differ from their values, and the
     * value in the left column is what gets saved to the model parameter.
     */
    private static final String[][] KDMAAS_MODEL_ITEMS = {
            {"qwen-max", "qwen-max"},
            {"qwen3-30b-a3b-thinking", "qwen3-30b-a3b-thinking-2507"},
            {"qwen-plus", "qwen-plus"},
            {"qwen-vl-max", "qwen-vl-max"},
            {"qwen-vl-ocr", "qwen-vl-ocr"},
            {"text-embedding-v4", "text-embedding-v4"},
            {"gte-rerank-v2", "gte-rerank-v2"},
            {"qwen2.5-vl-7b-instruct", "qwen2.5-vl-7b-instruct"},
            {"qwen-vl-plus", "qwen-vl-plus"},
            {"deepseek-r1", "deepseek-r1"},
            {"deepseek-v3", "deepseek-v3"},
            {"qwen-plus-latest", "qwen-plus-latest"},
            {"qwen3-embedding-8b", "Qwen3-Embedding-8B"},
            {"qwen3-reranker-8b", "Qwen3-Reranker-8B"},
            {"doubao-seed-1-6-vision", "doubao-seed-1-6-vision-250815"},
            {"doubao-seed-1-6", "doubao-seed-1-6-250615"},
            {"bge-large-zh", "bge-large-zh"},
            {"deepseek-v3.1", "deepseek-v3.1"},
            {"doubao-seed-2-0-pro", "doubao-seed-2-0-pro"},
            {"doubao-seed-2-0-mini", "doubao-seed-2-0-mini"},
            {"qwen3.5-plus", "qwen3.5-plus"},
            {"qwen3-vl-plus", "qwen3-vl-plus"},
            {"qwen3-max", "qwen3-max"},
            {"tongyi-embedding-vision-plus", "tongyi-embedding-vision-plus"},
            {"qwen3-vl-embedding", "qwen3-vl-embedding"},
            {"deepseek-v3.2", "deepseek-v3.2"}
    };

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            // A parameter that was never saved reads as null from the map and is set into its
            // field as null.
            Map<String, Object> params = AppParameterServiceHelper.getAllParametersFromCache();
            getModel().setValue(MODEL_PROVIDE, params.get(APP_PARAM_MODEL_PROVIDE));
            getModel().setValue(MODELS, params.get(APP_PARAM_MODEL));
            getModel().setValue(KDMAAS_URL, params.get(APP_PARAM_KDMAAS_URL));
            // api_key 入库时已加密，绑定到模型前需解密；为空则置为 null
            String encryptedApiKey = D.s(params.get(APP_PARAM_API_KEY));
            getModel().setValue(API_KEY,
                    StringUtil.isEmpty(encryptedApiKey) ? null : Encrypters.decode(encryptedApiKey));
            getModel().setValue("tips_label", ResManager.loadKDString("模型选择将直接影响 AI 助手的响应质量与功能体验。建议选择通用对话模型，如 deepseek-v3.2、qwen3-max、doubao-seed-2-0-pro 等；请勿选择 embedding 类或视觉专用模型（如 bge-large-zh、qwen3-vl-embedding 等），此类模型不支持对话功能。", "IscAiConfigFormPlugin_4", "isc-iscb-platform-formplugin"));
        } catch (Exception ex) {
            FormOpener.showErrorMessage(getView(), ex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so that it reads the provider loaded in beforeBindData; the visible
        // fields and the combo items are view state that must be rebuilt from it.
        String provider = D.s(getModel().getValue(MODEL_PROVIDE));
        refreshVisibleByProvider(provider);
        refreshModelsCombo(provider);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (MODEL_PROVIDE.equals(name)) {
            // The combo is refilled before the model is cleared below, so the old model value
            // never has to match the new provider's list.
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            refreshVisibleByProvider(newValue);
            refreshModelsCombo(newValue);
            // 切换供应商时清空模型、API Key 与网关 URL
            getModel().setValue(MODELS, null);
            // These calls change other fields, so they do not re-enter this MODEL_PROVIDE branch.
            getModel().setValue(API_KEY, null);
            getModel().setValue(KDMAAS_URL, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only sources that are AbstractOperate carry an operate key, so any other source goes
        // through without the required-field check.
        if (args.getSource() instanceof AbstractOperate) {
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            if ("save".equals(operateKey)) {
                checkRequiredBeforeSave(args);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        try {
            // Because a cancelled or failed save has no successful result, nothing is written to
            // the application parameters in those cases.
            if ("save".equals(evt.getOperateKey()) && isSuccess(evt)) {
                saveToAppParams();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * The checks run in order: provider, then model, then the provider's own field. The first one
     * missing shows a single tip and cancels the save. For example, deepseek with a model set but
     * an empty key gives the API Key tip. A provider other than the two known ones needs only a
     * provider and a model.
     */
    private void checkRequiredBeforeSave(BeforeDoOperationEventArgs args) {
        String provider = D.s(getModel().getValue(MODEL_PROVIDE));
        if (StringUtil.isEmpty(provider)) {
            getView().showTipNotification(ResManager.loadKDString("请选择模型提供方。", "IscAiConfigFormPlugin_0", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
            return;
        }
        String model = D.s(getModel().getValue(MODELS));
        if (StringUtil.isEmpty(model)) {
            getView().showTipNotification(ResManager.loadKDString("请选择模型。", "IscAiConfigFormPlugin_1", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
            return;
        }
        if (DEEPSEEK.equals(provider)) {
            String apiKey = D.s(getModel().getValue(API_KEY));
            if (StringUtil.isEmpty(apiKey)) {
                getView().showTipNotification(ResManager.loadKDString("请填写模型API Key。", "IscAiConfigFormPlugin_2", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
            }
        } else if (KDMAAS.equals(provider)) {
            String kdmaasUrl = D.s(getModel().getValue(KDMAAS_URL));
            if (StringUtil.isEmpty(kdmaasUrl)) {
                getView().showTipNotification(ResManager.loadKDString("请填写KDMaas网关URL。", "IscAiConfigFormPlugin_3", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * Provider and model are always written. The key (encoded) and the URL are added only when
     * they are non-empty, so an empty field leaves the stored value as it was. For example, after
     * switching from deepseek to kdmaas the key field has been cleared, so the save writes
     * provider, model and URL and then removes isc_ai_api_key.
     */
    private void saveToAppParams() {
        String provider = D.s(getModel().getValue(MODEL_PROVIDE));
        String model = D.s(getModel().getValue(MODELS));
        String apiKey = D.s(getModel().getValue(API_KEY));
        String kdmaasUrl = D.s(getModel().getValue(KDMAAS_URL));
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put(APP_PARAM_MODEL_PROVIDE, provider);
        params.put(APP_PARAM_MODEL, model);
        if (!StringUtil.isEmpty(apiKey)) {
            params.put(APP_PARAM_API_KEY, Encrypters.encode(apiKey));
        }
        if (!StringUtil.isEmpty(kdmaasUrl)) {
            params.put(APP_PARAM_KDMAAS_URL, kdmaasUrl);
        }
        // The other provider's parameter is removed after this put. With kdmaas selected, the API
        // key parameter is therefore removed even if a key was included in this map.
        AppParameterServiceHelper.putAppParameters(params);
        // 移除另一供应商的应用参数
        if (KDMAAS.equals(provider)) {
            AppParameterServiceHelper.removeAppParameter(APP_PARAM_API_KEY);
        } else if (DEEPSEEK.equals(provider)) {
            AppParameterServiceHelper.removeAppParameter(APP_PARAM_KDMAAS_URL);
        }
    }

    private boolean isSuccess(AfterDoOperationEventArgs evt) {
        return evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
    }

    /**
     * An empty or unknown provider hides all three fields, which leaves only the provider selector
     * visible.
     */
    private void refreshVisibleByProvider(String provider) {
        if (DEEPSEEK.equals(provider)) {
            getView().setVisible(Boolean.TRUE, API_KEY, MODELS);
            getView().setVisible(Boolean.FALSE, KDMAAS_URL);
        } else if (KDMAAS.equals(provider)) {
            getView().setVisible(Boolean.FALSE, API_KEY);
            getView().setVisible(Boolean.TRUE, MODELS, KDMAAS_URL);
        } else {
            getView().setVisible(Boolean.FALSE, API_KEY, MODELS, KDMAAS_URL);
        }
    }

    private void refreshModelsCombo(String provider) {
        ComboEdit combo = (ComboEdit) getView().getControl(MODELS);
        // Returns when the form has no control under this key, so a layout without the combo does
        // not fail.
        if (combo == null) {
            return;
        }
        String[][] source;
        if (DEEPSEEK.equals(provider)) {
            source = DEEPSEEK_MODEL_ITEMS;
        } else if (KDMAAS.equals(provider)) {
            source = KDMAAS_MODEL_ITEMS;
        } else {
            // An empty array makes the loop add nothing, so setting the combo items clears all the
            // options.
            source = new String[0][];
        }
        List<ComboItem> items = new ArrayList<ComboItem>(source.length);
        for (String[] pair : source) {
            // pair[1] becomes the shown caption and pair[0] the stored value, matching the array
            // layout.
            items.add(new ComboItem(new LocaleString(pair[1]), pair[0]));
        }
        combo.setComboItems(items);
    }
}
