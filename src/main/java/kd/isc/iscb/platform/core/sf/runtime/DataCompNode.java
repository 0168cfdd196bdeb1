/*
 * Runs the data comparison node in three phases. First it builds the parameters and creates an
 * execution of the scheme, then it runs that execution synchronously through DataCompThread, and
 * finally it compensates through CompensateUtil and checks every detail row of the execution. The
 * state variable is written before a comparison error is thrown, and the source-data variable
 * before a compensation failure is thrown. A comparison error therefore leaves src_data_var unset.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * The data compensation node: an execution of the data comparison scheme its resource names
 * (schema) runs with the node's parameters (input: the fixed value, else an expression over the
 * flow's variables), then the records it found missing, different or not synchronised are copied
 * again (compensated). The execution's state goes into state_var and the source records found into
 * src_data_var; a failed comparison, or a record that could not be compensated, fails the node.
 */
final class DataCompNode {
    private DataCompNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        String alias = D.s(node.get("schema"));
        // An id of 0 means the alias is not a resource of this flow.
        long id = ServiceFlowParser.getResourceId(rt.flow, alias);
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据对比方案%s不是流程的资源。",
                    "DataCompNode_0", "isc-iscb-platform-core"), alias));
        }
        DynamicObject comp = DataCompSchema.get(id);
        Map<String, Object> params = new LinkedHashMap<>();
        Object input = node.get("input");
        for (Map.Entry<String, Object> e : (input instanceof Map ? (Map<String, Object>) input : Collections.<String, Object>emptyMap()).entrySet()) {
            Map<String, Object> line = (Map<String, Object>) e.getValue();
            String fixed = D.s(line.get("param_var_fixed"));
            String expr = D.s(line.get("param_var"));
            // A non-null fixed value wins over the expression and is kept as text; with neither
            // set, the parameter is null.
            params.put(e.getKey(), fixed != null ? fixed : expr == null ? null : Script.compileSimpleScript(expr).eval(vars));
        }
        // This code treats a null execution as the scheme already running, so the node fails
        // instead of waiting.
        DynamicObject exe = DataCompTask.create(comp, params, DataCompTask.InitType.MANUAL);
        if (exe == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据对比方案%s正在执行，必须结束后才能再次执行。",
                    "DataCompNode_1", "isc-iscb-platform-core"), comp.getString("number")));
        }
        String error = null;
        try {
            // Only a RuntimeException is caught, and only its message is kept, so the execution
            // can be reloaded and its state recorded before the node fails.
            DataCompThread.run(D.l(exe.getPkValue()));
        } catch (RuntimeException e) {
            error = e.getMessage();
        }
        // The run is given only the id, so the state it ends in must be read back from storage.
        exe = BusinessDataServiceHelper.loadSingle(exe.getPkValue(), "isc_data_comp_exe");
        put(vars, node.get("state_var"), exe.getString("state"));
        if (error != null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据对比执行%s失败：%s", "DataCompNode_2",
                    "isc-iscb-platform-core"), exe.getString("number"), error));
        }
        // The refresher ignores progress and keeps only the final state and message. end[1] is
        // read right after execute returns, so finish must have been called by then.
        String[] end = new String[2];
        CompensateUtil.execute(id, exe.getPkValue(), new IProgressRefresher() {
            @Override
            public void refresh(int total, int success, int failed) {
            }

            @Override
            public void finish(String state, String message) {
                end[0] = state;
                end[1] = message;
            }
        });
        List<Object> records = new ArrayList<>();
        // A message from finish takes precedence. Otherwise the first detail row whose
        // compensate_state is not S supplies the failure, so rows S, F("x"), F("y") fail with "x".
        String failure = end[1];
        for (DynamicObject det : BusinessDataServiceHelper.load("isc_data_comp_exe_det", "id,src_data_tag,compensate_state,message",
                new QFilter[]{new QFilter("data_comp_exe", "=", exe.getPkValue())})) {
            // Every detail row adds its source record, parsed from JSON, whatever its compensation
            // state.
            records.add(Json.toObject(det.getString("src_data_tag")));
            if (failure == null && !"S".equals(det.getString("compensate_state"))) {
                failure = det.getString("message");
            }
        }
        put(vars, node.get("src_data_var"), records);
        if (failure != null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据对比执行%s的补偿失败：%s", "DataCompNode_3",
                    "isc-iscb-platform-core"), exe.getString("number"), failure));
        }
    }

    /**
     * A variable setting that D.s turns into null is skipped, so output variables are optional.
     */
    private static void put(Map<String, Object> vars, Object var, Object value) {
        if (D.s(var) != null) {
            vars.put(D.s(var), value);
        }
    }
}
