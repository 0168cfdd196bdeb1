/*
 * Wraps the map that describes a flow's starter node, and lists the start modes, each tied to the
 * starter node type a new flow's default diagram begins with. Type.defaultDiagram() builds that
 * two-node diagram as JSON. It uses the same count, nodes and links shape that ServiceFlowReleaser
 * checks and ServiceFlowParser reads.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

/**
 * How a released flow is started: by its starter node (the node whose type ends with
 * "Starter"). Type is the flow's init_mode, each with the starter node type of its default diagram.
 */
public class FlowStarter {
    private final Map<String, Object> nodeInfo;

    public FlowStarter(Map<String, Object> nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public Map<String, Object> getNodeInfo() {
        return nodeInfo;
    }

    public enum Type {
        MANUAL("ManualStarter"), EVENT("EventStarter"), TIMER("TimerStarter"), SUB_FLOW("SubFlowStarter"),
        MESSAGE("MessageStarter");

        private final String starterNode;

        Type(String starterNode) {
            this.starterNode = starterNode;
        }

        public String getStarterNode() {
            return starterNode;
        }

        /** A start node "1" joined by one link to an end node "2", as JSON. */
        public String defaultDiagram() {
            Map<String, Object> diagram = new LinkedHashMap<>();
            Map<String, Object> nodes = new LinkedHashMap<>();
            // Node ids and the link id are the strings "1" to "3". "count" is the number of ids
            // used so far, which is why it is "3" here.
            nodes.put("1", node("1", starterNode, 120, 130));
            nodes.put("2", node("2", "End", 120, 440));
            diagram.put("count", "3");
            diagram.put("nodes", nodes);
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("id", "3");
            link.put("type", "NormalTransition");
            link.put("source", "1");
            link.put("target", "2");
            Map<String, Object> links = new LinkedHashMap<>();
            links.put("3", link);
            diagram.put("links", links);
            return Json.toString(diagram);
        }

        private static Map<String, Object> node(String id, String type, int x, int y) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", id);
            node.put("type", type);
            // The title depends on the type: a type ending in "Starter" gets the start title, and
            // any other type gets the end title.
            node.put("title", type.endsWith("Starter") ? "开始" : "结束");
            // The coordinate is built as JSON text and parsed, so it has the same map form as a
            // parsed diagram. With x 120, the start node at y 130 sits above the end node at y
            // 440, and both are 200 wide and 45 high.
            node.put("coordinate", Json.toObject("{\"x\":" + x + ",\"y\":" + y + ",\"height\":45,\"width\":200}"));
            return node;
        }
    }
}
