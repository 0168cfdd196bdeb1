/*
 * Loads process instance runtimes through ProcessRuntime and writes one variable back after two
 * checks. The first confirms that the stored instance still has the modification time the caller
 * saw; the second confirms that the flow defines the variable. Text values are converted according
 * to the variable's declared type before ProcessRuntime.updateVariable stores them.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;

/** Reading and changing the variables of a stored process instance. */
public final class SfRuntimeUtil {
    private SfRuntimeUtil() {
    }

    /** The runtime of the instance named by the view's proc_inst_id. */
    public static FlowRuntime getFlowRuntime(IFormView view) {
        // The form must carry proc_inst_id as a custom parameter of its show parameter.
        return ProcessRuntime.loadRuntime(D.l(view.getFormShowParameter().getCustomParam("proc_inst_id")));
    }

    /**
     * Sets a variable of a suspended instance. The instance must not have changed since
     * lastUpdateTime; text of a non-string variable is read as JSON.
     */
    @SuppressWarnings("unchecked")
    public static void updateVar(long procInstId, String name, Object value, RequestContext ctx, Timestamp lastUpdateTime) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst");
        Timestamp modified = D.t(proc.get("modified_time"));
        // The check runs only when both times are known. Any difference in milliseconds rejects
        // the update, so two editors working from the same load cannot overwrite each other
        // unseen.
        if (lastUpdateTime != null && modified != null && modified.getTime() != lastUpdateTime.getTime()) {
            throw new IscBizException(ResManager.loadKDString("流程实例已被修改，请重新选择变量后再修改。",
                    "SfRuntimeUtil_0", "isc-iscb-platform-core"));
        }
        FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        // The variable is looked up on the flow of the freshly loaded runtime.
        Variable var = runtime.getFlow().getVariable(name);
        if (var == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程中没有变量%s。",
                    "ProcessRuntime_1", "isc-iscb-platform-core"), name));
        }
        Object define = var.getAttribute("define");
        // The type comes from the "type" entry of the variable's define map; without such a map
        // the type is null and text gets parsed.
        String type = define instanceof Map ? D.s(((Map<String, Object>) define).get("type")) : null;
        Object v = value;
        // For any variable not declared STRING, text goes through Json.toObject so that JSON text
        // can give a structured value. For STRING, the text is stored as typed.
        if (value instanceof String && !"STRING".equalsIgnoreCase(type)) {
            try {
                v = Json.toObject(value);
            } catch (RuntimeException e) {
                // Text that Json.toObject cannot read is stored unchanged rather than failing the
                // update.
                v = value;
            }
        }
        ProcessRuntime.updateVariable(procInstId, name, v);
    }
}
