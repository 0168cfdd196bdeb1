/*
 * Backs a script editor form whose editing surface is the custom control "common_script_editorv2".
 * Before binding, it gathers completion context, a tree of example scripts, the edit state and the
 * starting script, and pushes them to the control. The control then talks back through custom
 * events. The plugin answers by pushing maps of cmd, id and info through
 * returnDataToCustomControl. A save compiles the script, checks it against the MQ rules, returns
 * the form's custom params plus script and remark to the parent, and closes. For the data-copy
 * mapping scene an AI helper can also be enabled: beforeBindData stores schema descriptions, a
 * prompt id and a session id in the page cache, and the AI calls read them back.
 */
package kd.isc.iscb.formplugin.tools;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.robot.SmartRobotChatFormPlugin;
import kd.isc.iscb.formplugin.robot.SmartRobotUtil;
import kd.isc.iscb.formplugin.robot.SmartScriptTypeEnum;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.encoding.PseudoBase64;
import kd.isc.iscb.util.script.feature.tool.string.IsQname;

/**
 * 脚本编辑器(包括机器人)
 */
public class NewSceneScriptExecuteFromPlugin extends AbstractFormPlugin {

    /**
     * These strings are the protocol with the front-end control. Some arrive as custom event names
     * in customEvent, and others are sent back as the cmd value in returnDataToCustomControl.
     */
    private static final String CMD_QUERY_EXAMPLE_CODE = "query_example_code";
    private static final String CMD_INSERT_SCRIPT_EXAMPLE = "insert_script_example";
    private static final String CMD_SEND_COSMIC_MSG = "send_cosmic_msg";
    private static final String CMD_GET_COSMIC_MSG = "get_cosmic_msg";
    private static final String CMD_SEND_COSMIC_REPORT = "send_cosmic_report";
    private static final String CMD_GET_COSMIC_REPORT = "get_cosmic_report";
    private static final String CLEAN_SCRIPT = "clean_script";
    /**
     * Sent by the OK button and by afterDoOperation. The save itself only continues when
     * customEvent receives CMD_RETURN_SCRIPT_DATA carrying the encoded script and the remark.
     */
    public static final String CMD_GET_SCRIPT_DATA = "get_script_data";
    public static final String CMD_RETURN_SCRIPT_DATA = "return_script_data";
    private static final String CMD_NEW_TAB_EDITOR = "new_tab_editor";
    private static final String CMD_TIPS_SHOW_HELPER = "tips_show_helper";
    private static final String CMD_VALIDATE_AI_AVAILABLE = "validate_ai_available";

    /**
     * LOG records the AI request and response in sendCosmicMsg, while LOGGER below records
     * failures while setting up the robot.
     */
    private static final Log LOG = LogFactory.getLog(SmartRobotChatFormPlugin.class);

    /**
     * Keyed by the plugin_name custom param; each value is the warning shown when a saved script
     * has no "return". Only the three MQ reader plugins filled in below have entries, so any other
     * plugin skips that check in checkMqScriptValid.
     */
    private static final Map<String, String> TIPS_MSG = new HashMap<>();

    private static final Log LOGGER = LogFactory.getLog(NewSceneScriptExecuteFromPlugin.class);

    static {
        TIPS_MSG.put("isc_mq_subscriber_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。", "ScriptEditorPlugin_0", "isc-iscb-platform-formplugin"));
        TIPS_MSG.put("isc_mq_bill_data_pub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回需要发布的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的发布；如果不以 return 语句明确返回处理结果，消息发布的最终结果不可预测。", "ScriptEditorPlugin_1", "isc-iscb-platform-formplugin"));
        TIPS_MSG.put("isc_mq_bill_data_sub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回预处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。", "ScriptEditorPlugin_2", "isc-iscb-platform-formplugin"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // env also goes to the control as "scene", and only "data_copy_mapping_script" can turn
        // the robot on.
        String env = (String) this.getView().getFormShowParameter().getCustomParam("env");
        String remark = (String) this.getView().getFormShowParameter().getCustomParam("remark");
        CustomControl c = this.<CustomControl>getControl("common_script_editorv2");

        boolean enableRobot = false;
        if ("data_copy_mapping_script".equals(env)){// 目前仅支持在数据迁移环境下打开机器人
            // Even in that scene, the robot needs an enabled isc_smart_robot record, checked by
            // isSmartRobotEnabled.
            enableRobot = this.isSmartRobotEnabled();
        }

        boolean editable = this.getEditable();

        // Initial payload for the control. Unlike later pushes it has no cmd or id, only the full
        // editor state.
        Map<String, Object> data = new HashMap<>();
        data.put("context", this.getContext());
        data.put("scene", env);
        data.put("remark", remark);
        data.put("helper", this.getCodeHelperTree());
        data.put("editable", editable);
        data.put("height", this.getHeight());
        data.put("width", this.getWidth());
        // getScript turns an absent script param into empty text.
        data.put("script", this.getScript());
        data.put("enableRobot", enableRobot);
        c.setData(data);

        String operate = (String) this.getView().getFormShowParameter().getCustomParam("operate");
        // The button that moves the script into a new tab is hidden when this editor was itself
        // opened with operate set to new_tab.
        this.getView().setVisible(!"new_tab".equals(operate), "goto_tab");

        // Read-only editors cannot save or clear, and the status is switched to VIEW as well.
        this.getView().setEnable(editable, "btn_ok", "btn_clean");
        if (!editable) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().showTipNotification(ResManager.loadKDString("当前脚本为查看态，不允许修改。", "ScriptEditorPlugin_3", "isc-iscb-platform-formplugin"));
        }

        /**
         * 智能机器人
         */
        if (enableRobot){
            // Any failure here is only logged. enableRobot was already sent as true, so the page
            // cache keys may be absent and the AI calls then read whatever the cache gives for
            // missing keys.
            try {
                // buildMetaSmartDesc gives empty text for an id of zero or below, so a missing
                // schema yields an empty description rather than an error.
                long source_schema = D.l(this.getView().getFormShowParameter().getCustomParam("source_schema"));
                long target_schema = D.l(this.getView().getFormShowParameter().getCustomParam("target_schema"));

                String srcMetaDesc = buildMetaSmartDesc(source_schema);
                String tarMetaDesc = buildMetaSmartDesc(target_schema);
                this.getPageCache().put("srcMetaDesc", srcMetaDesc);
                this.getPageCache().put("tarMetaDesc", tarMetaDesc);

                long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
                this.getPageCache().put("gaiPromptId", D.s(gaiPromptId));

                // A new UUID per form open, so every AI call from this page shares one chat
                // session and a reopened editor starts a fresh one.
                this.getPageCache().put("chatSessionId", UUID.randomUUID().toString());
            }catch (Throwable ex){
                LOGGER.warn("初始化机器人信息失败,暂不支持调用AI微服务。");
            }
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Event names not matched below are ignored.
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (CMD_QUERY_EXAMPLE_CODE.equals(event)) {
            // Only example nodes carry ids like "leaf_123", built in addNodeToLeaf. Group nodes
            // use scene numbers, so clicks on them do nothing here.
            if (null != eventArgs && eventArgs.contains("leaf")) {
                queryExampleCode(eventArgs);
            }

        } else if (CMD_SEND_COSMIC_MSG.equals(event)) {
            // Generating and checking differ only in the scene description given to the prompt. A
            // null response, which comes from empty input text, sends nothing back.
            Map<String, Object> resp = sendCosmicMsg(eventArgs, getGenSceneDesc());
            if (null != resp) {
                afterInvokeGpt(CMD_GET_COSMIC_MSG, resp);
            }
        } else if (CMD_SEND_COSMIC_REPORT.equals(event)) {
            Map<String, Object> resp = sendCosmicMsg(eventArgs, getParseSceneDesc());
            if (null != resp) {
                afterInvokeGpt(CMD_GET_COSMIC_REPORT, resp);
            }
        } else if (CMD_RETURN_SCRIPT_DATA.equals(event)) {
            // The payload is JSON with a PseudoBase64-encoded script and a remark. The script is
            // decoded before validation.
            Map<String, Object> map = (Map<String, Object>) Json.toObject(eventArgs);
            String script = PseudoBase64.decode((String) map.get("script"));
            String remark = D.s(map.get("remark"));
            this.handleScript(script, remark);
        } else if (CMD_NEW_TAB_EDITOR.equals(event)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(eventArgs);
            String script = PseudoBase64.decode((String) map.get("script"));
            String remark = D.s(map.get("remark"));

            // Unlike handleScript, the new-tab path does no compile or remark check. It hands the
            // content back marked with operate new_tab and closes.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> returns = new HashMap<>(params);
            returns.put("script", script);
            returns.put("remark", remark);
            returns.put("operate", "new_tab");
            this.getView().returnDataToParent(returns);
            this.getView().close();
        } else if (CMD_TIPS_SHOW_HELPER.equals(event)) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // The helper form receives the same custom params this editor was opened with.
            FormOpener.showForm(this, "isc_online_helper_view", params);
        } else if (CMD_VALIDATE_AI_AVAILABLE.equals(event)) {
            this.validateAiAvailable();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_clean", "goto_tab");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            // OK does not save directly; it asks the control for its current content, and saving
            // goes on in the CMD_RETURN_SCRIPT_DATA branch.
            this.returnDataToCustomControl(CMD_GET_SCRIPT_DATA, null);
        } else if ("btn_clean".equals(key)) {
            // The control is told to clear, and then a null script and remark go straight back to
            // the parent and the form closes, with no confirmation.
            this.returnDataToCustomControl(CLEAN_SCRIPT, null);
            this.clearScriptAndReturn();
        } else if ("goto_tab".equals(key)) {
            // Also a request for content; the reply is handled in the CMD_NEW_TAB_EDITOR branch.
            this.returnDataToCustomControl(CMD_NEW_TAB_EDITOR, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * Compiling serves only as a syntax check. On failure the compile message and the stack trace
     * are shown and false is returned.
     */
    private boolean checkScriptValid(String script) {
        try {
            Script.compile(script);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), String.format(ResManager.loadKDString("输入的内容不合法，错误原因：%s", "ScriptEditorPlugin_7", "isc-iscb-platform-formplugin"), e.getMessage()), ShowStackTraceUtil.getErrorMsg(e));
            return false;
        }
        return true;
    }

    /**
     * Returns null when the script passes or when the plugin has no MQ rule, and otherwise returns
     * the warning text. The test is a plain substring search, so any occurrence of "return", even
     * inside a comment, satisfies it.
     */
    private String checkMqScriptValid(String remark, String script) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String plugin_name = D.s(params.get("plugin_name"));
        String errorMsg = TIPS_MSG.get(plugin_name);
        if (errorMsg == null) {
            return errorMsg;
        }
        // When D.s(script) gives null, the remark is searched instead. handleScript guarantees the
        // remark is non-null on that path.
        if (D.s(script) != null) {
            return script.contains("return") ? null : errorMsg;
        }
        return remark.contains("return") ? null : errorMsg;
    }

    /**
     * Returns null after showing a message when a check fails. With checkScript false, both checks
     * are skipped and the map is always built.
     */
    public Map<String, Object> returnScriptDataToParams(String script, String remark, boolean checkScript) {
        if (checkScript && !this.checkScriptValid(script)) {
            return null;
        }

        String checkMqScriptValid = this.checkMqScriptValid(remark, script);
        if (checkScript && checkMqScriptValid != null) {
            this.getView().showTipNotification(checkMqScriptValid);
            return null;
        }

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> returns = new HashMap<>(params);
        returns.put("script", script);
        returns.put("remark", remark);
        // operate is dropped so a saved result never carries the new_tab marker that the new-tab
        // branch adds.
        returns.remove("operate");

        return returns;
    }

    protected void handleScript(String script, String remark) {
        // Only a null remark is rejected here; every other remark goes on to validation.
        if (remark == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“备注”。", "ScriptEditorPlugin_5", "isc-iscb-platform-formplugin"));
            return;
        }

        Map<String, Object> returns = this.returnScriptDataToParams(script, remark, true);
        if (null != returns) {
            this.getView().returnDataToParent(returns);
            this.getView().close();
        }

    }

    /**
     * The clear result keeps every custom param but sets script and remark to null, so the parent
     * receives an explicit empty script.
     */
    private void clearScriptAndReturn() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> returns = new HashMap<>(params);
        returns.put("script", null);
        returns.put("remark", null);
        returns.remove("operate");

        this.getView().returnDataToParent(returns);
        this.getView().close();
    }

    public void returnDataToCustomControl(String cmd, Object info) {
        // Every push after the initial one has this shape. The random id makes each push distinct
        // even when cmd and info repeat.
        Map<String, Object> data = new HashMap<>(3);
        data.put("cmd", cmd);
        data.put("id", UUID.randomUUID().toString());
        data.put("info", info);
        CustomControl c = this.<CustomControl>getControl("common_script_editorv2");
        c.setData(data);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        try {
            super.afterDoOperation(evt);

            String operateKey = evt.getOperateKey();
            // An operation with key get_script_data starts the same content request as the OK
            // button. Exceptions are rethrown through D.e.
            if (CMD_GET_SCRIPT_DATA.equals(operateKey)) {
                this.returnDataToCustomControl(CMD_GET_SCRIPT_DATA, null);
            }
        } catch (Exception e) {

            throw D.e(e);
        }

    }

    /**
     * Fixed editor size sent to the control. These two methods are protected, so subclasses can
     * override them.
     */
    protected int getHeight() {
        return 670;
    }

    protected int getWidth() {
        return 1350;
    }

    /**
     * Picks the scene number that selects example scripts. The parent form id is kept only when it
     * is isc_sf_script_node_editor, and otherwise plugin_name is used. env sf_script_node forces
     * the script-node group, and the three API-call plugins share "api_task". For example,
     * plugin_name "isc_call_api_by_timer" under any other parent gives "api_task".
     */
    private String getGroup() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String env = (String) this.getView().getFormShowParameter().getCustomParam("env");

        String group = this.getView().getFormShowParameter().getParentFormId();
        if (!"isc_sf_script_node_editor".equals(group)) {
            group = D.s(customParams.get("plugin_name"));
        }

        if ("sf_script_node".equals(env)) {
            group = "isc_sf_script_node_editor";
        }

        if ("isc_call_api_by_mq".equals(group) || "isc_call_api_by_evt".equals(group) || "isc_call_api_by_timer".equals(group)) {
            group = "api_task";
        }

        return group;
    }

    private void addNodeToLeaf(TreeNode root, Map<String, List<DynamicObject>> scriptMap, List<TreeNode> leafTreeNodes) {

        // scriptMap is keyed by group number, which matches this node's id because fillTree uses
        // the scene number as the node id.
        List<DynamicObject> script = scriptMap.get(root.getId());
        if (script != null) {
            List<TreeNode> childNodeList = new ArrayList<>(script.size());
            for (DynamicObject d : script) {

                TreeNode node = new TreeNode();
                node.setText("</> " + D.s(d.get("name")));

                // The "leaf_" prefix is what customEvent and queryExampleCode rely on to recognise
                // and strip example ids. The long text carries the example code.
                node.setId("leaf_" + D.s(d.get("id")));
                node.setLongText(d.getString("script_code_tag"));

                //给叶子节点赋父节点
                node.setParentid(root.getId());

                childNodeList.add(node);

            }

            leafTreeNodes.addAll(childNodeList);

            // Replaces the node's children, so a group node ends up holding only its example
            // leaves.
            root.setChildren(childNodeList);

        }

    }

    public void addScriptIntoTree(TreeNode root, Map<String, List<DynamicObject>> scriptMap, List<TreeNode> leafTreeNodes) {
        // An empty map returns early, so a root left with no group children is never treated as a
        // leaf itself.
        if (scriptMap == null || scriptMap.size() == 0) {
            return;
        }

        //如果是叶子
        if (root.getChildren() == null) {
            addNodeToLeaf(root, scriptMap, leafTreeNodes);

        } else {
            //如果不是叶子，递归添加叶子节点
            for (TreeNode node : root.getChildren()) {
                addScriptIntoTree(node, scriptMap, leafTreeNodes);
            }

        }

    }

    /**
     * One child per scene row, with the scene number as id and the name as text. The returned row
     * ids feed getAllScript.
     */
    private List<Object> fillTree(TreeNode root, DynamicObjectCollection collection) {
        List<TreeNode> childNodeList = new ArrayList<TreeNode>(collection.size());

        List<Object> groupList = new ArrayList<Object>(collection.size());

        for (DynamicObject dynamicObject : collection) {
            String childId = D.s(dynamicObject.get("number"));
            String childName = D.s(dynamicObject.get("name"));

            groupList.add(dynamicObject.get("id"));
            TreeNode childNode = new TreeNode(root.getId(), childId, childName);
            childNodeList.add(childNode);
        }

        root.setChildren(childNodeList);
        return groupList;

    }

    public List<Object> buildScriptGroup(TreeNode root, String group) {
        root.setIsOpened(true);

        // Loads the current group plus the two shared scenes, for_common and common_function, so
        // common examples always appear beside scene-specific ones.
        DynamicObjectCollection scriptSort = QueryServiceHelper.query("isc_script_scene", "name,number,id",
                new QFilter[]{
                        new QFilter("number", "=", group).or(new QFilter("number", "=", "for_common")).or(new QFilter("number", "=", "common_function"))

                });
        if (scriptSort == null || scriptSort.isEmpty()) {
            // On no rows the root keeps no children, and the empty group list leads to no examples
            // being attached.
            return Collections.emptyList();
        }

        return this.fillTree(root, scriptSort);

    }

    /**
     * Groups the examples by their scene number, keeping query order within each list. Its keys
     * match the node ids set by fillTree.
     */
    public Map<String, List<DynamicObject>> getAllScript(List<Object> groupList) {
        DynamicObjectCollection scriptSort = QueryServiceHelper.query("isc_script_example",
                "name,group.number,id,group.id,script_code_tag",
                new QFilter[]{
                        new QFilter("group.id", "in", groupList)

                });

        Map<String, List<DynamicObject>> map = new HashMap<>(10);

        if (scriptSort == null || scriptSort.isEmpty()) {
            return map;
        }

        for (DynamicObject object : scriptSort) {
            String key = object.getString("group.number");
            List<DynamicObject> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                list.add(object);
                map.put(key, list);

            } else {
                list.add(object);
            }
        }

        return map;

    }

    /**
     * Builds the tree in three steps: the group decides which scenes to load, each scene becomes a
     * child of ROOT, and each scene's examples become its leaves.
     */
    private TreeNode getCodeHelperTree() {

        String group = this.getGroup();

        TreeNode root = new TreeNode("", "ROOT",
                ResManager.loadKDString("全部", "ScriptExampleTreeFormPlugin_0", "isc-iscb-platform-formplugin"));

        root.setIsOpened(true);
        List<Object> groupList = this.buildScriptGroup(root, group);

        Map<String, List<DynamicObject>> allScript = this.getAllScript(groupList);
        // The capacity counts groups, not leaves, so it is only a starting size.
        List<TreeNode> leafTreeNodes = new ArrayList<>(allScript.size());
        this.addScriptIntoTree(root, allScript, leafTreeNodes);

        return root;
    }

    /**
     * Precedence: a true "view" param makes the editor read-only, then billStatus VIEW does, and
     * otherwise the "editable" param decides, defaulting to true when absent. "view" must be a
     * Boolean when present because of the cast.
     */
    private boolean getEditable() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        if (params.get("view") != null && (Boolean) params.get("view")) {
            return false;
        }

        if ("VIEW".equals(D.s(params.get("billStatus")))) {
            return false;
        }

        Object editable = this.getView().getFormShowParameter().getCustomParam("editable");
        return editable == null ? true : D.x(editable);
    }

    private String getScript() {
        String script = D.s(this.getView().getFormShowParameter().getCustomParam("script"));
        return script == null ? "" : script;
    }

    private void queryExampleCode(String id) {
        // Strips the "leaf_" prefix from the tree node id to get the example's numeric id.
        QFilter qFilter = new QFilter("id", "=", D.l(id.replace("leaf_", "")));

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_script_example", "id,script_code_tag",
                new QFilter[]{qFilter});
        Map<String, Object> data = new HashMap<>(2);
        // The example code is wrapped between localized start and end comment lines so the
        // inserted block stands out in the editor.
        data.put("script", "\n//" + ResManager.loadKDString("开始", "ScriptExampleTreeFormPlugin_2", "isc-iscb-platform-formplugin") + "\n"
                + dynamicObject.getString("script_code_tag") + "\n//" + ResManager.loadKDString("结束", "ScriptExampleTreeFormPlugin_3", "isc-iscb-platform-formplugin") + "\n");
        data.put("time", System.currentTimeMillis());
        returnDataToCustomControl(CMD_INSERT_SCRIPT_EXAMPLE, data);
    }

    /**
     * The one-argument form runs the resource with env "tool".
     */
    public static <T> T readResource(String path, T defaultRes) {
        return readResource(path, defaultRes, "tool");
    }

    /**
     * Loads a classpath resource through ScriptDebugCoordinator's class loader, runs it as a
     * script with env in its context, and returns what it evaluates to. A missing resource or a
     * null result gives defaultRes. The cast is unchecked, so a result of the wrong type only
     * fails where the caller uses it.
     */
    public static <T> T readResource(String path, T defaultRes, String env) {
        FileUtil.checkFilePath(path);
        InputStream in = ScriptDebugCoordinator.class.getClassLoader().getResourceAsStream(path);
        try {
            if (in == null) {
                return defaultRes;
            }
            Map<String, Object> ctx = new HashMap<>(1);
            ctx.put("env", env);
            String js = NetUtil.readText(in);
            T t = (T) Script.compile(js).eval(ctx);
            return t == null ? defaultRes : t;
        } finally {
            DbUtil.close(in);
        }
    }

    private List<Map<String, String>> readEnvTips() {
        // Falls back to "tool", matching the default of the one-argument readResource.
        String env = (String) this.getView().getFormShowParameter().getCustomParam("env");
        if (env == null) {
            env = "tool";
        }
        return readResource("iscb/script/isc/context.js", Collections.<Map<String, String>>emptyList(), env);
    }

    private boolean isSmartRobotEnabled() {
        // Enabled only when an isc_smart_robot record with the DataCopyTransScriptEX number has
        // enable set to "1".
        QFilter qFilter = new QFilter("number", "=", SmartScriptTypeEnum.DataCopyTransScriptEX.getNumber());
        qFilter.and("enable", "=", "1");
        return QueryServiceHelper.exists("isc_smart_robot", new QFilter[]{qFilter});
    }

    private Collection<String> getContextVariables() {
        // Unchecked cast of a custom param; an absent param becomes an empty set.
        Collection<String> vars = (Collection<String>) this.getView().getFormShowParameter().getCustomParam("context_variables");
        return vars != null ? vars : Collections.<String>emptySet();
    }

    private List<Map<String, Object>> getDynamicTips() {
        List<Map<String, Object>> tips = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("dynamic_tips");
        return tips != null ? tips : Collections.<Map<String, Object>>emptyList();
    }

    /**
     * Text counterpart of readResource, returning empty text when the resource is missing.
     */
    private String readStringResource(String path) {
        FileUtil.checkFilePath(path);
        InputStream in = ScriptDebugCoordinator.class.getClassLoader().getResourceAsStream(path);
        try {
            if (in == null) {
                return "";
            }
            return NetUtil.readText(in);
        } finally {
            DbUtil.close(in);
        }
    }

    /**
     * Merges four sources into the completion context. Context variables that are valid qualified
     * names become rich suggestions when scriptv2_context.js has an entry for them, and otherwise
     * bare api names. Env tips follow the same split, skipping names already listed as context
     * variables. The shared suggestions are appended last.
     */
    private Map<String, Object> getContext() {
        Map<String, Object> ScriptContextMap = readResource("iscb/script/isc/scriptv2_context.js", new HashMap(50));
        String libSource = readStringResource("iscb/script/isc/lifescript_api.d.ts");
        List<Map<String, Object>> commonSuggestions = readResource("iscb/script/isc/suggestions.js", new ArrayList<>());
        Collection<String> allContextVariables = getContextVariables();
        List<Map<String, String>> tips = readEnvTips();
        List<Map<String, Object>> dynamicTips = getDynamicTips();

        List<Map<String, Object>> suggestions = new ArrayList<>();
        List<String> apis = new ArrayList<>(20);

        Map<String, Object> context = new HashMap<>(4);

        for (String variable : allContextVariables) {
            if (IsQname.valid(variable)) {
                Map<String, Object> suggestion = (Map<String, Object>) ScriptContextMap.get(variable);
                if (null != suggestion) {
                    suggestions.add(suggestion);
                } else {
                    apis.add(variable);
                }
            }
        }
        for (Map<String, String> map : tips) {
            // Each tip must have a "text" entry. Semicolons are removed, so a tip text "log;" is
            // looked up as "log".
            String mapKey = map.get("text").replace(";", "");
            if (allContextVariables.contains(mapKey)) {
                continue;
            }
            Map<String, Object> suggestion = (Map<String, Object>) ScriptContextMap.get(mapKey);
            if (null != suggestion) {
                suggestions.add(suggestion);
            } else {
                apis.add(mapKey);
            }
        }

        suggestions.addAll(commonSuggestions);
        // The control receives rich suggestions, bare api names, the caller's dynamic tips under
        // "mapping", and the type-definition source.
        context.put("suggestions", suggestions);
        context.put("apis", apis);
        context.put("mapping", dynamicTips);
        context.put("libSource", libSource);
        return context;
    }


    /**
     * Prompt scene text for generation: it tells the model to emit only the DSL, not JavaScript,
     * with comments, or to explain why it cannot.
     */
    private String getGenSceneDesc() {
        return ResManager.loadKDString("你是一个DSL生成工具，不要使用JavaScript语法，请严格根据以下提供的语法生成脚本，只需要返回生成的脚本和脚本里的注释，如果无法生成请说明原因"
                , "SmartRobotChatFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    /**
     * Prompt scene text for checking a user's script against the grammar and suggesting changes.
     */
    private String getParseSceneDesc() {
        return ResManager.loadKDString("你是一个DSL检查工具，根据以下语法检查用户的脚本是否存在问题，并给出修改意见："
                , "SmartRobotChatFormPlugin_2", "isc-iscb-platform-formplugin");
    }

    private void validateAiAvailable() {
        // The page cache flag remembers a past agreement, so the remote privacy check runs at most
        // once per page after the user has agreed.
        Object policyAgreeRecords = this.getPageCache().get("PolicyAgreeRecords");
        if (D.x(policyAgreeRecords)) {
            Map<String, Object> data = new HashMap<>(3);
            data.put("policyAgree", true);
            this.returnDataToCustomControl(CMD_VALIDATE_AI_AVAILABLE, data);
        } else {
            // The service result is unboxed in the test below, so it must be a non-null Boolean.
            Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiPrivacyService", "isUserAgree", new Object[]{});
            if (result) {
                this.getPageCache().put("PolicyAgreeRecords", "true");
                Map<String, Object> data = new HashMap<>(3);
                data.put("policyAgree", true);
                this.returnDataToCustomControl(CMD_VALIDATE_AI_AVAILABLE, data);
            } else {
                // On refusal the agreement form opens modally and the control is told AI is
                // unavailable for now. Agreeing later is only detected by a new validation event.
                this.getView().getPageCache().put("showAgreement", "true");
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("gai_privacy_agreement");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("agreementType", "userAgreement");
                this.getView().showForm(fsp);

                Map<String, Object> data = new HashMap<>(3);
                data.put("policyAgree", false);
                this.returnDataToCustomControl(CMD_VALIDATE_AI_AVAILABLE, data);
            }

        }
    }


    private Map<String, Object> sendCosmicMsg(String text, String sceneDesc) {

        String chatSessionId = this.getPageCache().get("chatSessionId");

        // Empty input is rejected with a tip before any remote call, and the null return tells
        // customEvent to send nothing.
        if (StringUtil.isEmpty(text)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请描述您的需求。", "SmartRobotChatFormPlugin_1", "isc-iscb-platform-formplugin"));
            return null;
        }
        Map<String, String> promptInputMap = getPromptInputMap(sceneDesc);

        LOG.warn("AI调用的输入是，chatSessionId：" + chatSessionId + "\n" + Json.toString(promptInputMap, true));

        // Sends the page's session id, the prompt id cached in beforeBindData, the user text and
        // the prompt inputs. Both request and response are logged at warn level.
        Map<String, Object> resp = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai",
                "gai",
                "GaiPromptService", "syncCallUseHistoryMsg",
                new Object[]{chatSessionId, D.l(this.getPageCache().get("gaiPromptId")), text, promptInputMap});

        LOG.warn("AI返回的结果是：" + Json.toString(resp, true));

        return resp;
    }


    /**
     * 将智能返回的结果带入前台
     */
    public void afterInvokeGpt(String command, Map<String, Object> resp) {
        Map<String, Object> aiResultInfo = new HashMap<>(2);
        // The raw response is turned into text by SmartRobotUtil.formatAiResp, and a timestamp is
        // added before it goes to the control under the given command.
        String aiResult = SmartRobotUtil.formatAiResp(resp);
        aiResultInfo.put("message", aiResult);
        aiResultInfo.put("time", System.currentTimeMillis());
        this.returnDataToCustomControl(command, aiResultInfo);
    }

    public Map<String, String> getPromptInputMap(String sceneDesc) {
        Map<String, String> promptInput = new HashMap<>();

        // Both descriptions come from beforeBindData. If robot setup failed, these entries hold
        // whatever the cache returns for missing keys.
        promptInput.put("src", this.getPageCache().get("srcMetaDesc"));
        promptInput.put("tar", this.getPageCache().get("tarMetaDesc"));

        promptInput.put("scene", sceneDesc);

        return promptInput;
    }


    /**
     *  将一张表的metadataId转换为一段简要的描述文本
     */
    public static String buildMetaSmartDesc(long id) {
        // Only positive ids are described. The LinkedHashMap keeps the property order of the
        // model, and the result is serialized with fastjson.
        if (id > 0L) {
            //初始化属性模型
            Map<String, PropertyModel> propModels = PropertyUtil.initPropertyMap(id, "", "");
            Collection<PropertyModel> values = propModels.values();
            Map<String, Object> map = new LinkedHashMap<>(values.size());
            for (PropertyModel tarProp : values) {
                buildOneProp(map, tarProp);
            }
            return JSON.toJSONString(map);
        }
        return "";
    }

    /**
     * Recursive: a property with children becomes a nested map under its name, and a property
     * without children maps its name to its detailed description. For example, an entry "items"
     * with children "qty" and "price" gives {"items":{"qty":…,"price":…}}. A repeated name
     * overwrites the earlier value in the same map, and getChildProps must not return null.
     */
    public static void buildOneProp(Map<String, Object> map, PropertyModel prop) {
        Map<String, PropertyModel> childProps = prop.getChildProps();
        if (!childProps.isEmpty()) {
            Map<String, Object> subMap = new LinkedHashMap<>();
            for (PropertyModel value : childProps.values()) {
                buildOneProp(subMap, value);
            }
            map.put(prop.getName(), subMap);
        } else {
            map.put(prop.getName(), prop.getDetailedDesc());
        }
    }

}
