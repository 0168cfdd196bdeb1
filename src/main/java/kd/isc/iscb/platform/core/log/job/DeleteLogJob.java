package kd.isc.iscb.platform.core.log.job;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.log.ClearLogUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Deletes the logs of the chosen kinds in the chosen date range (only those in a good state unless
 * all states are asked). The number deleted of each kind goes to the page cache of the form that
 * started it (under the master table, with the running sum under totalNum), and the clean-up is
 * recorded in isc_clear_record. One deletion runs at a time.
 */
public class DeleteLogJob extends Job {

    public static final long OWNER_ID = "isc_clear_log:delete".hashCode() & 0xffffffffL;
    private final transient IPageCache cache;

    public DeleteLogJob(String param, String title, IPageCache cache) {
        super(title, OWNER_ID, param);
        this.cache = cache;
    }

    @Override
    protected void execute() {
        Timestamp start = LogJobs.now();
        LogJobs.Request r = new LogJobs.Request(getParam());
        setTotalWork(r.kinds.size());
        long total = cache == null ? 0 : D.l(cache.get("totalNum"));
        Map<String, Long> counts = LogJobs.run(r, true, this::checkCancelled);
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            total += e.getValue();
            if (cache != null) {
                cache.put(e.getKey(), String.valueOf(e.getValue()));
                cache.put("totalNum", String.valueOf(total));
            }
            worked(1);
        }
        ClearLogUtil.saveRecord(start, LogJobs.now(), RequestContext.get().getCurrUserId(), getParam(),
                total, Json.toString(counts));
        setDescription(String.format(ResManager.loadKDString("共清理%s条日志。", "DeleteLogJob_0", "isc-iscb-platform-core"), total));
    }
}
