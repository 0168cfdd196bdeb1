// Stand-in for the language-model service (a chat model that cannot be had here): a plain HTTP
// server with the OpenAI-style chat API that answers from the request it is given. See README, "Stand-ins".
package standin.llm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Settings;

/**
 * Serves POST /v1/chat/completions on 127.0.0.1 at the port of the setting llm.url. It has no
 * knowledge of its own; its answer is made of the request:
 * <ul>
 * <li>the last message is a tool result: the answer is the results of the tools it asked for;</li>
 * <li>the last user message is "/NAME {json}": it calls the function NAME with those arguments;</li>
 * <li>otherwise: the answer repeats the user message, followed by the values the system message
 * gave it (the lines "key: value" and the JSON objects of the prompt's input variables).</li>
 * </ul>
 */
public final class LanguageModelServer {
    private static HttpServer server;
    private static final AtomicLong CALLS = new AtomicLong();

    private LanguageModelServer() {
    }

    /** Starts the server once; when the configured port is taken, on a free port, and the setting follows it. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        server = standin.LocalHttpServer.start("llm.url", "http://127.0.0.1:9202/", "/v1/chat/completions", LanguageModelServer::handle);
    }

    private static void handle(HttpExchange x) throws IOException {
        byte[] out;
        int status = 200;
        try {
            JSONObject req = JSON.parseObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            out = JSON.toJSONString(answer(req)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = ("{\"error\":{\"message\":" + JSON.toJSONString(String.valueOf(e)) + "}}").getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** The chat completion of a request. */
    static Map<String, Object> answer(JSONObject req) {
        JSONArray messages = req.getJSONArray("messages");
        JSONObject last = messages.getJSONObject(messages.size() - 1);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("role", "assistant");
        if ("tool".equals(last.getString("role"))) {
            StringBuilder sb = new StringBuilder();
            for (int i = messages.size() - 1; i >= 0 && "tool".equals(messages.getJSONObject(i).getString("role")); i--) {
                sb.insert(0, messages.getJSONObject(i).getString("content") + "\n");
            }
            msg.put("content", sb.toString().trim());
        } else {
            String text = lastUser(messages);
            // Any "/NAME" text becomes a call of NAME, with the rest passed unchecked as its
            // arguments string, whether or not the request lists such a tool. The OpenAI chat API
            // only calls tools that the request declares.
            if (text != null && text.startsWith("/") && text.length() > 1) {
                String[] parts = text.substring(1).split("\\s+", 2);
                Map<String, Object> fn = new LinkedHashMap<>();
                fn.put("name", parts[0]);
                fn.put("arguments", parts.length > 1 ? parts[1] : "{}");
                Map<String, Object> call = new LinkedHashMap<>();
                call.put("id", "call_" + CALLS.incrementAndGet());
                call.put("type", "function");
                call.put("function", fn);
                List<Object> calls = new ArrayList<>();
                calls.add(call);
                msg.put("content", null);
                msg.put("tool_calls", calls);
            } else {
                msg.put("content", echo(text, system(messages)));
            }
        }
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put("index", 0);
        choice.put("message", msg);
        choice.put("finish_reason", msg.containsKey("tool_calls") ? "tool_calls" : "stop");
        List<Object> choices = new ArrayList<>();
        choices.add(choice);
        // The reply has no created or usage fields. A request with stream set to true still gets
        // this single JSON body, where the OpenAI API would send server-sent events.
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("id", "chatcmpl-" + CALLS.incrementAndGet());
        resp.put("object", "chat.completion");
        resp.put("model", req.getString("model"));
        resp.put("choices", choices);
        return resp;
    }

    private static String lastUser(JSONArray messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                return messages.getJSONObject(i).getString("content");
            }
        }
        return null;
    }

    private static String system(JSONArray messages) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            if ("system".equals(messages.getJSONObject(i).getString("role"))) {
                sb.append(messages.getJSONObject(i).getString("content")).append('\n');
            }
        }
        return sb.toString();
    }

    /** The user's text, then each line of the system message that carries a value ("key: value" or JSON). */
    private static String echo(String text, String system) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        for (String line : system.split("\n")) {
            String l = line.trim();
            if (l.startsWith("{") || l.startsWith("[") || l.matches("^[\\w.$-]+\\s*[:：].+")) {
                sb.append('\n').append(l);
            }
        }
        return sb.toString();
    }
}
