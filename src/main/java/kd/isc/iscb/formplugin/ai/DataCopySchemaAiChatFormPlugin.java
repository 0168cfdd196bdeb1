/*
 * Supplies the data-copy scenario's settings to the shared chat base class by overriding its
 * hooks. These are a skills file name, a system prompt read from a classpath markdown resource,
 * localized welcome and first-question texts, the scenario key, and a map of action keys to
 * localized button labels. The subclass holds no state, so each hook builds its value afresh on
 * every call.
 */
package kd.isc.iscb.formplugin.ai;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.NetUtil;

public class DataCopySchemaAiChatFormPlugin extends AbstractIscAiChatFormPlugin {

    @Override
    protected String getSkillsFileName() {
        return "data_copy.md";
    }

    @Override
    protected String getSystemPrompt() {
        // The class loader resolves the path from the classpath root, so it has no leading slash;
        // a resource that cannot be found comes back as null.
        InputStream is = getClass().getClassLoader().getResourceAsStream("isc/ai/prompt/data_copy.md");
        try {
            // A missing prompt file gives an empty prompt instead of an exception, so the chat can
            // still start without it.
            if (is == null) return "";
            return NetUtil.readText(is, "utf-8");
        } finally {
            // The finally block runs after either return and also when reading throws, so the
            // stream is handed back for closing on every path.
            DbUtil.close(is);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Adds nothing to the base class's event handling.
        super.customEvent(e);
    }

    @Override
    protected String getFirstQuestion() {
        return ResManager.loadKDString("帮我根据当前选择的来源和目标对象配置字段映射。", "DataCopySchemaAiChatFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    protected String getScenario() {
        return "data_copy_schema";
    }

    @Override
    protected Map<String, String> getButtons() {
        // HashMap does not keep insertion order, so whoever shows these buttons cannot rely on the
        // order of the put calls below.
        Map<String, String> buttons = new HashMap<String, String>(4);
        buttons.put("save", ResManager.loadKDString("保存", "DataCopySchemaAiChatFormPlugin_2", "isc-iscb-platform-formplugin"));
        buttons.put("modify", ResManager.loadKDString("修改", "DataCopySchemaAiChatFormPlugin_3", "isc-iscb-platform-formplugin"));
        buttons.put("enable", ResManager.loadKDString("启用", "DataCopySchemaAiChatFormPlugin_4", "isc-iscb-platform-formplugin"));
        buttons.put("disable", ResManager.loadKDString("禁用", "DataCopySchemaAiChatFormPlugin_5", "isc-iscb-platform-formplugin"));
        buttons.put("show_triggerlist", ResManager.loadKDString("跳转到此集成方案关联的启动方案列表", "DataCopySchemaAiChatFormPlugin_6", "isc-iscb-platform-formplugin"));
        buttons.put("convert_rule", ResManager.loadKDString("跳转到此集成方案关联的值转换规则列表", "DataCopySchemaAiChatFormPlugin_7", "isc-iscb-platform-formplugin"));
        buttons.put("check_schema", ResManager.loadKDString("校验集成方案配置", "DataCopySchemaAiChatFormPlugin_8", "isc-iscb-platform-formplugin"));
        return buttons;
    }

    @Override
    protected String getWelcome() {
        return ResManager.loadKDString(
                "您好，我是数据集成方案设计助手，可以协助您调整字段映射、编写转换脚本、来源数据处理脚本、目标数据处理脚本、修改配置。执行启动方案等",
                "DataCopySchemaAiChatFormPlugin_0",
                "isc-iscb-platform-formplugin");

    }

}
