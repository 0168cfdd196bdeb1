/*
 * Sets up the AI chat panel for service-flow log pages. It supplies a localized system prompt, a
 * welcome text and a first question that asks the assistant to pull the current page data and
 * explain the errors. It also gives the skills file and the 'service_flow_log' scenario, and it
 * adds no events of its own.
 */
package kd.isc.iscb.formplugin.ai;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;

public class ServiceFlowLogAiChatFormPlugin extends AbstractIscAiChatFormPlugin
{
    @Override
    protected String getSystemPrompt()
    {
        return ResManager.loadKDString(
                "你是一个日志分析助手，从当前页面数据提取错误信息，分析错误原因，指导用户解决问题。",
                "ServiceFlowLogAiChatFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    @Override
    public void customEvent(CustomEventArgs e)
    {
       // Only delegates, so every event is handled by the base class.
       super.customEvent(e);
    }

    @Override
    protected String getFirstQuestion()
    {
        return ResManager.loadKDString(
                "请获取当前页面数据，提取错误信息，分析错误原因，提供解决办法。",
                "ServiceFlowLogAiChatFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getWelcome()
    {
        return ResManager.loadKDString(
                "我是您的服务流程日志分析助手，可以帮助您分析错误原因，与您一起寻找解决方法。",
                "ServiceFlowLogAiChatFormPlugin_2", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getSkillsFileName()
    {
        return "serviceflow_log_analysis.md";
    }

    @Override
    protected String getScenario()
    {
        return "service_flow_log";
    }
}
