/*
 * Form-side helpers for the service-flow diagram editor and its node, link and block configuration
 * forms. The diagram definition lives as a JSON string in a distributed cache keyed by page id
 * plus "/sf": saveDefineToCache writes it, and the lookups parse a fresh map from it, so they fail
 * or return null once it is gone. Node and link ids from the diagram are looked up in that
 * definition and enriched with the flow id, released id and editable flag taken from the host
 * form's custom parameters. The result is then shown as a dialog, a tab, or a panel placed into
 * the "editor" container. Read-only monitoring views also load a process instance's runtime
 * properties and rank its nodes by elapsed time to pick an improvement tip.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.StringUtil;

public class Util implements Const {
    public static final String META_JS = "meta.js";

    /**
     * Elements whose type name ends in "Transition" are links and are resolved through
     * TransitionCategory; any other type is a node resolved through NodeCategory. valueOf throws
     * for a name neither enum declares, and id must exist at the top level of the cached
     * definition's links or nodes, because wrap writes into the map it finds. Only node editors
     * also receive the sub-flow and loop-block context.
     */
    static void openEditor(AbstractFormPlugin form, String event, Map<String, Object> params, boolean editable) {
        String type = (String) params.get("type");
        Object id = params.get("id");
        Map<String, Object> define = getDefineFromCache(form);
        Object flow = form.getView().getFormShowParameter().getCustomParam("flow");
        Object released_id = form.getView().getFormShowParameter().getCustomParam("released_id");
        if (type.endsWith("Transition")) {
            String editor = TransitionCategory.valueOf(type).getEditorForm();
            FormOpener.showForm(form, editor, ResManager.loadKDString("转移配置", "Util_16", "isc-iscb-platform-formplugin", new Object[0]), wrap(findLink(define, id), editable, flow, released_id), event, false);
        } else {
            String editor = NodeCategory.valueOf(type).getEditorForm();
            Map<String, Object> wrap = wrap(findNode(define, id), editable, flow, released_id);
            Util.subFlowWrap(form, wrap);
            loopBlockWrap(form, wrap);
            FormOpener.showForm(form, editor, ResManager.loadKDString("节点配置", "Util_17", "isc-iscb-platform-formplugin", new Object[0]), wrap, event, false);
        }

    }

    /**
     * Opens the form named by the input "type" inside the host page's "scfv2box-" element. The
     * page id is taken from the input instead of being generated, so the caller already knows
     * which view to address later. The close callback action id is also supplied by the caller.
     */
    static void flowDebugInsertScript(AbstractFormPlugin form, Map<String, Object> inputParams) {
        FormShowParameter param = new FormShowParameter();
        param.setPageId(D.s(inputParams.get("pageId")));
        param.setFormId(D.s(inputParams.get("type")));
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("editor");
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", "scfv2box-" + form.getView().getPageId());
        param.getOpenStyle().setCustParam(customParams);
        param.setCloseCallBack(new CloseCallBack(form, D.s(inputParams.get("callback"))));
        form.getView().showForm(param);
    }

    /**
     * Read-only debug view of a node or link. The branches differ only in which enum supplies the
     * editor form, and both use "debug_view_node" as the event in the data and as the close
     * action. The lookup uses wrapNodeOrLinkEditorData, so nodes nested inside blocks or sub-flows
     * are found too.
     */
    static void flowDebugInsertNodeView(AbstractFormPlugin form, Map<String, Object> params) {
        String type = (String) params.get("type");
        String event = "debug_view_node";
        if (type.endsWith("Transition")) {
            String editor = TransitionCategory.valueOf(type).getEditorForm();
            params = wrapNodeOrLinkEditorData(form, event, params, false);
            insertViewContainer(form, editor, event, params, false);
        } else {
            String editor = NodeCategory.valueOf(type).getEditorForm();
            params = wrapNodeOrLinkEditorData(form, event, params, false);
            insertViewContainer(form, editor, event, params, false);
        }
    }

    /**
     * The "editor" target key and the "scfv2box-" plus host page id element together place the
     * form inside the diagram page instead of a separate window; the other container helpers in
     * this class use the same pair.
     */
    private static void insertViewContainer(AbstractFormPlugin form, String entity, String event, Map<String, Object> params, boolean editable) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.setCustomParams(params);
        param.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        param.setShowTitle(false);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("editor");
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", "scfv2box-" + form.getView().getPageId());
        param.getOpenStyle().setCustParam(customParams);
        param.setCloseCallBack(new CloseCallBack(form, event));
        form.getView().showForm(param);
    }

    /**
     * The scene decides what goes into the panel: "view_property" sends only the flow id under
     * PROPERTY, "view_node_or_link" only the enriched cell under CELL, and "view_prop_and_node"
     * both. For any other scene paramMap stays empty.
     */
    static void openInnerViewPanel(AbstractFormPlugin form, String event, Map<String, Object> params, boolean editable, String scene) {
        Map<String, Object> paramMap = new HashMap<>();
        if ("view_property".equals(scene)) {
            Object id = form.getView().getFormShowParameter().getCustomParams().get("flow");
            Map<String, Object> param = new HashMap<>();
            param.put("MUTEX_OBJ_ID", id);
            paramMap.put("PROPERTY", param);
        } else if ("view_prop_and_node".equals(scene)) {
            Object id = form.getView().getFormShowParameter().getCustomParams().get("flow");
            Map<String, Object> param = new HashMap<>();
            param.put("MUTEX_OBJ_ID", id);
            paramMap.put("PROPERTY", param);
            paramMap.put("CELL", wrapNodeOrLinkEditorData(form, event, params, editable));
            // In edit mode, any node or link configuration page already open is told to auto-save
            // before its content is replaced by the newly selected cell.
            if (editable) {
                flowServiceCheckPrevInnerViewConfigIsChanged(form, params);
            }
        } else if ("view_node_or_link".equals(scene)) {
            paramMap.put("CELL", wrapNodeOrLinkEditorData(form, event, params, editable));
            if (editable) {
                flowServiceCheckPrevInnerViewConfigIsChanged(form, params);
            }
        }

        // With no container page id cached, a new container is inserted. Otherwise the existing
        // container is reused by invoking an operation on it and sending the action to the client,
        // and a new one is inserted only when that view no longer exists. The cell JSON is cached
        // first so the container can read the current selection, and in this branch it is written
        // even for "view_property", where there is no CELL.
        if (null == form.getView().getPageCache().get("flow_inner_container_page_id")) {
            form.getView().getPageCache().put("flow_open_cell_params", Json.toString(paramMap.get("CELL")));
            insertInnerViewContainer(form, paramMap, editable, scene);
        } else {
            // 向属性面板发送打开事件
            // 向节点联系面板发送打开事件
            if ("view_prop_and_node".equals(scene) || "view_node_or_link".equals(scene)) {
                form.getView().getPageCache().put("flow_open_cell_params", Json.toString(paramMap.get("CELL")));
                String containPageId = form.getView().getPageCache().get("flow_inner_container_page_id");
                final IFormView subView = form.getView().getView(containPageId);
                if (null != subView) {
                    subView.invokeOperation("view_node_or_link");
                    form.getView().sendFormAction(subView);
                } else {
                    insertInnerViewContainer(form, paramMap, editable, scene);
                }
            } else if ("view_property".equals(scene)) {
                String containPageId = form.getView().getPageCache().get("flow_inner_container_page_id");
                final IFormView subView = form.getView().getView(containPageId);
                if (null != subView) {
                    subView.invokeOperation("view_property");
                    form.getView().sendFormAction(subView);
                } else {
                    insertInnerViewContainer(form, paramMap, editable, scene);
                }
            }
        }
    }

    /**
     * The page id is read after showForm and cached under "flow_inner_container_page_id";
     * openInnerViewPanel relies on that key to reuse this container on later clicks. The
     * "open_editor" close callback returns control to the host form.
     */
    private static void insertInnerViewContainer(AbstractFormPlugin form, Map<String, Object> params, boolean editable, String scene) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("isc_flow_inner_container");
        param.setCustomParam("PROPERTY", (Map) params.get("PROPERTY"));
        param.setCustomParam("CELL", (Map) params.get("CELL"));
        param.setCustomParam("SCENE", scene);
        param.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        param.setShowTitle(false);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("editor");
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", "scfv2box-" + form.getView().getPageId());
        param.getOpenStyle().setCustParam(customParams);
        param.setCloseCallBack(new CloseCallBack(form, "open_editor"));
        form.getView().showForm(param);
        form.getView().getPageCache().put("flow_inner_container_page_id", param.getPageId());
    }


    /**
     * Works like the enrichment in openEditor, but a node is searched recursively through block
     * and sub-flow children and every result also carries its type and the event name. The maps
     * come from a freshly parsed copy of the cached definition, so these extra keys never reach
     * the cache. A link id must exist, and a node id must be found somewhere in the tree, because
     * both results are written into.
     */
    private static Map<String, Object> wrapNodeOrLinkEditorData(AbstractFormPlugin form, String event, Map<String, Object> params, boolean editable) {
        String type = (String) params.get("type");
        Object id = params.get("id");
        Map<String, Object> define = getDefineFromCache(form);
        Object flow = form.getView().getFormShowParameter().getCustomParam("flow");
        Object released_id = form.getView().getFormShowParameter().getCustomParam("released_id");
        if (type.endsWith("Transition")) {
            Map<String, Object> link = findLink(define, id);
            link.put("flow", flow);
            link.put("editable", editable);
            link.put("released_id", released_id);
            link.put("type", type);
            link.put("event", event);
            return link;
        } else {
            Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
            Map<String, Object> node = findNodeDeep(nodes, D.s(id));
            node.put("flow", flow);
            node.put("editable", editable);
            node.put("released_id", released_id);
            Util.subFlowWrap(form, node);
            Util.loopBlockWrap(form, node);
            node.put("type", type);
            node.put("event", event);
            return node;
        }
    }

    /**
     * True only when pageCont names a cache key that holds a page id and the host view can still
     * resolve that id to a live view; a stale id gives false.
     */
    static boolean existSubViewPage(AbstractFormPlugin form, String pageCont) {
        String cellConfigPageId = form.getView().getPageCache().get(pageCont);
        if (null != cellConfigPageId) {
            return null != form.getView().getView(cellConfigPageId);
        }
        return false;
    }

    /**
     * The host page id is recorded as "flow_auto_save_trigger" before the action is sent, so
     * handling of the auto-save can tell which page caused it.
     */
    private static void flowServiceCheckPrevInnerViewConfigIsChanged(AbstractFormPlugin form, Map<String, Object> newCellParams) {
        if (existSubViewPage(form, "flow_inner_node_or_link_config_page_id")) {
            String cellConfigPageId = form.getView().getPageCache().get("flow_inner_node_or_link_config_page_id");
            final IFormView subView = form.getView().getView(cellConfigPageId);
            subView.invokeOperation("auto_save");
            // 记录自动保存由当前页面触发
            form.getView().getPageCache().put("flow_auto_save_trigger", form.getView().getPageId());
            form.getView().sendFormAction(subView);
        }
    }

    /**
     * The test reads the host form's own parameters, not the wrapped element, so this only adds
     * keys when the editor itself was opened for a LoopBlock; in that case is_loop_block is always
     * true.
     */
    public static void loopBlockWrap(AbstractFormPlugin form, Map<String, Object> wrap) {
        Map<String, Object> params = form.getView().getFormShowParameter().getCustomParams();
        if ("LoopBlock".equals(params.get("type"))) {
            wrap.put("is_loop_block", "LoopBlock".equals(params.get("type")));
            wrap.put("loop_block_id", params.get("id"));
        }
    }


    /**
     * Copies the three sub-flow parameters unconditionally; each is null when the host form was
     * not opened with it.
     */
    public static void subFlowWrap(AbstractFormPlugin form, Map<String, Object> wrap) {
        wrap.put("proc_inst_id", form.getView().getFormShowParameter().getCustomParam("proc_inst_id"));
        wrap.put("is_sub_flow", form.getView().getFormShowParameter().getCustomParam("is_sub_flow"));
        wrap.put("sub_id", form.getView().getFormShowParameter().getCustomParam("sub_id"));
    }

    /**
     * Only top-level nodes of the cached definition are looked up here, so id must name a block
     * directly in "nodes". The acts, trans and process-instance id are added only for viewing,
     * where they let the block editor show runtime data. The "open_flow_editorv2" application
     * parameter picks between the v2 and older block editor forms.
     */
    static void openBlock(AbstractFormPlugin form, Map<String, Object> params, String event, boolean editable) {
        Map<String, Object> define = getDefineFromCache(form);
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Object id = params.get("id");
        Map<String, Object> node = (Map<String, Object>) nodes.get(id);
        node.put("editable", editable);
        setMetaJs(form, node);
        Object released_id = form.getView().getFormShowParameter().getCustomParam("released_id");
        node.put("released_id", released_id);
        if (!editable) {
            node.put("acts", form.getView().getFormShowParameter().getCustomParam("acts"));
            node.put("trans", form.getView().getFormShowParameter().getCustomParam("trans"));
            node.put("proc_inst_id", form.getView().getFormShowParameter().getCustomParam("proc_inst_id"));
        }
        boolean isOpenNewSceneEditor = getAppParameterServiceFromCache("open_flow_editorv2");
        if (isOpenNewSceneEditor) {
            FormOpener.showForm(form, "isc_sf_block_editorv2", ResManager.loadKDString("节点块配置", "Util_18", "isc-iscb-platform-formplugin", new Object[0]), node, event, false);
        } else {
            FormOpener.showForm(form, "isc_sf_block_editor", ResManager.loadKDString("节点块配置", "Util_18", "isc-iscb-platform-formplugin", new Object[0]), node, event, false);
        }
    }

    /**
     * Uses the host form's "editable" parameter, not the editable flag passed to openBlock. When
     * D.x of it is false the default meta.js is used. Otherwise the flow id is added and the
     * script is chosen by node type: loopBlockMeta.js for LoopBlock, blockMeta.js for everything
     * else.
     */
    private static void setMetaJs(AbstractFormPlugin form, Map<String, Object> node) {
        if (!D.x(form.getView().getFormShowParameter().getCustomParam("editable"))) {
            node.put(META_JS, META_JS);
        } else {
            node.put("flow", form.getView().getFormShowParameter().getCustomParam("flow"));
            String type = D.s(node.get("type"));
            String js = "LoopBlock".equals(type) ? "loopBlockMeta.js" : "blockMeta.js";
            node.put(META_JS, js);
        }
    }

    /**
     * Each call parses a new map from the cached string, so callers can change the result freely;
     * changes persist only through saveDefineToCache.
     */
    static Map<String, Object> getDefineFromCache(AbstractFormPlugin form) {
        return (Map<String, Object>) Json.toObject(getDefineStringFromCache(form));
    }

    /**
     * Dangling links are removed before the data is built, so the editor never receives a link to
     * a missing node. Missing acts and trans default to empty maps, and a missing meta.js
     * parameter falls back to the default script name.
     */
    static void setEditorData(AbstractFormPlugin form, Map<String, Object> define, boolean editable) {
        repairDamage(form, define);
        Map<String, Object> data = new HashMap<>();
        data.put("editable", editable);
        data.put("define", define);
        Map<String, Object> params = form.getView().getFormShowParameter().getCustomParams();
        Object acts = params.get("acts");
        data.put("acts", acts != null ? acts : Collections.emptyMap());
        Object trans = params.get("trans");
        data.put("trans", trans != null ? trans : Collections.emptyMap());
        data.put(META_JS, params.get(META_JS) == null ? META_JS : params.get(META_JS));
        data.put("flow.js", "flow.js");
        data.put("mode", params.get("mode"));
        setTimeData(editable, data, params);
        ((CustomControl) form.getControl("editor")).setData(data);
    }

    /**
     * Timing data is passed only for a read-only view in "viewFlowProcInst" mode, which is the
     * mode openProcessDiagram sets, where setStates has already stored these values.
     */
    private static void setTimeData(boolean editable, Map<String, Object> data, Map<String, Object> params) {
        if (!editable && "viewFlowProcInst".equals(data.get("mode"))) {
            data.put("state", params.get("state"));
            data.put("total_exec_time", params.get("total_exec_time"));
            data.put("node_improvements", params.get("node_improvements"));
            data.put("node_time_sorting", params.get("node_time_sorting"));
        }
    }

    /**
     * Drops every link whose source or target key is not in nodes, using the iterator's remove so
     * the map can be changed while it is walked. For example, 5 links of which 2 point at a
     * deleted node leave 3 links, and the message reports 2. Only the define map passed in is
     * changed; the cache is not updated here.
     */
    private static void repairDamage(AbstractFormPlugin form, Map<String, Object> define) {
        Map<String, Map<String, Object>> links = (Map<String, Map<String, Object>>) define.get("links");
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        int damagedLinks = 0;
        for (Iterator<Map.Entry<String, Map<String, Object>>> it = links.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Map<String, Object>> e = it.next();
            Map<String, Object> link = e.getValue();
            if (nodes.containsKey(link.get("target")) && nodes.containsKey(link.get("source"))) {
                continue;
            }
            ++damagedLinks;
            it.remove();
        }
        if (damagedLinks > 0) {
            form.getView().showMessage(String.format(ResManager.loadKDString("流程图内容被损坏，其中有%s根连线因为源节点或目标节点不存在已排除，请仔细检查流程图并修复。", "Util_31", "isc-iscb-platform-formplugin", new Object[0]), damagedLinks));
        }
    }

    /**
     * Changes element in place and returns that same map.
     */
    private static Map<String, Object> wrap(Map<String, Object> element, boolean editable, Object flow, Object id) {
        element.put("flow", flow);
        element.put("editable", editable);
        element.put("released_id", id);
        return element;
    }

    /**
     * Returns null when the id is not among the links.
     */
    static Map<String, Object> findLink(Map<String, Object> define, Object id) {
        return ((Map<String, Map<String, Object>>) define.get("links")).get(id);
    }

    static Map<String, Object> findNode(Map<String, Object> define, Object id) {
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        return (Map<String, Object>) nodes.get(id);
    }

    /**
     * Checks the current level first, then walks into the "subNode"."nodes" map of each LoopBlock,
     * SubFlow or Block node, depth first in map iteration order. On a miss it returns an empty map
     * rather than null, which the recursion uses to tell found from not found.
     */
    private static Map<String, Object> findNodeDeep(Map<String, Object> nodes, String targetNodeId) {
        if (nodes.containsKey(targetNodeId)) {
            return (Map<String, Object>) nodes.get(D.s(targetNodeId));
        }
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            Object nodeValue = entry.getValue();
            if (nodeValue instanceof Map) {
                Map<String, Object> node = (Map<String, Object>) nodeValue;
                String type = D.s(node.get("type"));
                if (StringUtil.equals("LoopBlock", type) || StringUtil.equals("SubFlow", type) || StringUtil.equals("Block", type)) {
                    Map<String, Object> subNode = (Map<String, Object>) node.get("subNode");
                    if (subNode != null) {
                        Map<String, Object> subNodes = (Map<String, Object>) subNode.get("nodes");
                        if (subNodes != null) {
                            Map<String, Object> foundNode = findNodeDeep(subNodes, targetNodeId);
                            if (!foundNode.isEmpty()) {
                                return foundNode;
                            }
                        }
                    }
                }
            }
        }
        return Collections.emptyMap();
    }


    /**
     * Reads the process instance's flow reference, state, execution time and runtime context. The
     * diagram comes from the released flow that the instance ran, so the view matches the version
     * that was executed. setStates must run after "diagram" is stored, because it looks up the
     * slowest node's type in that diagram.
     */
    public static void openProcessDiagram(AbstractFormPlugin form, long procInstId, String tag) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "flow,state,exec_time,context_tag");
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(D.l(proc.get("flow_id")));
        HashMap<String, Object> params = new HashMap<>(7);
        params.put("diagram", diagram);
        params.put("released_id", proc.get("flow_id"));
        params.put("proc_inst_id", procInstId);
        params.put("$tag", tag);
        DynamicObject flow = proc.getDynamicObject("flow");
        params.put("name", flow.getString("name"));
        params.put("number", flow.getString("number"));
        params.put("version", flow.getString("version"));
        params.put("mode", "viewFlowProcInst");
        setStates(proc, params);
        boolean isOpenNewSceneEditor = getAppParameterServiceFromCache("open_flow_editorv2");
        if (isOpenNewSceneEditor) {
            FormOpener.showTabForm(form, "isc_service_flow_editorv2", ResManager.loadKDString("服务流程监控", "Util_21", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        } else {
            FormOpener.showTabForm(form, "isc_service_flow_editor", ResManager.loadKDString("服务流程监控", "Util_21", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        }
    }

    /**
     * flowId is a released-flow id: the released record supplies the version, and its "flow"
     * reference is used to query the design-time flow for name and number. No process data is
     * added, so the editor shows only the definition in "viewFlowDefine" mode.
     */
    public static void openFlowDiagram(AbstractFormPlugin form, long flowId, String tag) {
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(flowId);
        HashMap<String, Object> params = new HashMap<>(5);
        params.put("diagram", diagram);
        params.put("$tag", tag);
        DynamicObject flowReleased = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow_r");
        DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "number,name", new QFilter[]{new QFilter("id", "=", flowReleased.get("flow"))});
        params.put("version", flowReleased.get("version"));
        params.put("name", flow.getString("name"));
        params.put("number", flow.getString("number"));
        params.put("released_id", flowId);
        params.put("mode", "viewFlowDefine");
        boolean isOpenNewSceneEditor = getAppParameterServiceFromCache("open_flow_editorv2");
        if (isOpenNewSceneEditor) {
            FormOpener.showTabForm(form, "isc_service_flow_editorv2", ResManager.loadKDString("流程图（已发布）", "Util_22", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        } else {
            FormOpener.showTabForm(form, "isc_service_flow_editor", ResManager.loadKDString("流程图（已发布）", "Util_22", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        }
    }

    /**
     * Order matters here: setParamMap copies the runtime "acts" entry into params before
     * getNodeTimeSorting reads it, and the ranking must exist before the slowest node's type can
     * be looked up. context_tag must hold a JSON object, because runtime is dereferenced without a
     * check.
     */
    public static void setStates(DynamicObject proc, Map<String, Object> params) {
        Map<?, ?> runtime = (Map<?, ?>) Json.toObject((String) proc.get("context_tag"));
        Collection<Map<?, ?>> properties = (Collection<Map<?, ?>>) runtime.get("properties");
        if (properties != null) {
            setParamMap(params, properties);
        }
        params.put("state", proc.getString("state"));
        params.put("total_exec_time", proc.getString("exec_time"));
        List<String> nodeTimeSorting = getNodeTimeSorting(params);
        params.put("node_time_sorting", nodeTimeSorting);
        String nodeType = findMostTimeNodeType(params, nodeTimeSorting);
        params.put("node_improvements", getServiceFlowNodeTips(nodeType));
    }

    /**
     * Returns null when there is no diagram or no ranked node, or when the slowest node is not a
     * top-level diagram node, for example one inside a block. getServiceFlowNodeTips turns null
     * into its "none" text.
     */
    private static String findMostTimeNodeType(Map<String, Object> params, List<String> nodeTimeSorting) {
        String nodeType = null;
        Map<String,Object> o = (Map)params.get("diagram");
        if(o != null){
            Map<String,Object> nodes = (Map)o.get("nodes");
            if(nodeTimeSorting.size() > 0){
                Map<String,Object> o1 = (Map)nodes.get(nodeTimeSorting.get(0));
                if(o1 != null){
                    nodeType = D.s(o1.get("type"));
                }
            }
        }
        return nodeType;
    }

    /**
     * Node ids are sorted by descending total_elapsed. Entries without that key count as
     * Long.MIN_VALUE and so sort last. For example, {a: 30, b: no value, c: 120} gives [c, a, b].
     * List.sort is stable, so ties keep the map's iteration order. Without an "acts" map the
     * result is an empty, modifiable list.
     */
    private static List<String> getNodeTimeSorting(Map<String, Object> params) {
        Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) params.get("acts");
        if(map != null){
            List<Map.Entry<String, Map<String, Object>>> entryList = new ArrayList<>(map.entrySet());

            // 使用 Comparator 比较它们的 total_elapsed 值，降序排序
            entryList.sort(new Comparator<Map.Entry<String, Map<String, Object>>>() {
                @Override
                public int compare(Map.Entry<String, Map<String, Object>> entry1, Map.Entry<String, Map<String, Object>> entry2) {
                    Map<String, Object> value1 = entry1.getValue();
                    Map<String, Object> value2 = entry2.getValue();

                    long elapsed1 = value1.containsKey("total_elapsed") ? D.l(value1.get("total_elapsed")) : Long.MIN_VALUE;
                    long elapsed2 = value2.containsKey("total_elapsed") ? D.l(value2.get("total_elapsed")) : Long.MIN_VALUE;
                    // The arguments are swapped so that larger times come first.
                    return Long.compare(elapsed2, elapsed1);
                }
            });

            // 输出排序后的节点 ID
            List<String> sortedKeys = new ArrayList<>(entryList.size());
            for (Map.Entry<String, Map<String, Object>> entry : entryList) {
                sortedKeys.add(entry.getKey());
            }

            return sortedKeys;
        }
        return new ArrayList<>();
    }

    /**
     * Keeps only properties whose key starts with "acts", "trans" or "subflows" and stores each
     * under its own key; for a duplicate key the later value wins. Every property must have a
     * non-null key, because startsWith is called on it.
     */
    private static void setParamMap(Map<String, Object> params, Collection<Map<?, ?>> properties) {
        for (Map<?, ?> o : properties) {
            String key = (String) o.get("key");
            if (!key.startsWith("acts") && !key.startsWith("trans") && !key.startsWith("subflows")) {
                continue;
            }
            params.put(key, o.get("value"));
        }
    }

    /**
     * Prefers the live text of the CodeEdit control and stores it in params. When the control has
     * no text, the value already in params is returned and params is left unchanged.
     */
    static String putScript(Map<String, Object> params, String field, AbstractFormPlugin plugin) {
        CodeEdit editor = (CodeEdit) plugin.getView().getControl(field);
        String script = editor.getText();
        if (script != null) {
            params.put(field, script);
        } else {
            script = D.s(params.get(field));
        }
        return script;
    }


    /**
     * For example, desc "Amount" and name "amt" give "Amount(amt)". An empty desc gives just the
     * name.
     */
    public static String getVarOrResName(String desc, String name) {
        return kd.isc.iscb.util.misc.StringUtil.isEmpty(desc) ? name : (desc + "(" + name + ")");
    }


    /**
     * Unlike the page-id overload below, a missing entry throws a business exception that asks the
     * user to reopen the diagram, instead of returning null.
     */
    public static String getDefineStringFromCache(AbstractFormPlugin form) {
        String s = (String) cache.get(form.getView().getPageId() + "/sf");
        if (s != null) {
            return s;
        }
        throw new IscBizException(ResManager.loadKDString("非常抱歉，流程图缓存因为不明原因失效，请关闭流程图重新配置。", "Util_23", "isc-iscb-platform-formplugin", new Object[0]));
    }


    /**
     * Cache failures are logged and reported as false instead of thrown, so callers can decide
     * whether the diagram can still be used.
     */
    public static boolean saveDefineToCache(AbstractFormPlugin form, Map<String, Object> define) {
        try {
            cache.put(form.getView().getPageId() + "/sf", Json.toString(define));
            return true;
        } catch (Exception e) {
            logger.warn("分布式缓存异常，不能使用流程图功能", e);
        }
        return false;
    }

    /**
     * Failures are only logged, so leaving the page never fails because of the cache.
     */
    static void removeDefineFromCache(AbstractFormPlugin form) {
        try {
            cache.remove(form.getView().getPageId() + "/sf");
        } catch (Exception e) {
            logger.warn("分布式缓存异常，不能使用流程图功能", e);
        }
    }

    /**
     * Returns null when nothing is cached for the page, so callers must check the result.
     */
    public static String getDefineStringFromCache(String pageId) {
        return (String) cache.get(pageId + "/sf");
    }

    /**
     * Shared distributed cache region; keys are page id plus "/sf", so each open diagram page has
     * its own entry.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("isc.sf");
    private static Log logger = LogFactory.getLog(Util.class);

    /**
     * Reads a system application parameter of the current app through the parameter cache. This
     * class uses it for "open_flow_editorv2" to choose the v2 editor forms.
     */
    public static boolean getAppParameterServiceFromCache(String id) {
        AppParam appParam = AppParameterServiceHelper.getAppParam();
        return D.x(SystemParamServiceHelper.loadAppParameterFromCache(appParam, id));
    }

    /**
     * Null maps to the localized "none" text. The name is checked against the declared
     * NodeCategory constants first, so an unknown type also gets "none" instead of making valueOf
     * throw.
     */
    public static String getServiceFlowNodeTips(String nodeType){
        nodeType = D.s(nodeType);

        if(nodeType == null){
            return ResManager.loadKDString("无", "Util_32", "isc-iscb-platform-formplugin", new Object[0]);
        }
        List<String> tempList = new ArrayList<>(NodeCategory.values().length);
        for (NodeCategory value : NodeCategory.values()) {
            tempList.add(value.name());
        }
        if(tempList.contains(nodeType)){
            return NodeCategory.valueOf(nodeType).getServiceFlowNodeTips();
        }
        return ResManager.loadKDString("无", "Util_32", "isc-iscb-platform-formplugin", new Object[0]);
    }

}
