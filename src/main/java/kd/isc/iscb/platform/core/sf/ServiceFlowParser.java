/*
 * Builds runtime Flow models from the JSON define stored on a release, and answers lookups on
 * them. getFlow() loads and parses a release on first use and then caches it by release id.
 * parse() copies the flow attributes, turns the resource rows into Resource objects by alias, and
 * adds variables, nodes and links in that order, attaching a parsed application to each data-flow
 * invoke node. The static helpers read those attributes back: a resource id by alias, the starter
 * node, an event starter's schema, and the newest release of a designed flow.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.parser.n.DataFlowInvokeParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.misc.Json;

/**
 * Turns a released flow (isc_service_flow_r, its define (define_json_tag) written by ServiceFlowReleaser) into a
 * Flow: variables with their definitions, nodes and links of the diagram. Parsed flows are kept
 * by released id, as a release never changes.
 */
public final class ServiceFlowParser {
    /**
     * Entries are never removed. If two threads miss at the same time, both parse and store, and
     * the later put replaces the earlier one.
     */
    private static final Map<Long, Flow> FLOWS = new ConcurrentHashMap<>();

    private ServiceFlowParser() {
    }

    public static Flow getFlow(long releasedId) {
        Flow flow = FLOWS.get(releasedId);
        if (flow == null) {
            DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r");
            if (released == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("已发布的服务流程(%s)不存在。",
                        "ServiceFlowParser_0", "isc-iscb-platform-core"), releasedId));
            }
            // The release's define_json_tag must hold a JSON map: the whole define written by
            // generateFlowDefine, not just the diagram.
            flow = parse(releasedId, (Map<String, Object>) Json.toObject(released.getString("define_json_tag")));
            FLOWS.put(releasedId, flow);
        }
        return flow;
    }

    @SuppressWarnings("unchecked")
    static Flow parse(long releasedId, Map<String, Object> define) {
        // The flow id is the release id as text; for example, 1001 becomes "1001".
        Flow flow = new Flow(String.valueOf(releasedId), D.s(define.get("name")));
        flow.setAttribute("flow", define.get("flow"));
        flow.setAttribute("number", define.get("number"));
        flow.setAttribute("init_mode", define.get("init_mode"));
        flow.setAttribute("resources", resources((List<Map<String, Object>>) define.get("resources")));
        // A define without a variables list fails here. Each variable keeps its whole define map
        // as the "define" attribute for later readers.
        for (Map<String, Object> v : (List<Map<String, Object>>) define.get("variables")) {
            Variable var = new VariableImpl(D.s(v.get("name")), D.s(v.get("title")), v.get("init_value"),
                    D.x(v.get("is_input")), D.x(v.get("is_output")));
            var.setAttribute("define", v);
            flow.addVariable(var);
        }
        Map<String, Object> diagram = (Map<String, Object>) define.get("diagram");
        Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
        for (Map.Entry<String, Object> e : nodes.entrySet()) {
            flow.addNode(e.getKey(), (Map<String, Object>) e.getValue());
            // The node is added before its application is parsed, because the parser is given the
            // node read back from the flow.
            if ("DataFlowInvoke".equals(D.s(((Map<String, Object>) e.getValue()).get("type")))) {
                flow.getNode(e.getKey()).setApplication(DataFlowInvokeParser.parse(flow, flow.getNode(e.getKey())));
            }
        }
        Map<String, Object> links = (Map<String, Object>) diagram.get("links");
        // Links are optional here, unlike the diagram and its nodes, which must be present.
        if (links != null) {
            for (Map.Entry<String, Object> e : links.entrySet()) {
                flow.addLink(e.getKey(), (Map<String, Object>) e.getValue());
            }
        }
        return flow;
    }

    /** The flow's resources by alias; a category no resource kind names is left out. */
    private static Map<String, Object> resources(List<Map<String, Object>> rows) {
        Map<String, Object> resources = new LinkedHashMap<>();
        // A null resource list yields an empty map.
        for (Map<String, Object> r : rows == null ? Collections.<Map<String, Object>>emptyList() : rows) {
            for (ResourceCategory category : ResourceCategory.values()) {
                // The category matches each category's entity type without regard to case. Rows
                // whose category matches none are skipped, and if two rows share an alias, the
                // later row wins.
                if (category.getEntityType().equalsIgnoreCase(D.s(r.get("category")))) {
                    resources.put(D.s(r.get("alias")), category.create(D.l(r.get("ref")), D.s(r.get("alias")), D.s(r.get("title"))));
                }
            }
        }
        return resources;
    }

    /** The id of the record a flow resource (by alias) names, or 0. */
    public static long getResourceId(Flow flow, String alias) {
        // A null alias, an unknown alias or a value that is not a Resource gives 0. Flows built by
        // parse always carry the resources map that this cast expects.
        Object r = alias == null ? null : ((Map<?, ?>) flow.getAttribute("resources")).get(alias);
        return r instanceof Resource ? ((Resource) r).getId() : 0L;
    }

    /** The id of the designed flow (isc_service_flow) a parsed release belongs to. */
    public static long getServiceFlowId(Flow flow) {
        return D.l(flow.getAttribute("flow"));
    }

    /** The newest release of a designed flow, or 0 if it was never released. */
    public static long findReleasedFlowId(long flowId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("isc_service_flow_r", "id,version",
                new QFilter[]{new QFilter("flow", "=", flowId)}, "version desc");
        // Sorting by version descending puts the newest release first; for example, versions 3, 2
        // and 1 give the id of version 3.
        return rows.isEmpty() ? 0L : D.l(rows.get(0).get("id"));
    }

    /** The id of the starter node: the node whose type ends with "Starter". */
    public static String getStartNodeId(Flow flow) {
        for (Map.Entry<String, Map<String, Object>> e : flow.getNodes().entrySet()) {
            // The match uses contains, so "EventStarterNew" also counts. The first such node in
            // the node map's iteration order wins, and a diagram with none is an error.
            if (D.s(e.getValue().get("type"), "").contains("Starter")) {
                return e.getKey();
            }
        }
        throw new IscBizException(ResManager.loadKDString("流程图缺少开始节点。", "ServiceFlowParser_1",
                "isc-iscb-platform-core"));
    }

    public static FlowStarter getStarter(Flow flow) {
        Map<String, Object> node = flow.getNode(getStartNodeId(flow));
        String type = D.s(node.get("type"));
        // Both event starter types get their schema resolved, so an alias in data_schema becomes
        // an id. Any other starter is wrapped as it is.
        if ("EventStarter".equals(type) || "EventStarterNew".equals(type)) {
            return new EventStarterParser.EventStarter(node, resolveSchema(flow, node));
        }
        return new FlowStarter(node);
    }

    /** A node's data_schema (a starter's, an event wait's): a schema id, or the alias of a schema resource of the flow. */
    @SuppressWarnings("unchecked")
    public static long resolveSchema(Flow flow, Map<String, Object> node) {
        Object schema = node.get("data_schema");
        // Only a string that is not all digits is tried as an alias, such as "orderSchema". A
        // digit-only string such as "42", or an alias with no resource, falls through to the
        // node's own schema reading.
        if (schema instanceof String && !D.s(schema).matches("\\d+")) {
            long id = getResourceId(flow, (String) schema);
            if (id != 0) {
                return id;
            }
        }
        return EventStarterParser.getSchemaId(node);
    }
}
