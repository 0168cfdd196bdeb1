// Stand-in for the log search server (an Elasticsearch-like service that cannot be had here): a
// plain in-memory document store with a small part of that service's HTTP API. See README, "Stand-ins".
package standin.search;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.Settings;

/**
 * Serves, on 127.0.0.1 at the port of the setting log.search.url:
 * PUT /INDEX/_doc/ID (stores the JSON body as the document), GET /INDEX/_doc/ID ({found, _id, _source}),
 * DELETE /INDEX/_doc/ID, and POST /INDEX/_search with {query: {match_all: {}} | {term: {FIELD: VALUE}}
 * | {bool: {must: [term...]}}, from, size}, answering {hits: {total: {value}, hits: [{_id, _source}]}}
 * in id order. Documents live as long as the process.
 */
public final class LogSearchServer {
    private static final Map<String, ConcurrentSkipListMap<String, JSONObject>> INDICES = new ConcurrentHashMap<>();
    private static HttpServer server;

    private LogSearchServer() {
    }

    /** Starts the server once; when the configured port is taken, on a free port, and the setting follows it. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        server = standin.LocalHttpServer.start("log.search.url", "http://127.0.0.1:9201/", "/", LogSearchServer::handle);
    }

    /** Drops every document, as a new server. */
    public static void clear() {
        INDICES.clear();
    }

    private static void handle(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        String method = x.getRequestMethod();
        try {
            // POST /INDEX/_doc with no id falls through to the 400 answer here, whereas
            // Elasticsearch stores the document under a generated id.
            if (path.length == 3 && "_doc".equals(path[1])) {
                ConcurrentSkipListMap<String, JSONObject> index = INDICES.computeIfAbsent(path[0], k -> new ConcurrentSkipListMap<>());
                switch (method) {
                    case "PUT":
                    case "POST":
                        index.put(path[2], JSON.parseObject(body(x)));
                        // Always reports created, even when the id already held a document;
                        // Elasticsearch answers updated in that case.
                        answer(x, 200, new JSONObject().fluentPut("_id", path[2]).fluentPut("result", "created"));
                        return;
                    case "GET": {
                        JSONObject doc = index.get(path[2]);
                        answer(x, doc == null ? 404 : 200, new JSONObject().fluentPut("_id", path[2])
                                .fluentPut("found", doc != null).fluentPut("_source", doc));
                        return;
                    }
                    case "DELETE": {
                        JSONObject doc = index.remove(path[2]);
                        answer(x, doc == null ? 404 : 200, new JSONObject().fluentPut("_id", path[2])
                                .fluentPut("result", doc == null ? "not_found" : "deleted"));
                        return;
                    }
                    default:
                        break;
                }
            } else if (path.length == 2 && "_search".equals(path[1])) {
                // A missing index gives an empty hit list with status 200 here; Elasticsearch
                // answers 404 with index_not_found_exception.
                answer(x, 200, search(INDICES.getOrDefault(path[0], new ConcurrentSkipListMap<>()), JSON.parseObject(body(x))));
                return;
            }
            answer(x, 400, new JSONObject().fluentPut("error", "unsupported request " + method + " " + x.getRequestURI()));
        } catch (RuntimeException e) {
            answer(x, 400, new JSONObject().fluentPut("error", String.valueOf(e.getMessage())));
        }
    }

    private static JSONObject search(Map<String, JSONObject> index, JSONObject req) {
        JSONObject query = req == null ? null : req.getJSONObject("query");
        List<JSONObject> terms = new ArrayList<>();
        // Only term and bool.must are read here, unlike Elasticsearch. Any other query, such as
        // match or range, and bool's filter and must_not, match every document. Term values are
        // compared as plain strings with no text analysis.
        if (query != null && query.containsKey("term")) {
            terms.add(query.getJSONObject("term"));
        } else if (query != null && query.containsKey("bool")) {
            JSONArray must = query.getJSONObject("bool").getJSONArray("must");
            for (int i = 0; must != null && i < must.size(); i++) {
                terms.add(must.getJSONObject(i).getJSONObject("term"));
            }
        }
        int from = req == null || req.getInteger("from") == null ? 0 : req.getInteger("from");
        int size = req == null || req.getInteger("size") == null ? 10 : req.getInteger("size");
        JSONArray hits = new JSONArray();
        int total = 0;
        for (Map.Entry<String, JSONObject> e : index.entrySet()) {
            boolean match = true;
            for (JSONObject term : terms) {
                for (String field : term.keySet()) {
                    match &= String.valueOf(term.get(field)).equals(String.valueOf(e.getValue().get(field)));
                }
            }
            if (match) {
                if (total >= from && hits.size() < size) {
                    hits.add(new JSONObject().fluentPut("_id", e.getKey()).fluentPut("_source", e.getValue()));
                }
                total++;
            }
        }
        return new JSONObject().fluentPut("hits", new JSONObject().fluentPut("total",
                new JSONObject().fluentPut("value", total)).fluentPut("hits", hits));
    }

    private static String body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange x, int code, JSONObject body) throws IOException {
        byte[] b = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
