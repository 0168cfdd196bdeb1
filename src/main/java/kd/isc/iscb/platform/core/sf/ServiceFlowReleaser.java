/*
 * Turns the editable design of a flow into a release and switches the design on or off. On the
 * main path, releaseDefine() calls generateFlowDefine(), which checks the diagram and gathers
 * number, name, start mode, variables and resources into one map. createReleaseFlow() then stores
 * that map as JSON on a new release record one version above the design. Only after that record is
 * saved is the design updated with the new version and the released flag. The nested Release
 * consumer runs the same path for each row of a list operation and reports all failures together.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Releases a designed flow (isc_service_flow): its variables, resources and diagram are checked and
 * written as a new version (isc_service_flow_r), which is what runs. Enabling and disabling act
 * on the designed flow.
 */
public final class ServiceFlowReleaser {

    private ServiceFlowReleaser() {
    }

    /** Checks and releases the flow; gives the id of the new release. */
    public static long releaseDefine(long flowId) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        if (flow == null) {
            throw new IscBizException(ResManager.loadKDString("服务流程不存在。", "ServiceFlowReleaser_0", "isc-iscb-platform-core"));
        }
        // All checks run before anything is saved, so a rejected diagram leaves both the design
        // and the releases untouched.
        Map<String, Object> define = generateFlowDefine(flow);
        DynamicObject released = createReleaseFlow(flow, define);
        // The release is saved first, and the design then takes its version; for example, design
        // version 2 gives release 3, and the design becomes 3 so the next release is 4.
        SaveServiceHelper.save(new DynamicObject[]{released});
        flow.set("version", released.get("version"));
        flow.set("is_released", Boolean.TRUE);
        flow.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{flow});
        return D.l(released.getPkValue());
    }

    /** The release structure of a designed flow; the diagram is checked on the way. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> generateFlowDefine(DynamicObject flow) {
        // On the design, define_json_tag holds the diagram alone. On the release, the same field
        // holds the whole define, with the diagram nested under "diagram".
        Map<String, Object> diagram = (Map<String, Object>) Json.toObject(flow.getString("define_json_tag"));
        if (diagram == null) {
            throw new IscBizException(ResManager.loadKDString("服务流程还没有流程图，请先设计流程图。", "ServiceFlowReleaser_1", "isc-iscb-platform-core"));
        }
        checkDiagram(diagram);
        Map<String, Object> define = new LinkedHashMap<>();
        define.put("flow", flow.getPkValue());
        // the read-only start node editors read the flow as flow_id, a resource by its id (text) and name (alias)
        define.put("flow_id", flow.getPkValue());
        define.put("number", flow.getString("number"));
        define.put("name", flow.getString("name"));
        define.put("init_mode", flow.getString("init_mode"));
        List<Map<String, Object>> variables = new ArrayList<>();
        for (DynamicObject row : flow.getDynamicObjectCollection("variables")) {
            Map<String, Object> v = new LinkedHashMap<>();
            String category = D.s(row.get("var_category"));
            v.put("name", row.getString("var_name"));
            v.put("title", row.getString("var_desc"));
            v.put("category", category);
            v.put("type", variableType(category, row.get("var_type")));
            v.put("is_array", row.getBoolean("is_array"));
            v.put("is_input", row.getBoolean("is_input_param"));
            v.put("is_output", row.getBoolean("is_output_param"));
            v.put("init_value", row.get("init_value"));
            variables.add(v);
        }
        define.put("variables", variables);
        List<Map<String, Object>> resources = new ArrayList<>();
        for (DynamicObject row : flow.getDynamicObjectCollection("resources")) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("alias", row.getString("res_alias"));
            r.put("category", row.getString("res_category"));
            Object ref = row.get("res_ref");
            // A reference loaded as a record gives its pk and its name as title. A raw value is
            // kept as it is, with a null title.
            r.put("ref", ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
            r.put("title", ref instanceof DynamicObject ? ((DynamicObject) ref).getString("name") : null);
            // The same duplication as flow_id: for example, ref 88 with alias "src" also gets id
            // "88" and name "src".
            r.put("id", D.s(r.get("ref")));
            r.put("name", r.get("alias"));
            resources.add(r);
        }
        define.put("resources", resources);
        define.put("diagram", diagram);
        return define;
    }

    /** Simple types are kept by their number (upper case), schemas by their id. */
    private static Object variableType(String category, Object type) {
        // A referenced type record is reduced to its pk; any other value is used as the id
        // directly.
        Object id = type instanceof DynamicObject ? ((DynamicObject) type).getPkValue() : type;
        // Only a simple-value category with an all-digit id is looked up. A found record gives its
        // number in upper case, and a missing record keeps the id.
        if ("isc_type_simple_value".equalsIgnoreCase(category) && id != null && D.s(id).matches("\\d+")) {
            DynamicObject simple = BusinessDataServiceHelper.loadSingle(D.l(id), "isc_type_simple_value");
            return simple == null ? id : D.s(simple.get("number")).toUpperCase();
        }
        return id;
    }

    /** One starter; known node and link types; links between existing nodes. */
    @SuppressWarnings("unchecked")
    private static void checkDiagram(Map<String, Object> diagram) {
        Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
        int starters = 0;
        // A diagram with no nodes map counts zero starters and so fails the one-starter check
        // below.
        for (Object o : nodes == null ? new ArrayList<>() : nodes.values()) {
            String type = D.s(((Map<String, Object>) o).get("type"));
            try {
                // A type not in NodeCategory throws IllegalArgumentException, and a missing type
                // throws NullPointerException. Both are reported as an unknown node type.
                if (NodeCategory.valueOf(type).isStarter()) {
                    starters++;
                }
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new IscBizException(String.format(ResManager.loadKDString("流程图中有未知类型的节点：%s。", "ServiceFlowReleaser_2", "isc-iscb-platform-core"), type));
            }
        }
        // Zero starters, or two or more, are both rejected.
        if (starters != 1) {
            throw new IscBizException(ResManager.loadKDString("流程图必须有且只有一个开始节点。", "ServiceFlowReleaser_3", "isc-iscb-platform-core"));
        }
        Map<String, Object> links = (Map<String, Object>) diagram.get("links");
        if (links != null) {
            for (Object o : links.values()) {
                Map<String, Object> link = (Map<String, Object>) o;
                // The lookup is run only to validate the link type. A missing type counts as
                // NormalTransition, and an unknown one throws IllegalArgumentException straight
                // out of the release.
                TransitionCategory.valueOf(D.s(link.get("type"), "NormalTransition"));
                // nodes cannot be null here, because a null nodes map already failed the starter
                // check.
                if (!nodes.containsKey(D.s(link.get("source"))) || !nodes.containsKey(D.s(link.get("target")))) {
                    throw new IscBizException(ResManager.loadKDString("流程图中有连线的源节点或目标节点不存在。", "ServiceFlowReleaser_4", "isc-iscb-platform-core"));
                }
            }
        }
    }

    /** A new, unsaved release of the flow with the next version. */
    public static DynamicObject createReleaseFlow(DynamicObject flow, Map<String, Object> define) {
        DynamicObject released = BusinessDataServiceHelper.newDynamicObject("isc_service_flow_r");
        released.set("flow", flow.getPkValue());
        released.set("number", flow.getString("number"));
        released.set("name", flow.getString("name"));
        // The version is the design's plus one; for example, 2 gives 3.
        released.set("version", D.i(flow.get("version")) + 1);
        released.set("init_mode", flow.getString("init_mode"));
        released.set("define_json_tag", Json.toString(define));
        // The creator is the user of the current request.
        released.set("creator", RequestContext.get().getCurrUserId());
        released.set("createtime", new Date());
        return released;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDiagramJson(long releasedId) {
        DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r");
        if (released == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("已发布的服务流程(%s)不存在。", "ServiceFlowParser_0", "isc-iscb-platform-core"), releasedId));
        }
        Map<String, Object> define = (Map<String, Object>) Json.toObject(released.getString("define_json_tag"));
        // Only the nested diagram is returned; variables and resources are left out.
        return (Map<String, Object>) define.get("diagram");
    }

    /** Only a released flow can be enabled; true once enabled. */
    public static boolean enableDefine(long flowId) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        // Whether the flow is released is decided by querying release records, not by the
        // is_released flag.
        if (ServiceFlowParser.findReleasedFlowId(flowId) == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("服务流程(%s)未发布，不能启用。", "ServiceFlowReleaser_5", "isc-iscb-platform-core"), flow.getString("number")));
        }
        // enable is stored as the text "1" here and "0" when disabled.
        flow.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{flow});
        return true;
    }

    /** True once disabled. */
    public static boolean disableDefine(long flowId) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        flow.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{flow});
        return true;
    }

    /**
     * The release operation of the flow list: each flow operated on is released as the designer
     * releases it; a flow that can't be released leaves the operation's successful ones and comes
     * back in its message.
     */
    public static final class Release implements BiConsumer<IFormView, OperationResult> {
        @Override
        public void accept(IFormView view, OperationResult result) {
            StringBuilder sb = new StringBuilder();
            // An explicit iterator lets failed ids be removed from the success list during the
            // loop.
            for (Iterator<Object> it = result.getSuccessPkIds().iterator(); it.hasNext(); ) {
                Object id = it.next();
                try {
                    releaseDefine(D.l(id));
                } catch (Exception e) {
                    // The design is reloaded with only id, name and number to label the message
                    // line, for example "Flow A(number = SF01):" followed by the error.
                    DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow", "id,name,number");
                    sb.append(flow.get("name")).append("(number = ").append(flow.get("number")).append("):").append(e.getMessage()).append("\r\n");
                    it.remove();
                }
            }
            // Any failure marks the whole result unsuccessful, while the ids left in the success
            // list stay released.
            if (sb.length() > 0) {
                result.setSuccess(false);
                result.setMessage(sb.toString());
            }
        }
    }
}
