/*
 * Turns one OpenAPI 3 JSON document into SwaggerModel objects, one per path and method. parseMulti
 * parses the text into doc, checks the version, takes the first server URL and calls toModel for
 * each method present on every path. toModel gathers the parameters, the request body and a
 * success response, building each field tree with field, while resolve follows local $refs against
 * doc. doc is instance state set by parseMulti and read by resolve, so resolve works only after
 * parseMulti, and one parser object reads one document at a time.
 */
package kd.isc.iscb.platform.core.api.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerField;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Reads an OpenAPI 3 document (JSON) into one model per operation: query and path parameters,
 * headers, the JSON request body and the 2xx JSON response, local $refs resolved.
 */
public class SwaggerApiParser implements ApiParser {
    /**
     * The models of one path come out in this fixed order, get first, whatever order the document
     * used.
     */
    private static final String[] METHODS = {"get", "post", "put", "delete", "patch", "head", "options"};
    private JSONObject doc;

    @Override
    public Model parse(String text) {
        return parseMulti(text).get(0);
    }

    public List<Model> parseMulti(String text) {
        // OrderedField keeps key order, so paths, properties and responses are walked as written.
        doc = JSON.parseObject(text, Feature.OrderedField);
        String version = doc == null ? null : doc.getString("openapi");
        if (version == null || !version.startsWith("3.")) {
            throw new IscBizException("不是OpenAPI 3.0文档（openapi: " + version + "）。");
        }
        String server = "";
        JSONArray servers = doc.getJSONArray("servers");
        if (servers != null && !servers.isEmpty()) {
            server = servers.getJSONObject(0).getString("url");
            server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        }
        List<Model> models = new ArrayList<>();
        JSONObject paths = doc.getJSONObject("paths");
        if (paths == null) {
            return models;
        }
        for (Map.Entry<String, Object> p : paths.entrySet()) {
            JSONObject item = (JSONObject) p.getValue();
            for (String method : METHODS) {
                JSONObject op = item.getJSONObject(method);
                if (op != null) {
                    models.add(toModel(server, p.getKey(), method, item, op));
                }
            }
        }
        return models;
    }

    private SwaggerModel toModel(String server, String path, String method, JSONObject item, JSONObject op) {
        SwaggerModel m = new SwaggerModel();
        m.setUrl(path);
        m.setMethod(method.toUpperCase());
        m.setUrlItem(new UrlItem(server + path));
        String number = op.getString("operationId");
        if (number == null) {
            // Without an operationId the number is the last path segment, so "/pets/{id}" gives
            // "{id}".
            number = path.substring(path.lastIndexOf('/') + 1);
        }
        m.setNumber(number);
        m.setName(op.getString("summary") != null ? op.getString("summary") : number);
        List<Object> params = new ArrayList<>();
        // Path-level parameters come first, then the operation's own. Both are kept, so a name
        // declared at both levels yields two fields.
        if (item.getJSONArray("parameters") != null) {
            params.addAll(item.getJSONArray("parameters"));
        }
        if (op.getJSONArray("parameters") != null) {
            params.addAll(op.getJSONArray("parameters"));
        }
        for (Object o : params) {
            JSONObject param = resolve((JSONObject) o);
            // Each parameter starts a new $ref trail. Its description and example, when present,
            // replace those that field took from the schema.
            SwaggerField f = field(param.getString("name"), param.getJSONObject("schema"), new HashSet<>());
            f.setRequired(param.getBooleanValue("required"));
            if (param.getString("description") != null) {
                f.setDescription(param.getString("description"));
            }
            if (param.get("example") != null) {
                f.setExampleValue(param.get("example"));
            }
            String in = param.getString("in");
            // Header parameters go to headers, query and path ones share urlParams, and any other
            // "in" value, such as cookie, is dropped.
            if ("header".equals(in)) {
                m.getHeaders().add(f);
            } else if ("query".equals(in) || "path".equals(in)) {
                m.getUrlParams().add(f);
            }
        }
        JSONObject body = op.getJSONObject("requestBody");
        if (body != null) {
            m.setRequestBody(bodyFields(resolve(body)));
        }
        JSONObject responses = op.getJSONObject("responses");
        if (responses != null) {
            for (Map.Entry<String, Object> r : responses.entrySet()) {
                // The first key beginning with 2 in document order wins, so 200 comes before 201;
                // default and error codes are ignored.
                if (r.getKey().startsWith("2")) {
                    m.setResponses(bodyFields(resolve((JSONObject) r.getValue())));
                    break;
                }
            }
        }
        return m;
    }

    /** The properties of the JSON (or first) content's schema; an array root gives its items' properties. */
    private List<SwaggerField> bodyFields(JSONObject body) {
        JSONObject content = body.getJSONObject("content");
        // No content gives an empty list; application/json is preferred, otherwise the first media
        // type listed is used.
        if (content == null || content.isEmpty()) {
            return new ArrayList<>();
        }
        JSONObject media = content.getJSONObject("application/json");
        if (media == null) {
            media = (JSONObject) content.values().iterator().next();
        }
        SwaggerField root = field("", media.getJSONObject("schema"), new HashSet<>());
        // A root without properties, such as a plain string schema or an array of strings, yields
        // no fields.
        return root.getProperties() == null ? new ArrayList<>() : root.getProperties();
    }

    private SwaggerField field(String name, JSONObject schema, Set<String> refs) {
        SwaggerField f = new SwaggerField();
        f.setName(name);
        if (schema == null) {
            f.setType("string");
            return f;
        }
        String ref = schema.getString("$ref");
        if (ref != null) {
            // refs holds the $refs followed on the way down from the root. For a schema A with a
            // property pointing back to A, the second A becomes an object with no properties
            // instead of recursing.
            if (refs.contains(ref)) {
                f.setType("object");
                return f;
            }
            // The set is copied before adding, so a ref seen in one branch does not cut off a
            // sibling branch.
            refs = new HashSet<>(refs);
            refs.add(ref);
            schema = resolve(schema);
        }
        if ("array".equals(schema.getString("type"))) {
            f.setArray(true);
            // An array takes its element's type, properties and required names, keeps the same
            // name and only adds the array flag.
            SwaggerField items = field(name, schema.getJSONObject("items"), refs);
            f.setType(items.getType());
            f.setProperties(items.getProperties());
            f.setRequiredProperties(items.getRequiredProperties());
        } else {
            String type = schema.getString("type");
            String format = schema.getString("format");
            // integer becomes long with int64 and int otherwise, string with date-time becomes
            // date-time, and number with double becomes double. No type with properties becomes
            // object; anything else keeps the OpenAPI type, which may be null.
            f.setType("integer".equals(type) ? ("int64".equals(format) ? "long" : "int")
                    : "string".equals(type) && "date-time".equals(format) ? "date-time"
                    : "number".equals(type) && "double".equals(format) ? "double"
                    : type == null && schema.containsKey("properties") ? "object" : type);
            JSONObject props = schema.getJSONObject("properties");
            if (props != null) {
                List<SwaggerField> list = new ArrayList<>();
                for (Map.Entry<String, Object> e : props.entrySet()) {
                    list.add(field(e.getKey(), (JSONObject) e.getValue(), refs));
                }
                f.setProperties(list);
                JSONArray req = schema.getJSONArray("required");
                f.setRequiredProperties(req == null ? Collections.emptyList() : req.toJavaList(String.class));
            }
        }
        if (schema.getString("description") != null) {
            f.setDescription(schema.getString("description"));
        }
        f.setDefaultValue(schema.get("default"));
        f.setExampleValue(schema.get("example"));
        return f;
    }

    /** Follows a local "$ref" (#/a/b/c) to the object it names. */
    private JSONObject resolve(JSONObject o) {
        // Chains are followed down to an object that is not a reference:
        // "#/components/schemas/Pet" walks doc, components, schemas, Pet. Each segment is
        // unescaped as a JSON Pointer, ~1 to / and then ~0 to ~, and a missing step fails.
        String ref = o.getString("$ref");
        if (ref == null) {
            return o;
        }
        if (!ref.startsWith("#/")) {
            throw new IscBizException("不支持外部引用：" + ref);
        }
        Object cur = doc;
        for (String part : ref.substring(2).split("/")) {
            cur = cur instanceof JSONObject ? ((JSONObject) cur).get(part.replace("~1", "/").replace("~0", "~")) : null;
        }
        if (!(cur instanceof JSONObject)) {
            throw new IscBizException("无法解析引用：" + ref);
        }
        return resolve((JSONObject) cur);
    }
}
