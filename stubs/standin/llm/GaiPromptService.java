// Stand-in for the platform's GAI prompt service (cloud "ai", app "gai"): it fills a stored prompt
// and asks the language model (standin.llm.LanguageModelServer, setting llm.url). See README, "Stand-ins".
package standin.llm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Settings;
import kd.bos.host.Store;
import kd.bos.isc.ai.DeepseekAiUtil;

/**
 * A prompt is a gai_prompt record: its prompt_tag (else prompt) is the system message, with each
 * ${var} replaced by the caller's input of that name; language_model names the model. syncCall
 * asks once; syncCallUseHistoryMsg also sends the session's earlier exchanges (the last
 * remembercount of them). The answer is {success, data: {llmValue}} or {success: false, message}.
 */
public class GaiPromptService {
    private final Map<String, List<Map<String, Object>>> sessions = new ConcurrentHashMap<>();

    public Map<String, Object> syncCall(Long promptId, String text, Map<String, String> input) {
        return call(null, promptId, text, input);
    }

    public Map<String, Object> syncCallUseHistoryMsg(String sessionId, Long promptId, String text, Map<String, String> input) {
        return call(sessionId, promptId, text, input);
    }

    private Map<String, Object> call(String sessionId, Long promptId, String text, Map<String, String> input) {
        Map<String, Object> result = new LinkedHashMap<>();
        DynamicObject prompt = promptId == null || promptId == 0 || !Store.isEntity("gai_prompt") ? null : Store.load(promptId, "gai_prompt");
        if (prompt == null) {
            result.put("success", false);
            result.put("message", "prompt " + promptId + " does not exist");
            return result;
        }
        String system = prompt.getString("prompt_tag") != null ? prompt.getString("prompt_tag") : prompt.getString("prompt");
        system = system == null ? "" : system;
        if (input != null) {
            for (Map.Entry<String, String> e : input.entrySet()) {
                system = system.replace("${" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
            }
        }
        List<Map<String, Object>> history = sessionId == null ? new ArrayList<>() : sessions.computeIfAbsent(sessionId, k -> new ArrayList<>());
        int keep = Math.max(prompt.getInt("remembercount"), 0) * 2;
        List<Map<String, Object>> messages = new ArrayList<>();
        messages.add(message("system", system));
        messages.addAll(history.subList(Math.max(0, history.size() - keep), history.size()));
        messages.add(message("user", text));
        try {
            Map<String, Object> reply = DeepseekAiUtil.chat(Settings.get("llm.url", "http://127.0.0.1:9202/"), null,
                    prompt.getString("language_model"), messages, null);
            String answer = String.valueOf(reply.get("content"));
            if (sessionId != null) {
                history.add(message("user", text));
                history.add(message("assistant", answer));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("llmValue", answer);
            result.put("success", true);
            result.put("data", data);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    private static Map<String, Object> message(String role, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", role);
        m.put("content", content);
        return m;
    }
}
