/*
 * Backs the AI chat panel of the service-flow designer. customEvent sends each function call the
 * assistant makes to a handler chosen by event name, and the handler answers through
 * setFunctionCallResponse with that call's id. Schema and element-type queries go to
 * ServiceFlowExtHandler and are returned as JSON. Flow variables and resources are read from the
 * isc_service_flow record named by the form's 'flow' parameter. The flow definition is held in a
 * cache reached through Util: get reads it, put replaces it and patch merges a delta into it, and
 * both writes then push the new definition to the nearest 'editor' control in the view chain.
 * isV2Editor decides both the refresh payload format and the scenario name.
 */
package kd.isc.iscb.formplugin.ai;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.isc.ai.AbstractAiChatFormPlugin;
import kd.bos.isc.ai.DeepseekAiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.platform.core.ai.ServiceFlowExtHandler;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class ServiceFlowEditorAiChatFormPlugin extends AbstractIscAiChatFormPlugin implements Const
{
    @Override
    public void customEvent(CustomEventArgs e)
    {
        // The base class handles the event first; names not matched below are left to it alone.
        super.customEvent(e);

        // 获取流程允许的元素类型
        if ("get_flow_element_types".equals(e.getEventName()))
        {
            getFlowElementTypes(new EventArgs(e));
        }
        // 获取节点schema
        else if ("get_node_schema".equals(e.getEventName()))
        {
            getNodeSchema(new EventArgs(e));
        }
        // 获取连接schema
        else if ("get_link_schema".equals(e.getEventName()))
        {
            getLinkSchema(new EventArgs(e));
        }
        // 获取多个节点schema
        else if ("get_node_schemas".equals(e.getEventName()))
        {
            getNodeSchemas(new EventArgs(e));
        }
        // 获取多个连接schema
        else if ("get_link_schemas".equals(e.getEventName()))
        {
            getLinkSchemas(new EventArgs(e));
        }
        // 获取流程定义
        else if ("get_flow_definition".equals(e.getEventName()))
        {
            getFlowDefine(e);
        }
        // 设置流程定义
        else if ("put_flow_definition".equals(e.getEventName()))
        {
            this.putFlowDefine(e);
        }
        // 增量更新流程定义
        else if ("patch_flow_definition".equals(e.getEventName()))
        {
            this.patchFlowDefine(e);
        }
        // 获取流程变量
        else if ("get_flow_variables".equals(e.getEventName()))
        {
            getFlowVariables(e);
        }
        // 获取流程资源
        else if ("get_flow_resources".equals(e.getEventName()))
        {
            getFlowResources(e);
        }
    }

    private void getFlowElementTypes(EventArgs args)
    {
        String content = ServiceFlowExtHandler.getFlowElementTypes();
        // 回调给AI助手响应
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    private void getLinkSchema(EventArgs args)
    {
        String type = (String) args.get("type");
        // The schema object for the requested type is turned into JSON text before it is sent back
        // to the assistant.
        String content = Json.toString(ServiceFlowExtHandler.getLinkSchema(type));
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    private void getNodeSchema(EventArgs args)
    {
        String type = (String) args.get("type");
        String content = Json.toString(ServiceFlowExtHandler.getNodeSchema(type));
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    private void getNodeSchemas(EventArgs args)
    {
        // 'types' is read straight from the function arguments as a list, so one call can fetch
        // the schemas of several types.
        List<String> types = (List<String>) args.getFunctionArguments().get("types");
        String content = Json.toString(ServiceFlowExtHandler.getNodeSchemas(types));
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    private void getLinkSchemas(EventArgs args)
    {
        List<String> types = (List<String>) args.getFunctionArguments().get("types");
        String content = Json.toString(ServiceFlowExtHandler.getLinkSchemas(types));
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * 操作客户端编辑器，更新流程设计器内容并保存到缓存
     */
    private void putFlowDefine(CustomEventArgs e)
    {
        AbstractAiChatFormPlugin.EventArgs args = new AbstractAiChatFormPlugin.EventArgs(e);
        Map<String, Object> define = (Map<String, Object>) args.getFunctionArguments().get("define");
        // The definition is cached before the editor is touched, so a later get or patch sees it
        // even when no editor control is found.
        Util.saveDefineToCache(this, define);
        CustomControl editor = getEditorControl();
        // With no editor anywhere in the view chain, the cache is still updated and the assistant
        // still gets 'OK'.
        if (editor != null)
        {
            editor.setData(buildRefreshData(define));
        }
        setFunctionCallResponse("OK", args.getFunctionCallId());
    }

    /**
     * 增量更新客户端编辑器，更新流程设计器内容并在服务端缓存中更新
     */
    private void patchFlowDefine(CustomEventArgs e)
    {
        AbstractAiChatFormPlugin.EventArgs args = new AbstractAiChatFormPlugin.EventArgs(e);
        Map<String, Object> delta = (Map<String, Object>) args.getFunctionArguments().get("delta");
        // The patch builds on the cached definition, not on what the editor shows, so it starts
        // from whatever the last put or patch saved.
        String content = Util.getDefineStringFromCache(this);
        Map<String, Object> define = (Map<String, Object>) Json.toObject(content);
        // The delta and the parsed definition are merged, and the define map as it stands after
        // the merge is what gets cached and pushed to the editor.
        DeepseekAiUtil.merge(delta, define);
        Util.saveDefineToCache(this, define);
        CustomControl editor = getEditorControl();
        if (editor != null)
        {
            editor.setData(buildRefreshData(define));
        }
        setFunctionCallResponse("OK", args.getFunctionCallId());
    }

    private Map<String, Object> buildRefreshData(Map<String, Object> define)
    {
        // There are two payload shapes. The v2 editor is re-initialised with a full 'init' command
        // that carries a fresh random uuid, the define, editable mode and empty acts and trans
        // maps. The older editor gets a plain 'refresh' command with the define.
        Map<String, Object> data = new HashMap<String, Object>();
        if (isV2Editor())
        {
            Map<String, Object> initData = new HashMap<String, Object>();
            initData.put("editable", true);
            initData.put("define", define);
            initData.put("acts", Collections.EMPTY_MAP);
            initData.put("trans", Collections.EMPTY_MAP);
            initData.put("meta.js", "meta.js");
            initData.put("flow.js", "flow.js");
            initData.put("mode", "editFlowDefine");

            data.put("cmd", "init");
            data.put("uuid", UUID.randomUUID().toString());
            data.put("data", initData);
            data.put("direction", "ltr");
        }
        else
        {
            data.put("command", "refresh");
            data.put("define", define);
        }
        return data;
    }

    private CustomControl getEditorControl()
    {
        // Looks on this view first, then climbs the parent views one by one and returns the first
        // 'editor' control found. This way the panel works whether it sits in the designer's own
        // view or in a child view of it.
        CustomControl ctrl = getControl("editor");
        if (ctrl != null)
        {
            return ctrl;
        }
        IFormView view = getView().getParentView();
        while (view != null)
        {
            ctrl = view.getControl("editor");
            if (ctrl != null)
            {
                return ctrl;
            }
            view = view.getParentView();
        }
        return null;
    }

    private boolean isV2Editor()
    {
        IFormView view = getView();
        // The current view counts too. Any view in the chain whose entity id is the v2 editor form
        // makes this true, and reaching the root without a match means the older editor.
        while (view != null)
        {
            if ("isc_service_flow_editorv2".equals(view.getEntityId()))
            {
                return true;
            }
            view = view.getParentView();
        }
        return false;
    }

    private void getFlowVariables(CustomEventArgs e)
    {
        AbstractAiChatFormPlugin.EventArgs args = new AbstractAiChatFormPlugin.EventArgs(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        long flowId = D.l(params.get("flow"));
        // The flow is reloaded from isc_service_flow on every call, using the id passed in the
        // form's 'flow' custom parameter.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        List<Map<String, Object>> varList = new ArrayList<Map<String, Object>>(variables.size());
        for (DynamicObject variable : variables)
        {
            // LinkedHashMap keeps insertion order, so each JSON entry lists name, title, category
            // and is_array in that order.
            Map<String, Object> v = new LinkedHashMap<String, Object>();
            v.put("name", variable.getString("var_name"));
            v.put("title", variable.getString("var_desc"));
            String category = D.s(variable.get("var_category"));
            // 变量类型返回大写
            v.put("category", category.toUpperCase());
            v.put("is_array", D.x(variable.get("is_array")));
            varList.add(v);
        }
        setFunctionCallResponse(Json.toString(varList), args.getFunctionCallId());
    }

    private void getFlowResources(CustomEventArgs e)
    {
        AbstractAiChatFormPlugin.EventArgs args = new AbstractAiChatFormPlugin.EventArgs(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        long flowId = D.l(params.get("flow"));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>(resources.size());
        for (DynamicObject res : resources)
        {
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            String category = D.s(res.get("res_category"));
            r.put("category", category.toUpperCase());
            DynamicObject ref = (DynamicObject) res.get("res_ref");
            // Without a referenced object the entry carries only category and name. id and title
            // are added only when res_ref is set, and id comes from its primary key.
            if (ref != null)
            {
                r.put("id", ref.getPkValue().toString());
                r.put("title", ref.getString("name"));
            }
            r.put("name", res.getString("res_alias"));
            resList.add(r);
        }
        setFunctionCallResponse(Json.toString(resList), args.getFunctionCallId());
    }

    private void getFlowDefine(CustomEventArgs e)
    {
        // The cached definition string is sent back as it is, without parsing.
        String content = Util.getDefineStringFromCache(this);
        EventArgs args = new EventArgs(e);
        String functionCallId = args.getFunctionCallId();
        // 回调给AI助手响应
        setFunctionCallResponse(content, functionCallId);
    }

    @Override
    protected String getScenario()
    {
        // The scenario name follows the editor version, so v2 and older designers get separate
        // scenarios.
        return isV2Editor() ? "service_flow_editorv2" : "service_flow_editor";
    }

    @Override
    protected String getSkillsFileName()
    {
        // Names the same markdown file that getSystemPrompt loads from isc/ai/prompt.
        return "service_flow_editor.md";
    }

    @Override
    protected String getSystemPrompt()
    {
        // Read from the classpath as UTF-8. A missing resource gives an empty prompt, and the
        // finally block closes the stream whether or not reading succeeds.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("isc/ai/prompt/service_flow_editor.md");
        try
        {
            return is == null ? "" : NetUtil.readText(is, "utf-8");
        }
        finally
        {
            DbUtil.close(is);
        }
    }

    @Override
    protected String getWelcome()
    {
        return ResManager.loadKDString(
                "您好，我是服务流程设计助手，可以协助您生成流程图、调整节点属性、添加删除节点、调整节点位置、保存流程定义等。",
                "ServiceFlowEditorAiChatFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
    }

    @Override
    protected String getFirstQuestion()
    {
        return ResManager.loadKDString("生成服务流程，从xxx取数，经过映射，同步到xxx。",
                "ServiceFlowEditorAiChatFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
    }
}
