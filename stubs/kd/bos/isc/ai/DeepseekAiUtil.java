// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.isc.ai;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** The platform's calls of a chat model over its OpenAI-style HTTP API, and merging of JSON objects. */
public class DeepseekAiUtil {

    /** Merges delta into target: nested objects key by key, other values replace; a null value removes the key. */
    @SuppressWarnings("unchecked")
    public static void merge(Map<String, Object> delta, Map<String, Object> target) {
        for (Map.Entry<String, Object> e : delta.entrySet()) {
            Object old = target.get(e.getKey());
            if (e.getValue() == null) {
                target.remove(e.getKey());
            } else if (e.getValue() instanceof Map && old instanceof Map) {
                merge((Map<String, Object>) e.getValue(), (Map<String, Object>) old);
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Posts a chat request (model, messages, tools) to BASEURL/v1/chat/completions and gives the
     * first choice's message: role, content and any tool_calls.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> chat(String baseUrl, String apiKey, String model, List<Map<String, Object>> messages,
            List<Map<String, Object>> tools) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", messages);
        if (tools != null && !tools.isEmpty()) {
            body.put("tools", tools);
        }
        String url = baseUrl.endsWith("/") ? baseUrl + "v1/chat/completions" : baseUrl + "/v1/chat/completions";
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body), StandardCharsets.UTF_8));
        if (apiKey != null && !apiKey.isEmpty()) {
            req.header("Authorization", "Bearer " + apiKey);
        }
        try {
            HttpResponse<String> resp = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (resp.statusCode() / 100 != 2) {
                throw new IllegalStateException("model service " + url + " answered HTTP " + resp.statusCode() + ": " + resp.body());
            }
            Map<String, Object> answer = JSON.parseObject(resp.body());
            List<Map<String, Object>> choices = (List<Map<String, Object>>) answer.get("choices");
            return (Map<String, Object>) choices.get(0).get("message");
        } catch (java.io.IOException e) {
            throw new IllegalStateException("model service " + url + " can't be reached: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
