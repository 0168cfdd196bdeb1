/*
 * Runs SyncMetaList on its own daemon thread and reports through the progress form's page cache. A
 * static set lets only one run per data source proceed in this JVM. The finally block always sets
 * progress to 100 and frees the data source, whether the run succeeds, fails or is stopped.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Synchronises a data source's list of integration objects on a thread of its own, reporting to
 * the page cache of the progress form: "progress" (0-100), "text" at the end or on failure. The
 * form's "startprogress"=false stops it. One synchronisation a data source at a time.
 */
public final class SyncMetaListTask {
    /**
     * Ids of data sources with a run in progress. add returning false both checks and claims the
     * slot in one atomic step.
     */
    private static final Set<Long> RUNNING = ConcurrentHashMap.newKeySet();

    private SyncMetaListTask() {
    }

    /** False when the data source is being synchronised already. */
    public static boolean start(long dataSourceId, boolean syncAll, String pageId) {
        if (!RUNNING.add(dataSourceId)) {
            return false;
        }
        IPageCache cache = new PageCache(pageId);
        Thread t = new Thread(() -> {
            try {
                int made = SyncMetaList.run(dataSourceId, syncAll, (count, total, name) -> {
                    // Integer percent, for example count 1 of total 3 gives 33. total is never
                    // zero, since the callback runs only inside the loop over listed objects.
                    cache.put("progress", String.valueOf(count * 100 / total));
                    return !"false".equals(cache.get("startprogress"));
                });
                cache.put("text", String.format(ResManager.loadKDString("同步完成，新增%s个集成对象。", "SyncMetaListTask_0",
                        "isc-iscb-platform-core"), made));
            } catch (RuntimeException e) {
                cache.put("text", StringUtil.getCascadeMessage(e));
            } finally {
                // Set after "text", also on failure or stop, so the form sees the final text when
                // progress reaches 100.
                cache.put("progress", "100");
                // Removed in finally so a failed run does not block later starts.
                RUNNING.remove(dataSourceId);
            }
        }, "isc-sync-meta-" + dataSourceId);
        t.setDaemon(true);
        t.start();
        return true;
    }
}
