/*
 * Configures the AI chat for the data-copy execution-log page as a log-analysis assistant. Its
 * system prompt, welcome and first question are localized strings, its skill index is
 * datacopy_log_analysis.md, and its scenario key is data_copy_exec_log.
 */
package kd.isc.iscb.formplugin.ai;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;

public class DataCopyExecLogAiChatFormPlugin extends AbstractIscAiChatFormPlugin {

    @Override
    protected String getSystemPrompt() {
        return ResManager.loadKDString(
                "你是一个日志分析助手，从当前页面数据提取错误信息，分析错误原因，指导用户解决问题。",
                "DataCopyExecLogAiChatFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only delegates to the base handling.
        super.customEvent(e);
    }

    @Override
    protected String getFirstQuestion() {
        return ResManager.loadKDString(
                "请获取当前页面数据，提取错误信息，分析错误原因，提供解决办法。",
                "DataCopyExecLogAiChatFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getWelcome() {
        return ResManager.loadKDString(
                "我是您的集成日志分析助手，可以帮助您分析错误原因，与您一起寻找解决方法。",
                "DataCopyExecLogAiChatFormPlugin_2", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getSkillsFileName() {
        return "datacopy_log_analysis.md";
    }

    @Override
    protected String getScenario() {
        return "data_copy_exec_log";
    }
}
