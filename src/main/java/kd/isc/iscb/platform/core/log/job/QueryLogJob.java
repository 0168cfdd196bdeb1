package kd.isc.iscb.platform.core.log.job;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.job.Job;

/**
 * Counts the logs of the chosen kinds in the chosen date range (only those in a good state unless
 * all states are asked) and leaves each count in the page cache of the form that started it, under
 * the kind's master table. One query runs at a time.
 */
public class QueryLogJob extends Job {

    public static final long OWNER_ID = "isc_clear_log:query".hashCode() & 0xffffffffL;
    private final transient IPageCache cache;

    public QueryLogJob(String param, String title, IPageCache cache) {
        super(title, OWNER_ID, param);
        this.cache = cache;
    }

    @Override
    protected void execute() {
        LogJobs.Request r = new LogJobs.Request(getParam());
        setTotalWork(r.kinds.size());
        long total = 0;
        for (Map.Entry<String, Long> e : LogJobs.run(r, false, this::checkCancelled).entrySet()) {
            if (cache != null) {
                cache.put(e.getKey(), String.valueOf(e.getValue()));
            }
            total += e.getValue();
            worked(1);
        }
        setDescription(String.format(ResManager.loadKDString("共检测到%s条日志。", "QueryLogJob_0", "isc-iscb-platform-core"), total));
    }
}
