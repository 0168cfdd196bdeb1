/*
 * Describes flow diagram elements to the AI assistant from two category enums, NodeCategory and
 * TransitionCategory. getFlowElementTypes lists every constant name as JSON. getNodeSchema and
 * getLinkSchema describe one type by its name, and the plural methods map a list of names through
 * them. The property lists are fixed for nodes and for links, whatever the type.
 */
package kd.isc.iscb.platform.core.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * What the service-flow AI assistant learns of flow diagrams: the element types (node and link
 * categories), and the schema of one: its type, kind, editor form and the properties a diagram
 * element of it holds (id, type, title and position for nodes; id, type, source, target and
 * condition for links).
 */
public final class ServiceFlowExtHandler {

    private ServiceFlowExtHandler() {
    }

    public static String getFlowElementTypes() {
        List<String> nodes = new ArrayList<>();
        // values() keeps declaration order, so the lists come out the same on every call.
        for (NodeCategory c : NodeCategory.values()) {
            nodes.add(c.name());
        }
        List<String> links = new ArrayList<>();
        for (TransitionCategory c : TransitionCategory.values()) {
            links.add(c.name());
        }
        // A LinkedHashMap keeps nodes before links in the JSON.
        Map<String, Object> types = new LinkedHashMap<>();
        types.put("nodes", nodes);
        types.put("links", links);
        return Json.toString(types);
    }

    public static Map<String, Object> getNodeSchema(String type) {
        NodeCategory c;
        // valueOf needs the exact constant name; a wrong or null name becomes a business exception
        // that names the type.
        try {
            c = NodeCategory.valueOf(type);
        } catch (RuntimeException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的流程节点类型：%s", "ServiceFlowExtHandler_0",
                    "isc-iscb-platform-core"), type));
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", c.name());
        // kind is starter for categories whose isStarter is true, and node otherwise.
        schema.put("kind", c.isStarter() ? "starter" : "node");
        schema.put("editor", c.getEditorForm());
        // Nodes carry a position (x, y), while links name their source and target instead.
        schema.put("properties", props("id", "type", "title", "x", "y"));
        return schema;
    }

    public static Map<String, Object> getLinkSchema(String type) {
        TransitionCategory c;
        try {
            c = TransitionCategory.valueOf(type);
        } catch (RuntimeException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的流程连线类型：%s", "ServiceFlowExtHandler_1",
                    "isc-iscb-platform-core"), type));
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", c.name());
        schema.put("kind", "link");
        schema.put("editor", c.getEditorForm());
        schema.put("properties", props("id", "type", "source", "target", "condition"));
        return schema;
    }

    public static List<Map<String, Object>> getNodeSchemas(List<String> types) {
        List<Map<String, Object>> out = new ArrayList<>();
        // One unknown name aborts the whole list with getNodeSchema's exception, so no partial
        // result comes back.
        for (String t : types) {
            out.add(getNodeSchema(t));
        }
        return out;
    }

    public static List<Map<String, Object>> getLinkSchemas(List<String> types) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String t : types) {
            out.add(getLinkSchema(t));
        }
        return out;
    }

    /**
     * Each call makes a new list, so no two schemas share one.
     */
    private static List<String> props(String... names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            out.add(n);
        }
        return out;
    }
}
