/*
 * Configures the AI chat for the connection-type form. The system prompt is read from the
 * classpath file isc/ai/prompt/connection_type.md, or is empty when that file is absent. The skill
 * index is connection_type.md, and the welcome and first-question texts are localized strings. The
 * scenario key is connection_type.
 */
package kd.isc.iscb.formplugin.ai;

import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.NetUtil;

public class ConnectionTypeAiChatFormPlugin extends AbstractIscAiChatFormPlugin {

    @Override
    protected String getSkillsFileName() {
        return "connection_type.md";
    }

    @Override
    protected String getSystemPrompt() {
        InputStream is = getClass().getClassLoader().getResourceAsStream("isc/ai/prompt/connection_type.md");
        try {
            // A missing resource gives an empty prompt instead of null, and the stream is always
            // closed.
            return (is == null) ? "" : NetUtil.readText(is, "utf-8");
        } finally {
            DbUtil.close(is);
        }
    }

    @Override
    protected String getWelcome() {
        return ResManager.loadKDString(
                "您好，我是集成云连接类型配置AI助手，我可以根据第三方Web系统的登录API的描述，协助您配置连接类型。",
                "ConnectionTypeAiChatFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    @Override
    protected String getFirstQuestion() {
        return ResManager.loadKDString(
                "请根据下面 xxx系统 的登录API描述在当前页面配置连接类型。\r\n\r\n ...",
                "ConnectionTypeAiChatFormPlugin_2", "isc-iscb-platform-formplugin");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Only delegates to the base handling.
        super.customEvent(e);
    }

    @Override
    protected String getScenario() {
        return "connection_type";
    }
}
