/*
 * Holds a timer's schedule as four values fixed at construction. Nothing here checks, parses or
 * relates them, so the cron and the interval are kept exactly as given and any of them may be
 * null.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Date;

/** When a timer calls its APIs: a cron expression between a start and an end, and the interval it came from. */
public class TimerParam {
    private final String cron;
    private final Date startTime;
    private final Date endTime;
    private final String interval;

    public TimerParam(String cron, Date startTime, Date endTime, String interval) {
        this.cron = cron;
        this.startTime = startTime;
        this.endTime = endTime;
        this.interval = interval;
    }

    public String getCron() {
        return cron;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getInterval() {
        return interval;
    }
}
