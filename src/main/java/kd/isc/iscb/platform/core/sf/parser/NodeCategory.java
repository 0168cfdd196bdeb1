/*
 * Enumerates the node kinds of a flow diagram, each tied to the key of its editor form and to an
 * optional tip key. Several kinds share a form: Block, Empty, End and EndTermination all use the
 * empty editor. Several kinds also share a tip: all API-call kinds use NodeCategory_3 and all
 * data-processing kinds use NodeCategory_4. isStarter classifies a kind by its constant name, and
 * getServiceFlowNodeTips turns the tip key into localized text, so both accessors depend on the
 * names and keys below.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.bos.dataentity.resource.ResManager;

/**
 * The kinds of node a flow diagram holds (a node's "type" is a constant name): the form that edits
 * it, and the tip shown when it is the slowest node of a monitored run.
 */
public enum NodeCategory {
    /**
     * Starter kinds carry no tip key. isStarter recognises them only by "Starter" in the constant
     * name, so a new starter kind must keep that word and other kinds must avoid it.
     */
    ManualStarter("isc_sf_manual_starter", null),
    EventStarter("isc_sf_event_starter", null),
    EventStarterNew("isc_sf_event_starter_new", null),
    TimerStarter("isc_sf_timer_starter", null),
    MessageStarter("isc_sf_message_starter", null),
    SubFlowStarter("isc_sf_subflow_starter", null),
    /**
     * The tip key is both the branch selector in getServiceFlowNodeTips and the resource id passed
     * to ResManager; a null key selects the generic fallback.
     */
    Script("isc_sf_script_node_editor", "NodeCategory_0"),
    Block("isc_sf_empty_node_editor", null),
    Empty("isc_sf_empty_node_editor", null),
    LoopBlock("isc_sf_loop_block_editor", "NodeCategory_1"),
    SubFlow("isc_sf_subflow_node_editor", "NodeCategory_2"),
    TimerWaiting("isc_sf_timer_waiting", null),
    EventWaiting("isc_sf_event_waiting", null),
    ApiFunction("isc_sf_api_function", "NodeCategory_3"),
    WebApi("isc_sf_webapi_editor", "NodeCategory_3"),
    WebApiNew("isc_sf_webapi_editor_new", "NodeCategory_3"),
    OpenAPISdk("isc_sf_openapi_sdk", "NodeCategory_3"),
    DataCopy("isc_sf_data_copy_editor", "NodeCategory_4"),
    DataComp("isc_sf_data_comp_editor", "NodeCategory_4"),
    DataFlowInvoke("isc_sf_data_flow_invoke", "NodeCategory_4"),
    DataLoader("isc_sf_data_loader_editor", "NodeCategory_4"),
    DataRetriever("isc_sf_data_retriever_editor", "NodeCategory_4"),
    BillSplitting("isc_sf_bill_splitting_editor", null),
    FieldMapping("isc_sf_field_mapping", null),
    ValueConversion("isc_sf_value_conversion", null),
    NoticeSender("isc_sf_notice_sender", null),
    MQPublisher("isc_sf_mq_publisher", null),
    RPA("isc_sf_rpa_node", null),
    InvokeEpmJob("isc_sf_invoke_epm_job", null),
    GetFileFromFtp("isc_sf_get_file_ftp", null),
    UpFileToFtp("isc_sf_up_file_ftp", null),
    GetFileFromIerp("isc_sf_get_file_ierp", null),
    UpFileToIerp("isc_sf_up_file_ierp", null),
    SmtpSend("isc_sf_smtp_send", null),
    ImapSearch("isc_sf_imap_search", null),
    ImapReceive("isc_sf_imap_receive", null),
    Pop3Search("isc_sf_pop3_search", null),
    Pop3Receive("isc_sf_pop3_receive", null),
    End("isc_sf_empty_node_editor", null),
    EndTermination("isc_sf_empty_node_editor", null);

    /**
     * Key of the form that edits nodes of this kind; several constants share the same value.
     */
    private final String editorForm;
    /**
     * One of NodeCategory_0 to NodeCategory_4, or null; any other value also falls through to the
     * generic tip.
     */
    private final String tipKey;

    NodeCategory(String editorForm, String tipKey) {
        this.editorForm = editorForm;
        this.tipKey = tipKey;
    }

    public String getEditorForm() {
        return editorForm;
    }

    /**
     * True for all six starter constants, including EventStarterNew and SubFlowStarter; SubFlow is
     * false because its name lacks "Starter".
     */
    public boolean isStarter() {
        return name().contains("Starter");
    }

    /**
     * Each branch passes the Chinese literal as default text together with the key, so ResManager
     * returns the localized form of that tip. For example, WebApiNew carries NodeCategory_3 and
     * gets the interface-call tip.
     */
    public String getServiceFlowNodeTips() {
        if ("NodeCategory_0".equals(tipKey)) {
            return ResManager.loadKDString("脚本节点耗时最长：检查脚本中的循环和远程调用。", tipKey, "isc-iscb-platform-core");
        } else if ("NodeCategory_1".equals(tipKey)) {
            return ResManager.loadKDString("循环块耗时最长：减少循环次数或循环体内的节点。", tipKey, "isc-iscb-platform-core");
        } else if ("NodeCategory_2".equals(tipKey)) {
            return ResManager.loadKDString("子流程耗时最长：查看子流程的实例找出慢的节点。", tipKey, "isc-iscb-platform-core");
        } else if ("NodeCategory_3".equals(tipKey)) {
            return ResManager.loadKDString("接口调用耗时最长：检查被调系统的响应时间。", tipKey, "isc-iscb-platform-core");
        } else if ("NodeCategory_4".equals(tipKey)) {
            return ResManager.loadKDString("数据处理耗时最长：检查数据量和集成方案的过滤条件。", tipKey, "isc-iscb-platform-core");
        }
        // Reached by every kind whose tip key is null, such as Block or the starters; this tip is
        // loaded under its own key, NodeCategory_5.
        return ResManager.loadKDString("无", "NodeCategory_5", "isc-iscb-platform-core");
    }
}
