/*
 * Configures the AI chat for data-copy execution results as a performance-analysis assistant, with
 * the skill index data_copy_execution.md and the scenario key data_copy_execution.
 */
package kd.isc.iscb.formplugin.ai;

import kd.bos.dataentity.resource.ResManager;

public class DataCopyExecutionAiChatFormPlugin extends AbstractIscAiChatFormPlugin {
    @Override
    protected String getSkillsFileName() {
        return "data_copy_execution.md";
    }

    @Override
    protected String getSystemPrompt() {
        return ResManager.loadKDString(
                "你是一个系统性能优化专家，根据数据集成执行结果及集成方案信息分析性能问题原因，提出性能优化解决办法。",
                "DataCopyExecutionAiChatFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getWelcome() {
        // Unlike the sibling plugins, this one has no welcome message.
        return null;
    }

    @Override
    protected String getFirstQuestion() {
        return ResManager.loadKDString(
                "请分析当前执行结果的性能问题",
                "DataCopyExecutionAiChatFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getScenario() {
        return "data_copy_execution";
    }
}
