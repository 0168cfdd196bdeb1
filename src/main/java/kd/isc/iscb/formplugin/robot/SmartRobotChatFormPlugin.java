/*
 * Backs an AI chat dialog that asks a remote prompt service to write a script mapping a source
 * schema to a target schema. Before binding, it clears the input, turns each schema's properties
 * into a JSON description, and caches those descriptions with a prompt id and a fresh chat session
 * id in the page cache. On the "ok" operation it sends the typed request, the cached descriptions
 * and a fixed instruction to the service. It then appends the exchange to a transcript kept in the
 * page cache and shown in the "message" field, and empties the input. On "clear" it drops the
 * transcript.
 */
package kd.isc.iscb.formplugin.robot;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class SmartRobotChatFormPlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(SmartRobotChatFormPlugin.class);

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        initChat();
        // Both ids come from the parent's custom parameters; buildMetaSmartDesc yields an empty
        // string when an id is not positive, so a missing schema still caches a value.
        long source_schema = D.l(getView().getFormShowParameter().getCustomParam("source_schema"));
        long target_schema = D.l(getView().getFormShowParameter().getCustomParam("target_schema"));
        String srcMetaDesc = buildMetaSmartDesc(source_schema);
        String tarMetaDesc = buildMetaSmartDesc(target_schema);
        // The descriptions are cached once here so each later "ok" can read them through
        // getPromptInputMap without rebuilding the property trees.
        getPageCache().put("srcMetaDesc", srcMetaDesc);
        getPageCache().put("tarMetaDesc", tarMetaDesc);
        long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
        getPageCache().put("gaiPromptId", D.s(gaiPromptId));
        LOG.warn(ResManager.loadKDString("缓存的提示词ID是：", "SmartRobotChatFormPlugin_12", "isc-iscb-platform-formplugin") + gaiPromptId);
        // One session id is made per opening of the form and sent with every call, so all turns in
        // this dialog share it; "clear" does not renew it.
        getPageCache().put("chatSessionId", UUID.randomUUID().toString());
    }

    public void initChat(){
        // 清空输入内容
        getModel().setValue("chat", null);
    }

    /**
     * Fixed instruction text, passed to the service as the "scene" prompt variable on every call.
     */
    private String getScene(){
        return ResManager.loadKDString("你是一个DSL生成工具，不要使用JavaScript语法，请严格根据以下提供的语法生成脚本，只需要返回生成的脚本和脚本里的注释，如果无法生成请说明原因", "SmartRobotChatFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("ok".equals(operateKey)){
            String inputText = getInputText();
            String chatSessionId = getPageCache().get("chatSessionId");
            // Only a null input is refused, and it is refused before any remote call is made.
            if(inputText == null){
                getView().showTipNotification(ResManager.loadKDString("请描述您的需求。", "SmartRobotChatFormPlugin_1", "isc-iscb-platform-formplugin"));
                return;
            }
            Map<String, String> promptInputMap = getPromptInputMap();
            LOG.warn("AI调用的输入是，chatSessionId："+chatSessionId+"\n"+Json.toString(promptInputMap,true));
            // 调用AI
            Map<String, Object> resp = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                    "syncCallUseHistoryMsg", new Object[]{chatSessionId, D.l(getPageCache().get("gaiPromptId")), inputText, promptInputMap});

            LOG.warn("AI返回的结果是：" + Json.toString(resp, true));
            afterInvokeGpt(resp);
        } else if ("clear".equals(operateKey)) {
            // Clears the transcript in both the page cache and the visible field, then empties the
            // input.
            getPageCache().remove("requestId");
            getPageCache().remove("message");
            getModel().setValue("message",null);
            initChat();
        }
    }

    /**
     * buildRespMessage reads the "chat" field for the "P：" line, so initChat must run only after
     * it, or the user's text would be lost from the transcript.
     */
    public void afterInvokeGpt(Map<String, Object> resp){
        String text = buildRespMessage(resp);
        getModel().setValue("message", text);

        initChat();
    }

    /**
     * Each turn is added as a "P：" line and an "AI：" line, with a blank separating line before it
     * once a transcript exists. For example, input "a" with reply "b" gives "P：a\nAI：b\n", and a
     * second turn with input "c" and reply "d" gives "P：a\nAI：b\n\nP：c\nAI：d\n".
     */
    public String buildRespMessage(Map<String, Object> resp){
        String message = getPageCache().get("message");
        String inputText = "P：" + getInputText() + "\n";
        String data = "AI：" + SmartRobotUtil.formatAiResp(resp) + "\n";
        String result;
        if (message != null) {
            result = message + "\n" + inputText + data;
        } else {
            result = inputText + data;
        }
        getPageCache().put("message", result);
        return result;
    }
    public Map<String, String> getPromptInputMap() {
        Map<String, String> promptInput = new HashMap<>();
        promptInput.put("src", getPageCache().get("srcMetaDesc"));
        promptInput.put("tar", getPageCache().get("tarMetaDesc"));
        promptInput.put("scene", getScene());
        return promptInput;
    }

    public String getInputText(){
        return getModel().getDataEntity().getString("chat");
    }

    /**
     * Builds one JSON object keyed by property name, in the order initPropertyMap's values
     * iterate; a non-positive id returns "".
     */
    public static String buildMetaSmartDesc(long id) {
        if(id > 0){
            Map<String, PropertyModel> propModels = PropertyUtil.initPropertyMap(id, "", "");
            Collection<PropertyModel> values = propModels.values();
            Map<String, Object> map = new LinkedHashMap<>(values.size());
            for (PropertyModel tarProp : values) {
                buildOneProp(map, tarProp);
            }
            return JSON.toJSONString(map);
        }
        return "";
    }
    /**
     * Recurses through child properties. A property with children becomes a nested object, and a
     * leaf maps to its detailed description. A repeated name at the same level overwrites the
     * earlier entry.
     */
    public static void buildOneProp(Map<String, Object> map, PropertyModel prop){
        Map<String, PropertyModel> childProps = prop.getChildProps();
        if(!childProps.isEmpty()){
            Map<String, Object> subMap = new LinkedHashMap<>();
            for (PropertyModel value : childProps.values()) {
                buildOneProp(subMap, value);
            }
            map.put(prop.getName(), subMap);
        }else{
            map.put(prop.getName(), prop.getDetailedDesc());
        }
    }

}
