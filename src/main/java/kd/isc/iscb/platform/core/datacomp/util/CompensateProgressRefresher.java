/*
 * Implements IProgressRefresher by writing plain strings into the page cache of the given page id,
 * which lets CompensateUtil report progress while it works on the rows.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

/**
 * Shows a compensation's progress on the progress form of the given page: its page cache gets the
 * percentage (progress), the counts (totalCount, sucCount, errCount) and the end state, which the
 * form's progress bar reads on each tick.
 */
public class CompensateProgressRefresher implements IProgressRefresher {
    private final IPageCache cache;

    public CompensateProgressRefresher(String pageId) {
        this.cache = new PageCache(pageId);
    }

    @Override
    public void refresh(int total, int success, int failed) {
        cache.put("totalCount", String.valueOf(total));
        cache.put("sucCount", String.valueOf(success));
        cache.put("errCount", String.valueOf(failed));
        // The share of rows finished either way, to one decimal: a total of 3 with 1 success gives
        // 33.3, and zero rows count as 100.
        double p = total == 0 ? 100 : (success + failed) * 100.0 / total;
        cache.put("progress", String.valueOf(Math.round(p * 10) / 10.0));
    }

    @Override
    public void finish(String state, String message) {
        cache.put("state", state);
        // A cancel stops the form's progress and sets the cancel flag, a failure shows its
        // message, and any other state fills the bar.
        if ("K".equals(state)) {
            cache.put("startprogress", "false");
            cache.put("cancel", "1");
        } else if ("F".equals(state)) {
            cache.put("text", message);
        } else {
            cache.put("progress", "100");
        }
    }
}
