// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.isc.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Settings;

/**
 * The platform's AI chat beside a form. Its chat control (ai_chat, client-side) sends the user's
 * messages ("send") and the model's function calls (event name = function name, arguments
 * {"id", "arguments"}). A message goes to the chat model (setting llm.url) with the plugin's system
 * prompt, skill index and buttons; the model's function calls are run here (page data, skills,
 * buttons) or by the plugin's own customEvent, whose setFunctionCallResponse answers goes back to
 * the model until it answers in text. Before that: no configured model calls onModelNotConfigured,
 * and getNoLicenseMessage refuses the chat.
 */
public abstract class AbstractAiChatFormPlugin extends AbstractFormPlugin {

    /** A function call from the chat: its id and its arguments. */
    public static class EventArgs {
        private final String functionCallId;
        private final Map<String, Object> arguments;

        @SuppressWarnings("unchecked")
        public EventArgs(CustomEventArgs e) {
            Map<String, Object> m = e.getEventArgs() == null || e.getEventArgs().isEmpty() ? Collections.emptyMap()
                    : JSON.parseObject(e.getEventArgs());
            functionCallId = m.get("id") == null ? null : String.valueOf(m.get("id"));
            Object a = m.get("arguments");
            arguments = a instanceof Map ? (Map<String, Object>) a
                    : a instanceof String && !((String) a).isEmpty() ? JSON.parseObject((String) a) : new LinkedHashMap<>();
        }

        public String getFunctionCallId() {
            return functionCallId;
        }

        public Map<String, Object> getFunctionArguments() {
            return arguments;
        }

        public Object get(String key) {
            return arguments.get(key);
        }
    }

    private static final String HISTORY = "ai_chat_history";
    private final Map<String, String> responses = new LinkedHashMap<>();

    protected abstract MetaExt getMetaExt();

    protected abstract String getSystemPrompt();

    protected abstract String getWelcome();

    protected abstract String getFirstQuestion();

    protected abstract String getScenario();

    /** Null when the chat may be used, else why not. */
    protected String getNoLicenseMessage() {
        return null;
    }

    /** The chat model configured for this application; empty when none is. */
    protected String getModelProvider() {
        return null;
    }

    protected void onModelNotConfigured() {
    }

    /** The operations the model may run, by operate key, with their captions. */
    protected Map<String, String> getButtons() {
        return Collections.emptyMap();
    }

    protected String getSkills() {
        return null;
    }

    protected String getSkill(String name) {
        return null;
    }

    protected void saveSkill(String filename, String summary, String content) {
    }

    /** Answers a function call of the model. */
    protected void setFunctionCallResponse(String content, String functionCallId) {
        responses.put(functionCallId, content);
        CustomControl chat = getControl("ai_chat");
        if (chat != null) {
            chat.getState().put("response " + functionCallId, content);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CustomControl chat = getControl("ai_chat");
        if (chat != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("scenario", getScenario());
            data.put("welcome", getWelcome());
            data.put("question", getFirstQuestion());
            chat.setData(data);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        if ("send".equals(name)) {
            send(e.getEventArgs());
            return;
        }
        EventArgs args = new EventArgs(e);
        if ("get_page_data".equals(name)) {
            setFunctionCallResponse(JSON.toJSONString(getMetaExt().getPageData(getView())), args.getFunctionCallId());
        } else if ("get_skill".equals(name)) {
            setFunctionCallResponse(getSkill(String.valueOf(args.get("name"))), args.getFunctionCallId());
        } else if ("save_skill".equals(name)) {
            saveSkill(String.valueOf(args.get("filename")), String.valueOf(args.get("summary")), String.valueOf(args.get("content")));
            setFunctionCallResponse("OK", args.getFunctionCallId());
        } else if ("click_button".equals(name) && getButtons().containsKey(String.valueOf(args.get("key")))) {
            boolean ok = getView().invokeOperation(String.valueOf(args.get("key"))).isSuccess();
            setFunctionCallResponse(ok ? "OK" : "FAILED", args.getFunctionCallId());
        }
    }

    private void send(String text) {
        String provider = getModelProvider();
        if (provider == null || provider.isEmpty()) {
            onModelNotConfigured();
            return;
        }
        String refusal = getNoLicenseMessage();
        if (refusal != null) {
            getView().showTipNotification(refusal);
            return;
        }
        List<Map<String, Object>> history = history();
        history.add(message("user", text));
        String answer = null;
        for (int round = 0; round < 5 && answer == null; round++) {
            List<Map<String, Object>> messages = new ArrayList<>();
            messages.add(message("system", systemText()));
            messages.addAll(history);
            Map<String, Object> reply = DeepseekAiUtil.chat(Settings.get("llm.url", "http://127.0.0.1:9202/"), null, provider,
                    messages, tools());
            List<?> calls = (List<?>) reply.get("tool_calls");
            if (calls == null || calls.isEmpty()) {
                answer = String.valueOf(reply.get("content"));
                history.add(message("assistant", answer));
                break;
            }
            Map<String, Object> asked = message("assistant", reply.get("content"));
            asked.put("tool_calls", calls);
            history.add(asked);
            for (Object c : calls) {
                Map<?, ?> call = (Map<?, ?>) c;
                Map<?, ?> fn = (Map<?, ?>) call.get("function");
                String id = String.valueOf(call.get("id"));
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("id", id);
                a.put("arguments", fn.get("arguments"));
                customEvent(new CustomEventArgs(getView(), "ai_chat", String.valueOf(fn.get("name")), JSON.toJSONString(a)));
                Map<String, Object> result = message("tool", responses.remove(id));
                result.put("tool_call_id", id);
                history.add(result);
            }
        }
        getPageCache().put(HISTORY, JSON.toJSONString(history));
        CustomControl chat = getControl("ai_chat");
        if (chat != null) {
            chat.getState().put("answer", answer);
        }
    }

    private String systemText() {
        StringBuilder sb = new StringBuilder();
        if (getSystemPrompt() != null) {
            sb.append(getSystemPrompt());
        }
        if (getSkills() != null) {
            sb.append("\n\n").append(getSkills());
        }
        for (Map.Entry<String, String> b : getButtons().entrySet()) {
            sb.append("\n- ").append(b.getKey()).append(": ").append(b.getValue());
        }
        return sb.toString();
    }

    private List<Map<String, Object>> tools() {
        List<Map<String, Object>> tools = new ArrayList<>();
        tools.add(tool("get_page_data"));
        tools.add(tool("get_skill", "name"));
        tools.add(tool("save_skill", "filename", "summary", "content"));
        if (!getButtons().isEmpty()) {
            tools.add(tool("click_button", "key"));
        }
        return tools;
    }

    private static Map<String, Object> tool(String name, String... params) {
        Map<String, Object> props = new LinkedHashMap<>();
        for (String p : params) {
            props.put(p, Collections.singletonMap("type", "string"));
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", props);
        Map<String, Object> fn = new LinkedHashMap<>();
        fn.put("name", name);
        fn.put("parameters", schema);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("type", "function");
        t.put("function", fn);
        return t;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> history() {
        String s = getPageCache().get(HISTORY);
        return s == null ? new ArrayList<>() : (List<Map<String, Object>>) (List<?>) JSON.parseArray(s);
    }

    private static Map<String, Object> message(String role, Object content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", role);
        m.put("content", content);
        return m;
    }
}
