/*
 * Sets up the AI chat panel for the WebAPI registration form and adds one function call,
 * curl_to_webapi. That call parses a curl command into an API model and writes it onto the form's
 * current data entity. Besides the localized prompt texts, the skills file and the 'webapi'
 * scenario, it offers six form buttons with localized labels through getButtons.
 */
package kd.isc.iscb.formplugin.ai;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.isc.iscb.formplugin.apic.webapi.WebApiFormPlugin;
import kd.isc.iscb.platform.core.api.parsers.ApiParserFactory;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class WebApiAiChatFormPlugin extends AbstractIscAiChatFormPlugin
{
    @Override
    protected String getSkillsFileName()
    {
        return "webapi.md";
    }

    @Override
    protected String getSystemPrompt()
    {
        return ResManager.loadKDString(
                "你是集成云WebAPI配置，获取当前页面信息后，根据API描述选择技能，辅助用户完成WebAPI的配置。有一些规则：1、测试webapi之前必须先启用。2、show_log按钮可以查看日志。3、测试当前webapi可以点击测试test按钮。4、gen_code查看示例代码按钮可以生成当前webapi对应的集成云脚本，日中包含了token，用户可以拿示例脚本测试当前webapi的连通性。",
                "WebApiAiChatFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getWelcome()
    {
        return ResManager.loadKDString("您好，我是集成云WebAPI配置AI助手，我可以根据WebAPI的描述，协助您完成WebAPI的登记。", "WebApiAiChatFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getFirstQuestion()
    {
        return ResManager.loadKDString("请粘贴 curl 命令或 API 接口描述，我帮您生成 WebAPI 登记信息", "WebApiAiChatFormPlugin_2", "isc-iscb-platform-formplugin");
    }

    @Override
    public void customEvent(CustomEventArgs e)
    {
        super.customEvent(e);
        // Runs after the base class has handled the event, and only for the one event this panel
        // adds.
        if ("curl_to_webapi".equals(e.getEventName()))
        {
            curlToWebapi(new EventArgs(e));
        }
    }

    private void curlToWebapi(EventArgs args)
    {
        String text = D.s(args.getFunctionArguments().get("curl"));
        // An empty or missing 'curl' argument skips parsing and leaves the form as it was, yet the
        // assistant still receives 'ok'.
        if (!StringUtil.isEmpty(text))
        {
            Model model = ApiParserFactory.getParser("CURL").parse(text);
            // The parsed model is turned into JSON text with fastjson, the form
            // WebApiFormPlugin.curlToWebapi takes together with the data entity.
            String aiModelString = JSON.toJSONString(model);
            DynamicObject obj = this.getModel().getDataEntity(true);
            WebApiFormPlugin.curlToWebapi(aiModelString, obj);
            // updateView redraws the form so the values just written appear.
            this.getView().updateView();
        }
        setFunctionCallResponse("ok", args.getFunctionCallId());
    }

    @Override
    protected Map<String, String> getButtons()
    {
        // Keys are the form's button keys and values are their localized labels; the capacity of 8
        // is enough for the six entries.
        Map<String, String> buttons = new HashMap<String, String>(8);
        buttons.put("save", ResManager.loadKDString("保存", "WebApiAiChatFormPlugin_4", "isc-iscb-platform-formplugin"));
        buttons.put("modify", ResManager.loadKDString("修改", "WebApiAiChatFormPlugin_3", "isc-iscb-platform-formplugin"));
        buttons.put("test", ResManager.loadKDString("测试", "WebApiAiChatFormPlugin_5", "isc-iscb-platform-formplugin"));
        buttons.put("enable", ResManager.loadKDString("启用", "WebApiAiChatFormPlugin_6", "isc-iscb-platform-formplugin"));
        buttons.put("show_log", ResManager.loadKDString("查看日志", "WebApiAiChatFormPlugin_7", "isc-iscb-platform-formplugin"));
        buttons.put("gen_code", ResManager.loadKDString("生成示例代码", "WebApiAiChatFormPlugin_8", "isc-iscb-platform-formplugin"));
        return buttons;
    }

    @Override
    protected String getScenario()
    {
        return "webapi";
    }
}
