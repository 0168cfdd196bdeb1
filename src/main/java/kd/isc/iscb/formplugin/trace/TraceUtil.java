/*
 * Turns a record id into its trace id with TraceStack, then opens the isc_trace_log list through
 * FormOpener, filtered to that trace.
 */
package kd.isc.iscb.formplugin.trace;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.trace.TraceStack;

/** Shows the traced work of a record: the trace entries under the record's trace id. */
public class TraceUtil {

    public static void showTrace(AbstractFormPlugin form, long id) {
        FormOpener.showList(form, "isc_trace_log", new QFilter("trace_id", "=", TraceStack.getTraceId(id)));
    }
}
