/*
 * Runs the data integration node. The schema alias is resolved to a flow resource and then to a
 * start scheme (trigger) record. An execution is created with either named parameters or filter
 * items, then started and reloaded to read its final state. The id and state are written to their
 * variables before a failure is raised, so they are set even when the node fails.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The data integration node: runs an execution of the start scheme its resource names (or of the
 * first start scheme of the data copy scheme it names) through the data copy engine, with the
 * scheme's parameters or the node's filters valued from fixed values or the flow's variables. The
 * execution's id and state go to the variables the node names; a failed execution fails the node
 * with the error it logged.
 */
final class DataCopyNode {
    private DataCopyNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        Map<String, Object> schema = (Map<String, Object>) node.get("schema");
        String alias = schema == null ? null : D.s(schema.get("var"));
        // An id of 0 means the alias is not a resource of this flow; a missing schema setting
        // gives a null alias.
        long id = ServiceFlowParser.getResourceId(rt.flow, alias);
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("集成方案%s不是流程的资源。",
                    "DataCopyNode_0", "isc-iscb-platform-core"), alias));
        }
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(
                "isc_data_copy".equals(D.s(node.get("schema_type"))) ? triggerOf(id) : id, "isc_data_copy_trigger");
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, Object> given = new LinkedHashMap<>();
        // Filter mode and parameter mode exclude each other. Filters go to start in the given map
        // under $filter_items, while parameters go to create.
        if ("filters".equals(D.s(node.get("filter_type")))) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> row : (List<Map<String, Object>>) node.getOrDefault("filter_entries", Collections.emptyList())) {
                Map<String, Object> item = new LinkedHashMap<>(row);
                String var = D.s(row.get("filter_value_var"));
                // A named variable wins over the fixed value even when that variable is unset,
                // which gives a null filter value. Each row is copied, so the node's own settings
                // stay unchanged.
                item.put("filter_value", var != null ? vars.get(var) : row.get("filter_value_fixed"));
                items.add(item);
            }
            given.put("$filter_items", items);
        } else {
            for (Map<String, Object> row : (List<Map<String, Object>>) node.getOrDefault("param_entries", Collections.emptyList())) {
                String var = D.s(row.get("params_var"));
                // The same precedence as for filters applies. If the same params_name appears
                // twice, the later row's value replaces the earlier one.
                params.put(D.s(row.get("params_name")), var != null ? vars.get(var) : row.get("params_var_fixed"));
            }
        }
        DynamicObject execution = DataCopyTask.create(trigger, params, DataCopyTask.InitType.API);
        DataCopyTask.start(execution, true, given);
        // Reloaded to read the state the execution reached after start returned.
        execution = BusinessDataServiceHelper.loadSingle(execution.getPkValue(), "isc_data_copy_execution");
        String state = execution.getString("state");
        // The plain variable names are wrapped in a one-entry map under var before being passed to
        // MailNodes.put.
        MailNodes.put(vars, Collections.singletonMap("var", node.get("execution_var")), execution.getPkValue());
        MailNodes.put(vars, Collections.singletonMap("var", node.get("state_var")), state);
        // Only state F counts as failure. The message is the message_tag of the first failed log
        // row, or empty when there is none.
        if ("F".equals(state)) {
            DynamicObjectCollection logs = QueryServiceHelper.query("isc_data_copy_exec_log", "message_tag",
                    new QFilter[]{new QFilter("data_copy_execution", "=", execution.getPkValue()), new QFilter("state", "=", "F")});
            throw new IscBizException(String.format(ResManager.loadKDString("集成方案执行%s失败：%s", "DataCopyNode_1",
                    "isc-iscb-platform-core"), execution.getString("number"), logs.isEmpty() ? "" : logs.get(0).getString("message_tag")));
        }
    }

    /**
     * If the scheme has several triggers, the first row returned is used; if it has none, the node
     * fails.
     */
    private static long triggerOf(long dataCopyId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("isc_data_copy_trigger", "id",
                new QFilter[]{new QFilter("data_copy", "=", dataCopyId)});
        if (rows.isEmpty()) {
            throw new IscBizException(String.format(ResManager.loadKDString("集成方案(%s)没有启动方案。",
                    "DataCopyNode_2", "isc-iscb-platform-core"), dataCopyId));
        }
        return D.l(rows.get(0).get("id"));
    }
}
